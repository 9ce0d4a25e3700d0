/*
 * Drives a serial link to a stimulation device: it opens the port, runs a DTR handshake, then
 * keeps a polling loop alive while received frames update shared static state. Outgoing commands
 * go through sendMessageAsync, which writes at once or queues while a reply is pending. The jssc
 * listener rs232SerialEvent splits incoming bytes into frames, decodes them and then calls
 * nextMessageAsync to flush the queue. Decoding branches on protocol version 0 or 1 to update raw
 * biofeedback and pressure readings, gains, connection state, and safety reactions that lower the
 * stimulation amplitude. Every member is static, so only one device link exists at a time.
 */
package com.zalmetix.biostim.comm;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.configuration.Autotest;
import com.zalmetix.biostim.view.configuration.CloudManager;

import java.util.ArrayList;

import javafx.application.Platform;

import jssc.SerialPort;
import jssc.SerialPortEvent;
import jssc.SerialPortException;

/**
 * Declared abstract so it cannot be instantiated; every member is static and shared between the
 * connecting thread and the serial listener thread.
 */
public abstract class ComBiostim {
    /**
     * Shared by the connecting thread and the jssc listener; forgetPort sets it back to null.
     */
    public static SerialPort serialPort;
    /**
     * Wall-clock milliseconds at which initConnexion opened the port.
     */
    public static long openDate;

    // >=2 = connected
    public static int connexionBioStim = 0; // 0=recherche - 2=connexion établie
    /**
     * Name of the port that initConnexion opens, so it must be set before that call;
     * closeConnexion clears it.
     */
    public static String portOuvert = null;
    /**
     * Last stop-bulb or emergency state reported by the device; manageArretUrgence compares
     * against it so an alert pops up only when the state changes.
     */
    private static int etatPoire=0;
    /**
     * Received characters that do not yet form a complete frame, carried over from one serial
     * event to the next.
     */
    private static String trameTemp = "";
    /**
     * Set by sendMessageSync from the fifth character of each &j command, so the later &j reply
     * can tell activation from shutdown.
     */
    private static boolean activationGenerateur;
    /**
     * Counts &j activation replies since the last activateGenerateur call; a v1 reply adds 2 and a
     * v0 reply adds 1.
     */
    private static int nbStartStim;
    /**
     * Multiplier for the amplitude drop in the safety handlers; a connection reply sets it to 0.4
     * for v0 and 0.5 for v1.
     */
    public static double deltaStim=0.5;

    //données acquises sur la BioStim
    public static double voieBfbABrut;
    /**
     * Both biofeedback fields hold a scaled value, raw count divided by full-scale count and
     * multiplied by the real gain of the channel.
     */
    public static double voieBfbBBrut;
    /**
     * v0 stores the raw byte divided by 2.55; v1 stores high byte times 25.6 plus low byte times
     * 0.1.
     */
    public static double voiePressionBrut;
    public static double voiePression2Brut;
    /**
     * Gain index last sent for each channel by paramBfb; the setters use it to scale incoming
     * counts.
     */
    private static int gainVoieA;
    private static int gainVoieB;
    /**
     * Incoming samples for a channel are dropped until this time, which is 250 ms after a gain
     * change and 2000 ms after the generator stops.
     */
    private static long invalidTimeA = 0;
    private static long invalidTimeB = 0;
    private static final long dureeInvalidCalibre = 250;
    private static final long dureeInvalidStim = 2000;
    /**
     * True while a remote key is reported held (state 1 or 2); key B only triggers pause when it
     * is released after such a hold.
     */
    private static boolean maintien;
    /**
     * Until this time the safety handlers resend the current amplitude without lowering it;
     * initStimInnervee sets it from the configured ignore delay.
     */
    private static long disableSecuStim;
    /**
     * isEnableIncrStim returns false until this time; the second field serves channel B the same
     * way.
     */
    private static long disableIncrStim;
    private static long disableIncrStim2;

    /**
     * Set whenever a complete g value frame is decoded; the keep-alive loop in initConnexion
     * clears it to detect a silent device.
     */
    static boolean receptionTrameG=false;
    /**
     * The keep-alive loop sets this to true on each tick and any write sets it to false, so a true
     * value on the next tick means nothing was written for about 300 ms.
     */
    static boolean aucunEnvoie; //pour detecter les blocages

    /**
     * Counts frames that could not be decoded.
     */
    public static int nbComErrors=0;

    /**
     * Parallel to typeMsgEnAttente: entry i holds the message text and entry i of the other list
     * says whether that message waits for a reply.
     */
    private static final ArrayList<String> messagesEnAttente = new ArrayList<>();
    // si false, autorise d'autres messages, si true, attend la reponse
    private static final ArrayList<Boolean> typeMsgEnAttente = new ArrayList<>();
    /**
     * True after sending a message that expects a reply; reply and error frames clear it, and
     * while it is true new messages are queued.
     */
    static boolean attenteReponse = false;

    /**
     * Last amplitude percentage sent per channel (index 0 or 1); amplitudeVoie uses it to detect
     * an increase.
     */
    private static double[] prevValStim = new double[2];

    /**
     * Return true si il faut connecter une biostim
     */
    static boolean searchBiostim() {
        // Only state 0 means searching; any other value, including 1, reports that no search is
        // needed.
        return connexionBioStim==0;
    }


    /**
     * Ferme le port serie
     */
    static void forgetPort() {
        // Each close step sits in its own try so a failure to remove the listener does not stop
        // the port from closing, and the reference is cleared in all cases.
        if (serialPort!=null) {
            try { serialPort.removeEventListener(); } catch (Exception ignored) {}//deja fermee
            try {   serialPort.closePort(); } catch (Exception ignored) {}//deja fermee
            serialPort=null;
        }
    }

    /**
     * debranche la BioStim
     */
    static void closeConnexion() {
        // State and port name are reset and the home status refreshed before the port is touched,
        // so they are reset even when port access throws, including the null-port case caught by
        // the generic handler.
        try {
            Utils.debugInfo("Close connexion");
            connexionBioStim=0;
            portOuvert = null;
            Main.menu.changeHomeStatus();

            if (serialPort.isOpened()) {
                // DTR is dropped before closing, which the device sees as the host going away.
                serialPort.setDTR(false);
                serialPort.closePort();
                Utils.debugInfo("Deconnexion");
            } else Utils.debugInfo("Connexion already close");
        } catch (SerialPortException ep) {
            Utils.debugInfo("USB débranché");
        } catch (Exception e) {
            Utils.debugInfo("closeConnexion : " + e);
        }
    }

    /**
     * Connexion biostim
     */
    static void initConnexion() {
        // Blocking: the whole session runs inside this method, which returns only when the link
        // goes silent or fails, each path ending in closeConnexion.
        try {
            Utils.debugInfo("Trying Biostim Port " + portOuvert);
            serialPort = new SerialPort(portOuvert);

            //Open port
            serialPort.openPort();
            // Recorded just after opening; the 300 ms pause that follows gives the port time
            // before the line parameters are set.
            openDate = System.currentTimeMillis();

            //Wait 300ms then sent the parameters
            Thread.sleep(300);
            //Set params
            serialPort.setParams(SerialPort.BAUDRATE_19200, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_EVEN, false, true);

            //Preparing a serialPortListener for the purpose of receiving event notifications
            // when some certain events will happen on the port.
            serialPort.addEventListener(ComBiostim::rs232SerialEvent);

            // purge de toutes les trames non envoyees
            messagesEnAttente.clear();
            // Both queues are cleared together so message and reply-flag entries stay aligned.
            typeMsgEnAttente.clear();

            //Ask connexion pulsing DTR and waiting 200ms for turn DTR on
            serialPort.setDTR(false);
            // Pulsing DTR low for 200 ms and then high asks the device for a connection.
            Utils.sleep(200);
            serialPort.setDTR(true);
            Utils.sleep(300);
            // Sent directly because connexionBioStim is still 0 here and sendMessageAsync would
            // drop the message; the &l reply is what sets the state to 2.
            sendMessageSync("&l0;1");
            Utils.sleep(300);

            //keep DTR up
            serialPort.setDTR(true);
            Utils.sleep(300);
            //take DTR down and wait 300ms
            serialPort.setDTR(false);
            Utils.sleep(300);
            // give DTR back to up
            serialPort.setDTR(true);

            Utils.sleep(300);
            // Second connection request after another DTR low-high pulse, again written directly
            // to bypass the connected check.
            sendMessageSync("&l1;1");
            Utils.sleep(500);

            // Like initBioStim and initTarrage below, this goes through the queue and is silently
            // dropped if no &l reply has set the connected state yet.
            sendMessageAsync("&i", true);

            initBioStim();
            initTarrage();

            // checking if biostim is still there
            receptionTrameG = false;
            // Grows by 0.3 for every 300 ms tick without a value frame and is reset when one
            // arrives, so about 3 seconds of silence ends the session.
            double timeNoConnected=0;
            // The loop also ends as soon as anything drops the state below 2.
            while (connexionBioStim>1) {
                if (receptionTrameG) { // reponse
                    receptionTrameG=false;
                    timeNoConnected=0;
                }
                else timeNoConnected+=0.3;
                if (timeNoConnected>3.0) break;
                // No write happened during the last tick, so a reply is assumed lost: the wait
                // flag is cleared and the queue is flushed to avoid a permanent stall.
                if (aucunEnvoie) {
                    attenteReponse=false;
                    nextMessageAsync();
                }
                aucunEnvoie=true;
                Utils.sleep(300);
            }

            // The remote-control action is stopped before the port is closed once the device goes
            // silent.
            Main.telecommandeStop();
            closeConnexion();
        }
        catch(Exception e) {
            e.printStackTrace();
            closeConnexion();
        }
    }

    /**
     * Initialise la stimulation sur la voie 0 ou les deux voies de la biostim
     */
    public static void initStimInnervee(int nbVoie, long tTravail, long tRepos, long tMontee, long tDescente, long tTravail2, long tRepos2, long tMontee2, long tDescente2, int bFrequence, int frequenceMotif, int lImpulsion, int frequenceMotif2, int lImpulsion2, int delai2Impulsion, int largeurL2, int frequenceL2, int dissymetrique, int hauteTension, int impMonophasique, int polarite, int largeurL3, int frequenceF3, boolean reposActif, boolean reposActif2) {
        try {
            // Safety reductions are suspended for the configured delay after a new stimulation
            // setup; until then the handlers only resend the current amplitude.
            disableSecuStim = System.currentTimeMillis()+Main.getConfig().ignoreSecu;
            // initialisation stim voie 1 (0)
            String initStimulation = "&a1;";
            // Fields are joined with ';' in a fixed order the device expects, for example
            // "&a1;5000;10000;..." up to frequenceF3, with no trailing separator.
            initStimulation += tTravail + ";";
            initStimulation += tRepos + ";";
            initStimulation += tMontee + ";";
            initStimulation += tDescente + ";";
            initStimulation += bFrequence + ";";
            initStimulation += frequenceMotif + ";";
            initStimulation += lImpulsion + ";";
            initStimulation += delai2Impulsion + ";";
            initStimulation += largeurL2 + ";";
            initStimulation += frequenceL2 + ";";
            initStimulation += dissymetrique + ";";
            initStimulation += hauteTension + ";";
            initStimulation += impMonophasique + ";";
            initStimulation += polarite + ";";
            initStimulation += largeurL3 + ";";
            initStimulation += frequenceF3;
            // Protocol v1 adds one more field, 1 or 0 for active rest.
            if (Main.getConfig().versionProtocole == 1)
                initStimulation+= ";"+(reposActif?1:0);
            sendMessageAsync(initStimulation, true);

            // Channel 2 is set up when two channels are requested, and also on any v1 device with
            // more than one stim channel even if nbVoie is 1.
            if (nbVoie > 1 || (Main.getConfig().versionProtocole == 1 && Main.getConfig().nbVoiesStim() > 1)) {
                // initialisation stim voie 2 (1)
                String initStimulation2 = "&a2;";
                initStimulation2 += tTravail2 + ";";
                initStimulation2 += tRepos2 + ";";
                initStimulation2 += tMontee2 + ";";
                initStimulation2 += tDescente2 + ";";
                // Frequency, second-pulse, asymmetry, voltage, monophase, polarity and third-level
                // fields are shared with channel 1; only timings, pattern frequency and pulse
                // width differ.
                initStimulation2 += bFrequence + ";";
                initStimulation2 += frequenceMotif2 + ";";
                initStimulation2 += lImpulsion2 + ";";
                initStimulation2 += delai2Impulsion + ";";
                initStimulation2 += largeurL2 + ";";
                initStimulation2 += frequenceL2 + ";";
                initStimulation2 += dissymetrique + ";";
                initStimulation2 += hauteTension + ";";
                initStimulation2 += impMonophasique + ";";
                initStimulation2 += polarite + ";";
                initStimulation2 += largeurL3 + ";";
                initStimulation2 += frequenceF3;
                if (Main.getConfig().versionProtocole == 1)
                    initStimulation2+= ";"+(reposActif2?1:0);
                sendMessageAsync(initStimulation2, true);
            }

            // Activation is queued after the parameter frames, and the FIFO queue keeps that order
            // on the wire.
            activateGenerateur(nbVoie, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts or stops the generator with a version-specific command sequence, resets the start
     * counter and, when stopping, resets displayed readings and blocks samples for 2 seconds.
     */
    public static void activateGenerateur(int nbVoie, boolean actif) {
        try {
            nbStartStim = 0;
            String strActif = actif ? "1" : "0";

            // v0 sequence: &k, zero amplitudes when stopping, one &j per channel (&j0 and
            // optionally &j1), then &k again.
            if (Main.getConfig().versionProtocole == 0) {
                sendMessageAsync("&k", true);
                if (!actif) {
                    amplitudeVoie(0, 0);
                    if (nbVoie>1) amplitudeVoie(1, 0);
                }

                sendMessageAsync("&j0;" + strActif, true);
                if (nbVoie > 1)
                    sendMessageAsync("&j1;" + strActif, true);
                sendMessageAsync("&k", true);
            } else {
                // v1 sequence is bracketed by &k0 and &k1; when stopping, both amplitudes are
                // zeroed before the &j command.
                sendMessageAsync("&k0", true);
                if (!actif) {
                    amplitudeVoie(0, 0);
                    amplitudeVoie(1, 0);
                }

                // The channel mask is 1 for one stim channel and 3 for two, so activation sends
                // "&j1;1" or "&j3;1"; in both the fifth character is the flag read by
                // sendMessageSync.
                sendMessageAsync("&j" + (Main.getConfig().nbVoiesStim() == 1 ? 1 : 3) + ";" + strActif, true);
                if (actif) {
                    // After activation both amplitudes are also set to 0, so stimulation starts
                    // from zero.
                    amplitudeVoie(0, 0);
                    amplitudeVoie(1, 0);
                }
                sendMessageAsync("&k1", true);
            }

            // On stop the readings are reset to the program baselines; any exception, for example
            // with no running program, is ignored.
            if (!actif) {
                try {
                    voieBfbABrut = Biostim.voieBfbA = Main.progEnCours.getBase(0);
                    voieBfbBBrut = Biostim.voieBfbB = Main.progEnCours.getBase(1);
                } catch (Exception ignore) {
                }

                // Samples arriving during the next 2 seconds are discarded for both channels.
                invalidTimeA = invalidTimeB = System.currentTimeMillis()+dureeInvalidStim;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Configure l'amplitude de la voie
     * @param numVoie 0 ou 1
     * @param valPourcent valeur en %
     */
    public static void amplitudeVoie(int numVoie,  double valPourcent) {
        // Default lockout on further increases after an amplitude rise, in milliseconds.
        int deltams = 20;
        // Only a rise of more than 0.1 percent over the previous value arms the lockout; below 60
        // Hz it is min(200, 1200/freq), e.g. 10 Hz gives 120 ms and 5 Hz gives 240 capped to 200.
        if (Main.progEnCours!=null && valPourcent > prevValStim[numVoie] + 0.1) {
            int freq = numVoie == 0 ? Main.progEnCours.currentPageProgram.getFreq() : Main.progEnCours.currentPageProgram.getFreq2();
            if (freq < 60) // temps min > 1000ms
                deltams = Math.min(200, 1200 / freq);
            if (numVoie == 0) disableIncrStim = System.currentTimeMillis() + deltams;
            else disableIncrStim2 = System.currentTimeMillis() + deltams;
        }
        // Each channel compares with its own last value, so every increase arms its lockout.
        prevValStim[numVoie] = valPourcent;

        try {
            int val;
            // v1 uses half-percent steps, so 50 % becomes 100; v0 maps 0–100 % onto 0–255, so 50 %
            // becomes 127 after truncating 127.5.
            if (Main.getConfig().versionProtocole != 0) {
                val = (int) (valPourcent * 2);
            } else {
                val = (int) (valPourcent * 255 / 100);
            }

            // Result looks like "&d0;100": the channel index, then the device value.
            String ampVoie = "&d";
            ampVoie += numVoie + ";";
            ampVoie += val;
            sendMessageAsync(ampVoie, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queues &y every 700 ms without waiting for a reply and never returns, so it has to run on
     * its own thread; while not connected each &y is dropped.
     */
    public static void activerChienGarde() {
        while (true) {
            sendMessageAsync("&y", false);
            Utils.sleep(700);
        }
    }

    /**
     * Sets the starting gains: v1 uses gain 1 on both channels, v0 uses gain 7 on channels 0 and 1
     * and gain 0 on index 2.
     */
    static void initTarrage() {
        try {
            if (Main.getConfig().versionProtocole != 0) {
                paramBfb(0, 1);
                paramBfb(1, 1);
            } else {
                paramBfb(0, 7);
                paramBfb(1, 7);
                paramBfb(2, 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The gain is recorded before sending so later samples are scaled with the new gain; index 2
     * is sent but not recorded. Example messages are "&f1;7;0" for v0 and "&f1;1" for v1.
     */
    private static void paramBfb(int voie, int gain) {
        try{
            if (voie == 0) gainVoieA = gain;
            else if (voie == 1) gainVoieB = gain;

            String message = "&f";// nom du message
            message += (voie + 1) + ";"; // voie a tarrer
            message += gain; // numero du gain
            if (Main.getConfig().versionProtocole == 0) message += ";0"; // 0 porteuse / 1 : bfb
            sendMessageAsync(message, true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Picks the most sensitive gain whose full scale covers max with a margin and sends it only if
     * it differs from the current one; channels above 1 are ignored.
     */
    public static void selectCalibre(int voie, double max) {
        if (voie > 1) return;

        int gain;
        // v0 tries gains 7 down to 1 and keeps the first where max <= 0.95 × full scale, e.g. max
        // 20: gain 7 gives 13.3 (too small), gain 6 gives 26.6, so 6; if none fits, the loop ends
        // at 0 (2000).
        if (Main.getConfig().versionProtocole==0) {
            for (gain=7; gain>0; gain--)
                if (max <= 0.95*getGainReel(gain)) break;
        } else {
            // v1 has two ranges: gain 1 (125) unless max exceeds 112.5, then gain 0 (2000).
            gain = 1;
            if (max > 0.9*getGainReel(1)) gain = 0;
        }

        // Samples are ignored for 250 ms after a gain change so readings taken at the old gain are
        // not scaled with the new one.
        if (voie==0 && gain!=getGainVoieA()) {
            paramBfb(voie, gain);
            invalidTimeA = System.currentTimeMillis()+dureeInvalidCalibre;
        }
        else if (voie==1 && gain!=getGainVoieB()) {
            paramBfb(voie, gain);
            invalidTimeB =  System.currentTimeMillis()+dureeInvalidCalibre;
        }
    }

    /**
     * Sends the secondary setup frame; v0 needs the full fixed parameter list, v1 just "&e1".
     */
    public static void initBioStim() {
        String initBioStim = (Main.getConfig().versionProtocole==0) ?
                "&e1;32;1;1;1;1;1;0;0;0;0;0;0;" :  "&e1";

        sendMessageAsync(initBioStim, true);
    }

    /**
     * Drops the message unless connected; queues it while a reply is pending or earlier messages
     * are waiting, so order is kept; otherwise writes it at once and records whether a reply must
     * now be awaited.
     */
    public synchronized static void sendMessageAsync(String message, Boolean expectReponse) {
        try {
            if (connexionBioStim>=2) {
                if (attenteReponse || !messagesEnAttente.isEmpty()) {
                    messagesEnAttente.add(message);
                    typeMsgEnAttente.add(expectReponse);
                } else { // ok on peut envoyer
                    sendMessageSync(message);
                    attenteReponse = expectReponse;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends queued messages in order until one expects a reply or the queue empties, with a 20 ms
     * pause between consecutive writes but not before the first.
     */
    static synchronized void nextMessageAsync() {
        try {
            boolean first=true;
            while (!attenteReponse && !messagesEnAttente.isEmpty()) {
                if (!first) Thread.sleep(20);
                first=false;
                sendMessageSync(messagesEnAttente.get(0));
                // The reply flag is taken before both entries are removed, keeping the two lists
                // aligned.
                attenteReponse = typeMsgEnAttente.get(0);
                messagesEnAttente.remove(0);
                typeMsgEnAttente.remove(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Envoyer un message a la biostim
     *
     * @param message : string, sans retour a la ligne ni checksum (ajoutes ici)
     */
    private static void sendMessageSync(String message) {
        // Writes directly, bypassing the queue and the connected check; the frame is the message
        // bytes, a carriage return, then a one-byte checksum.
        try {
            // Marks that a write happened so the keep-alive loop does not force a queue flush.
            aucunEnvoie=false;
            if (message.contains("&i")) Utils.debugInfo("-->Envoi "+message);
            // Logs non-zero amplitude commands: the third character selects channel A or B, and
            // from "&d0;100" the substring from index 4 gives "100".
            if (message.startsWith("&d") && !message.endsWith(";0"))
                Utils.debugInfo("niveau voie %s : %s", message.charAt(2) == '0' ? "A" : "B", message.substring(4));
            // For "&j0;1" or "&j3;0" the fifth character is the on/off flag the later &j reply is
            // interpreted with.
            if (message.charAt(1)=='j')
                activationGenerateur= message.charAt(4)=='1';

            byte[] temp = message.getBytes();
            byte[] msg = new byte[temp.length + 2];
            System.arraycopy(temp, 0, msg, 0, temp.length);
            msg[temp.length] = '\r'; // 13 - retour a la ligne
            // The checksum covers the message characters only, not the carriage return.
            msg[temp.length + 1] = calculCRC(message);

            serialPort.writeBytes(msg);
        } catch (Exception e) {
            Utils.debugInfo("Erreur envoi message : " + e);
        }
    }

    /**
     * Sums the character codes and keeps the low 8 bits, e.g. "&y" is 38 + 121 = 159, stored as
     * byte -97 (0x9F).
     */
    private static byte calculCRC(String message) {
        int crc = 0;

        for (int i = 0; i < message.length(); i++)
            crc += message.charAt(i);

        crc %= 256;
        return (byte) crc;
    }

    /**
     * Décode les trames recues et prise des actions
     * @param trame la trame a decoder
     * @param partiel Si false, trame vérifiée
     */
    private static void decodeTrame(String trame, boolean partiel) {
        // Partial frames come from an incomplete tail of the buffer; a handler that accepts one
        // clears trameTemp so the same text is not decoded again on the next event.
        if (trame.charAt(0)=='&' && trame.length()>2) {
            switch (trame.charAt(1)) {
                // Error replies from the device also end the wait for a reply, whatever the code.
                case '0': // code d'erreur renvoye par la biostim
                    attenteReponse=false;
                    switch (trame.charAt(2)) {
                        case '0':
                            Utils.debugInfo("Mauvais checksum");
                            break;
                        case '1':
                            Utils.debugInfo("Format des données incompatible");
                            break;
                        case '2':
                            Utils.debugInfo("Valeur inadéquate");
                            break;
                        case '3':
                            Utils.debugInfo("Problème d'alimentation");
                            break;
                        case '4':
                            Utils.debugInfo("Contexte inadéquat - Commande interdite à ce stade");
                            break;
                        case '5':
                            Utils.debugInfo("Commande inconnue");
                            break;
                        case '6':
                            Utils.debugInfo("Impossibilité de passer en stim, l'arrêt d'urgence est actif");
                            break;
                        default:
                            Utils.debugInfo("Erreur incompréhensible " + trame);
                    }
                    break;

                // A 4-character reply with a carriage return at index 2 comes from a v0 device; a
                // 5-character reply is v1, carrying the protocol digit at index 2, so "&l1" plus
                // CR and checksum selects version 1.
                case 'l':
                    attenteReponse=false;
                    Main.telecommandeStop();
                    if (trame.length() == 4 && trame.charAt(2) == '\r') {
                        Utils.debugInfo("Connexion OK");
                        connexionBioStim = 2;
                        deltaStim=0.4;

                        if (partiel) trameTemp="";

                        // A v0 device carries no identity frame, so defaults are applied and the
                        // id comes from the hardware key.
                        Security.checkKeyV0();

                        // association au fichier config par défaut (v0)
                        Main.getConfig().setCavaliers(0);
                        Main.getConfig().setVersionProtocole(0);
                        Main.getConfig().setIdBiostim(Security.getHardKey()); // pour le log biostim
                        // The serial number is derived from the id, e.g. id 42 gives 99000042.
                        Main.getConfig().setNumero_serie(99_000_000+Main.getConfig().idBiostim);
                    } else if (trame.length() == 5) {
                        Utils.debugInfo("Connexion OK");
                        connexionBioStim = 2;
                        Main.getConfig().setVersionProtocole(trame.charAt(2) - '0');
                        deltaStim=0.5;
                        if (partiel) trameTemp="";
                    }
                    Utils.debugInfo("Reponse &l (connexion) " + trame.length() + " : version protocole " + Main.getConfig().versionProtocole);
                    Main.menu.changeHomeStatus();
                    // Also passed to the remote-control decoder, which acts only on 7-character
                    // frames.
                    decodeTrameTelecommande(trame, partiel);
                    break;

                case 'y' :
                case 'f':  // &f1;3 - voies 1,2 gain 3
                case 'a':  // &a1; arg séparés par ; - paramètres premier ordre
                case 'd':  // &d0;255  commande d'amplitude sur la voie 1 (=0) avec une valeur entre 0 et 255
                case 'e':  // &e1;30;16;16;16;15;0;0;0;0;0;0;0;   régles les paramètres secondaires d'un premier ordre sur la voie 1
                case 'k':
                    // Plain acknowledgements; a partial one is accepted only when it has exactly
                    // four characters, otherwise the text is kept for the next event.
                    if (partiel && trame.length()!=4) return;

                    attenteReponse=false;
                    if (partiel) trameTemp="";
                    break;

                case 'm' :
                    decodeTrameTelecommande(trame, partiel);
                    break;

                // Other codes are interpreted according to the protocol version set by the
                // connection reply.
                default: // CODE != etablir connexion
                    if (Main.getConfig().versionProtocole==0)
                        decodeTrameV0(trame, partiel);
                    else
                        decodeTrameV1(trame, partiel);
            }
        } else if (!partiel && (trame.length()!=2 || trame.charAt(0)!='\r' || trame.charAt(1)!=0)) {
            // A complete frame not starting with '&' counts as an error unless it is exactly a
            // carriage return followed by a zero byte; each character is logged as a 3-digit
            // decimal.
            nbComErrors++;
            String msg = " Erreur Message Inconnu sans & (" + trame.length() + ") ->";
            for (int i = 0; i < trame.length(); i++) msg = String.format("%s %03d", msg, trame.charAt(i) & 0xff);
            Utils.debugInfo(msg);
        }
    }

    /**
     * v1 frames: value streams, emergency state, identity, generator replies and command results;
     * any other code counts as an error and also ends the wait for a reply.
     */
    private static void decodeTrameV1(String trame, boolean partiel) {
        switch (trame.charAt(1)) {
            case 'g': // trame de Valeurs
                if (!partiel && trame.length() > 10) {
                    receptionTrameG=true;

                    // The third character is the frame size byte, and (size - 3) / 2 gives the
                    // number of 16-bit values, e.g. size 11 gives 4.
                    int nbVal = (trame.charAt(2)-3)/2;

                    // Bit 0 of the flag byte triggers the channel A safety handler, bit 1 channel
                    // B.
                    if ((trame.charAt(3)&1)!=0) securiteVoieA();
                    if ((trame.charAt(3)&2)!=0) securiteVoieB();

                    // Values are high byte × 256 + low byte, e.g. 0x07 and 0xFF give 2047 counts
                    // out of 4095.
                    if (nbVal>0) setVoieBfbABrut((trame.charAt(4)&0xFF)*256+(trame.charAt(5)&0xFF));
                    if (nbVal>1) setVoieBfbBBrut((trame.charAt(6)&0xFF)*256+(trame.charAt(7)&0xFF));
                    // Pressure uses a different weighting: bytes 1 and 5 give 25.6 + 0.5 = 26.1.
                    if (nbVal>2) setVoiePressionBrut((trame.charAt(8)&0xFF)*25.6+(trame.charAt(9)&0xFF)*0.1);
                    if (nbVal>3) setVoiePression2Brut((trame.charAt(10)&0xFF)*25.6+(trame.charAt(11)&0xFF)*0.1);
                }
                break;

            case 'r':
                Utils.debugInfo("Arrêt d'urgence");
                Main.telecommandeStop();
                // The digit after the code is the new stop-bulb state, handled as in the identity
                // reply.
                if (trame.length()>2) manageArretUrgence(trame.charAt(2)-'0');

                break;

            case 'i':
                if (!partiel) {
                    attenteReponse=false;
                    // The identity reply holds ';'-separated fields from index 2: version, serial
                    // number, id, jumpers, then a state digit and the internal memory value.
                    int posVersion=trame.indexOf(';', 2);
                    int posSerie=trame.indexOf(';', posVersion+1);
                    int posId=trame.indexOf(';', posSerie+1);
                    int posCavalier=trame.indexOf(';', posId+1);
                    if (posVersion==-1 || posSerie==-1 || posId==-1 || posCavalier== -1)
                        Utils.debugInfo("Reponse &i incoherente : trame non interprétée");
                    else {
                        Main.getConfig().setVersion_biostim(trame.substring(2, posVersion));
                        // The id comes from the third field and the serial number from the second,
                        // not in the order they are stored.
                        Main.getConfig().setIdBiostim(Integer.parseInt(trame.substring(posSerie+1, posId)));
                        Main.getConfig().setNumero_serie(Integer.parseInt(trame.substring(posVersion+1, posSerie)));
                        Main.getConfig().setCavaliers(Integer.parseInt(trame.substring(posId+1, posCavalier)));
                        int etat=trame.charAt(posCavalier+1)-'0';
                        manageArretUrgence(etat);
                        // Memory is read from two characters after the last separator up to, but
                        // not including, the last three characters of the frame.
                        Main.getConfig().setMem_interne(Integer.parseInt(trame.substring(posCavalier+3,trame.length()-3)));
                        Utils.debugInfo("Reponse &i\n   numero de version: "+Main.getConfig().version_biostim+"\n" +
                                "    num serie: "+Main.getConfig().numero_serie+"\n" +
                                "    id biostim: "+Main.getConfig().idBiostim+"\n" +
                                "    cavaliers: "+Main.getConfig().posCavaliers+"\n" +
                                "    etat systeme: "+etat+"\n" +
                                "    mem interne: "+Main.getConfig().mem_interne);
                        Main.menu.changeHomeStatus();
                        // The cloud check runs on its own thread so the serial listener is not
                        // blocked by it.
                        new Thread(CloudManager::checkLatestVersionAndActivation).start();
                    }
                }
                break;

            case 'j': //&j1;1 - mise en veille ou réveil
                // A complete reply, or a partial one of exactly four characters, ends the wait;
                // activation replies add 2 to the start counter.
                if (!partiel || trame.length()==4) {
                    attenteReponse=false;
                    if (partiel) trameTemp="";
                    if (activationGenerateur) {
                        nbStartStim+=2;
                        Utils.debugInfo("Reponse &j (activation generateur)");
                    }
                    else Utils.debugInfo("Reponse &j (arret generateur)");
                }
                break;

            // Command result reply: code '0' shows a success popup, any other code shows an error
            // popup.
            case 'q': { // erreur : &q#0& (code#)
                    if (partiel && trame.length() != 4) return;
                    Utils.debugInfo("Reponse &q (code " + trame.charAt(2) + ")");
                    attenteReponse=false;
                    if (partiel) trameTemp="";
                    boolean isOK=trame.charAt(2)=='0';
                    if (isOK) Utils.popupAlert("commande OK");
                    else Utils.popupAlert("erreur dans la commande");
                }
                break;

            default :
                attenteReponse=false;
                nbComErrors++;
                String msg = " Erreur Message Inconnu v1 (" + trame.length() + ") ->";
                for (int i = 0; i < trame.length(); i++) msg = String.format("%s %03d", msg, trame.charAt(i) & 0xff);
                Utils.debugInfo(msg);
        }

    }

    /**
     * Acts only on a change of state: 1 and 2 raise their own popups, other values are just
     * recorded, and the home status is refreshed either way.
     */
    private static void manageArretUrgence(int etat) {
        if (etatPoire!=etat) {
            if (etat==1) Utils.popupAlert(TransientConfig.translate("poire_debranchee"));
            else if (etat==2) Utils.popupAlert(TransientConfig.translate("arret_urgence_alerte"));
            etatPoire=etat;
            Main.menu.changeHomeStatus();
        }
    }

    private static void decodeTrameV0(String trame, boolean partiel) {
        switch (trame.charAt(1)) {
            case 'r': // arret d'urgence
                Utils.debugInfo("Arrêt d'urgence");
                // Stopping the application is handed to the JavaFX thread because the listener
                // runs on the serial thread.
                Platform.runLater(() -> {
                    try {
                        Main.main.stop();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });
                break;

            case 'g': // trame de Valeurs.
                if (!partiel && trame.length() > 10) {
                    receptionTrameG=true;
                    // v0 values are single bytes at fixed positions: channels at 5 and 6, pressure
                    // at 7 (255 / 2.55 = 100), safety flags at 10.
                    setVoieBfbABrut(trame.charAt(5)&0xFF);
                    setVoieBfbBBrut(trame.charAt(6)&0xFF);
                    setVoiePressionBrut((trame.charAt(7)&0xFF)/2.55);
                    if ((trame.charAt(10)&1)!= 0) securiteVoieA();
                    if ((trame.charAt(10)&2)!= 0) securiteVoieB();
                }
                break;

            case 'i': //-> réponse de l'information : ID équipement (100), numéro de version (dernier char particulier)
                if (!partiel && trame.length() > 6) {
                    attenteReponse=false;
                    // The version is the five characters starting at index 2.
                    String version = trame.substring(2, 7);
                    Utils.debugInfo("Reponse &i (numero de version : " + version + ")");
                    Main.getConfig().setVersion_biostim(version);
                    Main.menu.changeHomeStatus();
                    new Thread(CloudManager::checkLatestVersionAndActivation).start();
                }
                break;

            case 'j': //&j1;1 - mise en veille ou réveil
                if (!partiel || trame.length()==4) {
                    attenteReponse=false;
                    if (partiel) trameTemp="";
                    if (activationGenerateur) {
                        // v0 counts one per activation reply, where v1 counts two.
                        nbStartStim++;
                        Utils.debugInfo("Reponse &j (activation generateur)");
                    }
                    else Utils.debugInfo("Reponse &j (arret generateur)");
                }
                break;

            default :
                attenteReponse=false;
                nbComErrors++;
                String msg = " Erreur Message Inconnu v0 (" + trame.length() + ", " + trame.charAt(1) + ") ->";
                for (int i = 0; i < trame.length(); i++) msg = String.format("%s %03d", msg, trame.charAt(i) & 0xff);
                Utils.debugInfo(msg);
        }
    }


    /**
     * Remote frames have exactly seven characters: index 2 is the press state and index 4 the key;
     * other lengths are ignored.
     */
    private static void decodeTrameTelecommande(String trame, boolean partiel) {
        if (trame.length()==7) {
            if (partiel) trameTemp = "";
            Utils.debugInfo("trame telecomande &m : %c (%d)", trame.charAt(4), trame.length());
            boolean finAppui=false;
            switch (trame.charAt(2)) {
                case '0' :
                    // finAppui is true only on a release that follows a hold, which is what key B
                    // needs to trigger pause.
                    finAppui=maintien;
                    maintien=false;
                    break;
                case '1' :
                case '2' :
                    maintien=true;
                    break;
                default:
                    Utils.debugInfo("Erreur lecture télécommande");
            }

            // A and B act on the two channels: E/F lower or raise channel A, L/H channel B, K/G
            // both, A stops.
            switch (trame.charAt(4)) {
                case 'A' :
                    Main.telecommandeStop();
                    break;
                case 'E' :
                    Main.telecommandeAMoins();
                    break;
                case 'F' :
                    Main.telecommandeAPlus();
                    break;
                case 'H' :
                    Main.telecommandeBPlus();
                    break;
                case 'L' :
                    Main.telecommandeBMoins();
                    break;
                case 'B' :
                    if (finAppui) Main.telecommandePause();
                    break;
                case 'G' :
                    Main.telecommandeAPlus();
                    Main.telecommandeBPlus();
                    break;
                case 'K' :
                    Main.telecommandeAMoins();
                    Main.telecommandeBMoins();
                    break;
                default:
                    Utils.debugInfo("Touche telecommande inconnue");
            }
        }
    }

    /**
     * Synchronized with the queue methods so decoding and sending never interleave; bytes are
     * mapped to chars 0–255, negatives shifted by 256, so each char equals the byte value.
     */
    static synchronized void rs232SerialEvent(SerialPortEvent event) {
        try {
            if (event.isRXCHAR()) {
                byte[] bread = serialPort.readBytes();
                if (bread!=null) {
                    char[] cread = new char[bread.length];
                    for (int i = 0; i < bread.length; i++)
                        if (bread[i] >= 0) cread[i] = (char) bread[i];
                        else cread[i] = (char) (bread[i] + 256);
                    String buffer = new String(cread);

                    // prise en compte du reliquat
                    trameTemp += buffer;

                    // Complete frames are cut from the front of the buffer and decoded as verified
                    // while posNextTrame finds an end.
                    for (int pos = posNextTrame(); pos > 0; pos = posNextTrame()) {
                        String trame = trameTemp.substring(0, pos);
                        trameTemp = trameTemp.substring(pos);
                        decodeTrame(trame, false);
                    }
                    // Leftover text is decoded as partial so short replies without a following '&'
                    // can still be handled.
                    if (!trameTemp.isEmpty()) decodeTrame(trameTemp, true);
                }
            }
            // Runs after every event, not only on received data, to send any queued messages.
            nextMessageAsync();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A value frame's length is its third character plus 2, e.g. 11 gives 13, and -1 means still
     * incomplete; any other frame ends at the next '&', so the last frame of a burst stays in the
     * buffer.
     */
    private static int posNextTrame() {
        if (trameTemp.startsWith("&g")) { // les trames des valeurs ont leur taille dans le 3e octet
            if (trameTemp.length()>=3) {
                int size=trameTemp.charAt(2)+2;
                if (trameTemp.length()>=size) return size;
            }
            return -1;
        }
        else return trameTemp.indexOf('&', 1);
    }

    /**
     * Ignored during the invalid window; otherwise scaled, e.g. v1 count 2047 at gain 1 gives 2047
     * / 4095 × 125 ≈ 62.5, and v0 byte 255 at gain 7 gives 14.
     */
    private static void setVoieBfbABrut(double voieBfbA) {
        if (System.currentTimeMillis()>invalidTimeA) {
            int nbVal = Main.getConfig().versionProtocole == 0 ? 255 : 4095;
            voieBfbABrut = voieBfbA / nbVal * getGainReel(getGainVoieA());
        }
    }

    private static void setVoieBfbBBrut(double voieBfbB) {
        if (System.currentTimeMillis()>invalidTimeB) {
            int nbVal = Main.getConfig().versionProtocole == 0 ? 255 : 4095;
            voieBfbBBrut = voieBfbB / nbVal * getGainReel(getGainVoieB());
        }
    }

    private static void setVoiePressionBrut(double voiePression) {
        voiePressionBrut = voiePression;
    }

    private static void setVoiePression2Brut(double voiePression2) {
        voiePression2Brut = voiePression2;
    }

    /**
     * Maps a gain index to its full-scale value for the current protocol; any unlisted index falls
     * back to 2000.
     */
    public static int getGainReel(Integer gain) {
        if (Main.getConfig().versionProtocole==0) {
            switch (gain) {
                case 0:
                    return 2000;
                case 1:
                    return 888;
                case 2:
                    return 444;
                case 3:
                    return 222;
                case 4:
                    return 111;
                case 5:
                    return 55;
                case 6:
                    return 28;
                case 7:
                    return 14;
            }
        } else {
            switch (gain) {
                case 0:
                    return 2000;
                case 1:
                    return 125;
            }
        }
        return 2000;
    }

    private static Integer getGainVoieA() {
        return gainVoieA;
    }

    private static Integer getGainVoieB() {
        return gainVoieB;
    }

    /**
     * True once the lockout set by an amplitude rise or a safety reduction on channel A has
     * passed.
     */
    public static boolean isEnableIncrStim() {
        return System.currentTimeMillis()>disableIncrStim;
    }

    public static boolean isEnableIncrStim2() {
        return System.currentTimeMillis()>disableIncrStim2;
    }



    /**
     * During a self-test only the flag is set; otherwise, past the suspension window, the
     * amplitude drops by 2 × deltaStim above 10 Hz or (20 / freq with integer division) ×
     * deltaStim, e.g. 4 Hz gives 5 × 0.5 = 2.5.
     */
    private static void securiteVoieA() {
        try {
            Utils.debugInfo("secu voie A");
            if (Main.currentController instanceof Autotest) {
                ((Autotest) Main.currentController).secuA=true;
                return;
            }
            if (Main.progEnCours==null) return;

            double ampli=Main.progEnCours.getStimAmplitudeA();

            if (System.currentTimeMillis()>disableSecuStim) {
                int freq=Main.progEnCours.currentPageProgram.getFreq();
                ampli -= (freq>10? 2: 20/freq)*deltaStim;
                Main.progEnCours.setStimAmplitudeA(ampli);
                // Read back after setting so the value sent is the one the program kept.
                ampli=Main.progEnCours.getStimAmplitudeA();

                // Increases stay blocked 1200 ms at 3 Hz or below and 500 ms above.
                disableIncrStim = System.currentTimeMillis()+(freq<=3? 1200: 500);
            }

            amplitudeVoie(0, ampli);
            // The display refresh is posted to the JavaFX thread because this runs on the serial
            // listener thread.
            Platform.runLater(Main.currentController::updateAffichageStim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void securiteVoieB() {
        try {
            Utils.debugInfo("secu voie B");
            if (Main.currentController instanceof Autotest) {
                ((Autotest) Main.currentController).secuB=true;
                return;
            }
            // Channel B is skipped when the current page uses fewer than two channels.
            if (Main.progEnCours==null || Main.progEnCours.currentPageProgram.getNbVoie()<2) return;

            double ampli=Main.progEnCours.getStimAmplitudeB();

            if (System.currentTimeMillis()>disableSecuStim) {
                int freq=Main.progEnCours.currentPageProgram.getFreq2();
                ampli -= (freq>10? 2: 20/freq)*deltaStim;
                Main.progEnCours.setStimAmplitudeB(ampli);
                ampli=Main.progEnCours.getStimAmplitudeB();

                disableIncrStim2 = System.currentTimeMillis()+(freq<=3? 1200: 500);
            }

            amplitudeVoie(1, ampli);
            Platform.runLater(Main.currentController::updateAffichageStim);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Connected means state 2 or higher, the same test sendMessageAsync uses.
     */
    public static boolean isConnexionBioStim() {
        return connexionBioStim>=2;
    }

    public static int getEtatPoire() {
        return etatPoire;
    }

    public static int getNbStartStim() {
        return nbStartStim;
    }
}
