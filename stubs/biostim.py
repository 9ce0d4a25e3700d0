#!/usr/bin/python3
"""Stand-in for the BioStim stimulator on its USB serial link (and, with --biopod, for a Biopod
on a link of its own). It opens a pseudo-terminal, links it as /dev/ttyUSB<n> (jssc lists those)
and answers the messages ComBiostim sends ("text\\r" + checksum byte, the sum of the text's bytes
mod 256) as ComBiostim decodes the replies: &l, &i, acknowledgements, a stream of &g value frames
once &l has come, and the frames typed on standard input (see AIDE). Every message received is
logged on stderr. Protocol v1 by default, v0 with --v0. Start it before the program; Ctrl-C ends
it and removes the link.
"""
import argparse
import os
import pty
import select
import signal
import sys
import threading
import time
import tty

AIDE = """commandes :
  a N / b N      niveau brut de la voie BFB A / B (v1 0-4095, v0 0-255)
  p X / p2 X     pression (v1 : valeur, dixiemes gardes ; v0 : pourcentage, p seulement)
  secu a|b|ab    drapeau de securite A et/ou B dans la prochaine trame &g
  m TOUCHE [E]   telecommande &m, E : 1 appui (defaut), 2 maintien, 0 relache ;
                 touches A stop, B pause, F/E A+/A-, H/L B+/B-, G/K A+B+ / A-B-
  r [E]          arret d'urgence &r, etat E (2 defaut ; 1 poire debranchee, 0 normal),
                 repris aussi dans la reponse &i
  e C            code d'erreur &0C
  q C            resultat &qC (0 = commande OK)"""

p = argparse.ArgumentParser(description=__doc__, epilog=AIDE, formatter_class=argparse.RawDescriptionHelpFormatter)
p.add_argument('--port', type=int, default=9, help='n de /dev/ttyUSB<n> (defaut 9)')
p.add_argument('--v0', action='store_true', help='protocole v0 (defaut v1)')
p.add_argument('--biopod', action='store_true', help='joue un Biopod : envoie des octets tant que le port est ouvert')
p.add_argument('--version', default='2.4.1', help='version du firmware (&i ; 5 caracteres en v0)')
p.add_argument('--serie', type=int, default=21004)
p.add_argument('--id', type=int, default=4242)
p.add_argument('--cavaliers', type=int, default=2)
p.add_argument('--memoire', type=int, default=512)
p.add_argument('--periode', type=int, default=50, help='ms entre deux trames &g')
args = p.parse_args()

lien = '/dev/ttyUSB%d' % args.port
maitre, esclave = pty.openpty()
tty.setraw(esclave)
os.symlink(os.ttyname(esclave), lien)
os.close(esclave)  # le maitre lit EIO tant que le programme n'a pas ouvert le port

verrou = threading.Lock()
etat = {'ouvert': False, 'connecte': False, 'a': 0, 'b': 0, 'p': 0.0, 'p2': 0.0, 'secu': 0, 'systeme': 0}


def log(texte):
    t = time.time()
    sys.stderr.write('%s.%03d %s\n' % (time.strftime('%H:%M:%S', time.localtime(t)), int(t * 1000) % 1000, texte))
    sys.stderr.flush()


def crc(octets):
    return sum(octets) % 256


def envoie(octets):
    with verrou:
        os.write(maitre, octets)


def trame(texte):
    texte = texte.encode('latin-1')
    if crc(texte) == ord('&'):
        log("attention : le checksum de %r vaut '&', ComBiostim coupera la trame" % texte)
    envoie(texte + b'\r' + bytes([crc(texte)]))


def trame_g():
    # decodeTrameV1 : taille (elle-meme, drapeaux, 4 valeurs de 2 octets, checksum), drapeaux, A, B, pressions
    # decodeTrameV0 : A, B, pression aux octets 5, 6, 7, drapeaux a l'octet 10
    secu, etat['secu'] = etat['secu'], 0
    if args.v0:
        corps = bytes([0, 0, etat['a'] & 255, etat['b'] & 255, min(255, int(etat['p'] * 2.55)), 0, 0, secu])
    else:
        corps = bytes([secu])
        for v in (etat['a'], etat['b'], round(etat['p'] * 10), round(etat['p2'] * 10)):
            corps += bytes([v >> 8 & 255, v & 255])
    octets = b'&g' + bytes([len(corps) + 2]) + corps
    envoie(octets + bytes([crc(octets)]))


def recu(texte, cle):
    log('recu %s%s' % (texte.decode('latin-1'), '' if crc(texte) == cle else ' (mauvais checksum)'))
    if crc(texte) != cle:
        trame('&00')
        return
    code = texte[1:2].decode('latin-1')
    if code == 'l':
        trame('&l' if args.v0 else '&l1')
        etat['connecte'] = True
    elif code == 'i':
        if args.v0:
            trame('&i' + args.version[:5])
        else:  # decodeTrameV1 laisse de cote les 3 derniers caracteres : ';', '\r', checksum
            trame('&i%s;%d;%d;%d;%d;%d;' % (args.version, args.serie, args.id, args.cavaliers, etat['systeme'], args.memoire))
    elif code in 'efadkj':
        trame('&' + code)
    elif code != 'y':  # &y (chien de garde) : ComBiostim n'attend pas de reponse
        trame('&05')


def lecture():
    tampon = b''
    while True:
        pret = select.select([maitre], [], [], 0.05)[0]
        try:
            lu = os.read(maitre, 1024) if pret else b''
        except OSError:  # port ferme cote programme
            if etat['ouvert']:
                log('port ferme')
            etat['ouvert'] = etat['connecte'] = False
            tampon = b''
            time.sleep(0.05)
            continue
        if not etat['ouvert']:
            log('port ouvert')
        etat['ouvert'] = True
        if args.biopod:
            if lu:
                log('recu %d octets' % len(lu))
            continue
        tampon += lu
        fin = tampon.find(b'\r')
        while fin >= 0 and len(tampon) > fin + 1:
            recu(tampon[:fin], tampon[fin + 1])
            tampon = tampon[fin + 2:]
            fin = tampon.find(b'\r')


def flux():
    n = 0
    while True:
        time.sleep(args.periode / 1000)
        try:
            if args.biopod and etat['ouvert']:
                envoie(bytes((n + i) % 32 for i in range(20)))  # sans '&' : ComBiostim essaie aussi ce port
                n += 20
            elif etat['connecte'] and etat['ouvert']:
                trame_g()
        except OSError:
            pass


def clavier():
    for ligne in sys.stdin:
        mots = ligne.split()
        try:
            if mots[0] in ('a', 'b'):
                etat[mots[0]] = int(mots[1])
            elif mots[0] in ('p', 'p2'):
                etat[mots[0]] = float(mots[1])
            elif mots[0] == 'secu':
                etat['secu'] = ('a' in mots[1]) + 2 * ('b' in mots[1])
            elif mots[0] == 'm':
                trame('&m%s;%s' % (mots[2] if len(mots) > 2 else '1', mots[1]))
            elif mots[0] == 'r':
                etat['systeme'] = int(mots[1]) if len(mots) > 1 else 2
                trame('&r%d' % etat['systeme'])
            elif mots[0] == 'e':
                trame('&0' + mots[1])
            elif mots[0] == 'q':
                trame('&q' + mots[1])
            else:
                raise ValueError
            log('envoye ' + ligne.strip())
        except (ValueError, IndexError, OSError):
            log(AIDE)


def fin(*_):
    os.remove(lien)
    os._exit(0)


signal.signal(signal.SIGTERM, fin)
signal.signal(signal.SIGINT, fin)
log('%s sur %s (%s)' % ('Biopod' if args.biopod else 'BioStim protocole v' + ('0' if args.v0 else '1'), lien, os.readlink(lien)))
threading.Thread(target=flux, daemon=True).start()
threading.Thread(target=clavier, daemon=True).start()
lecture()
