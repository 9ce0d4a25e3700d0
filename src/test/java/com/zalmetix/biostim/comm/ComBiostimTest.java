/*
 * Exercises ComBiostim's serial protocol with no device attached. The overridden SerialPort
 * records each outgoing frame after checking its '\r' and checksum trailer. recu() puts bytes in
 * aLire and raises an RXCHAR event, so ComBiostim parses them as device input. Setup waits for the
 * application's link to be idle, swaps in the port, forces the connected state, acknowledges
 * anything pending and installs a two-channel programme. The tests then alternate calls, envoye()
 * checks and injected acknowledgements, because a command is only written once the previous one
 * has been acknowledged. The recorded frames and the Main configuration are static and shared by
 * all tests.
 */
package com.zalmetix.biostim.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Appli;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.ProgEnCours;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.configuration.Autotest;
import com.zalmetix.biostim.zdata.Programme;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import jssc.SerialPort;
import jssc.SerialPortEvent;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** ComBiostim sur un port factice : ses ecritures sont gardees, ses lectures injectees. */
class ComBiostimTest {
	/**
	 * Frames written by ComBiostim, without their two trailer bytes; the writer and the test
	 * thread both lock on the list itself.
	 */
	static final List<String> envois = new ArrayList<>();
	/**
	 * Bytes handed out by the next readBytes call; recu sets it just before raising the event.
	 */
	static byte[] aLire;
	static final SerialPort faux = new SerialPort("faux") {
		public boolean isOpened() { return true; }
		public boolean setDTR(boolean b) { return true; }
		public boolean closePort() { return true; }
		public byte[] readBytes() { return aLire; }
		public boolean writeBytes(byte[] b) {
			// The last two bytes are the '\r' terminator and the checksum, so a write shorter than
			// two bytes is not expected here.
			String m = new String(b, 0, b.length - 2, StandardCharsets.ISO_8859_1);
			synchronized (envois) {
				// &y frames are not recorded, so assertions see only the frames their calls
				// trigger; a frame with a wrong trailer is kept with a "crc faux " prefix so the
				// equality check fails and shows it.
				if (!m.equals("&y")) envois.add(b[b.length - 2] == '\r' && b[b.length - 1] == crc(m) ? m : "crc faux " + m);
			}
			return true;
		}
	};

	/**
	 * Low byte of the character sum; for "&k" it is 38 + 107 = 145, which becomes -111 as a byte
	 * and is compared with the last written byte.
	 */
	static byte crc(String s) {
		return (byte) s.chars().sum();
	}

	static String trame(String texte) {
		// The & 0xFF keeps the char within 0..255, so the ISO-8859-1 encoding in recu turns it
		// back into exactly that byte.
		return texte + "\r" + (char) (crc(texte) & 0xFF);
	}

	/** Trame &g v1 : drapeaux de securite, voies A, B, pression (dixiemes). */
	static String g(int secu, int a, int b, int p) {
		// Header "&g", the byte 11 (10 in g0) and the security flags byte; four 16-bit values
		// follow, making 12 chars before the checksum.
		String t = "&g" + (char) 11 + (char) secu;
		// Each value goes high byte first, so 0x0826 becomes the chars 0x08 and 0x26.
		for (int v : new int[] {a, b, p, 0}) t += "" + (char) (v >> 8) + (char) (v & 0xFF);
		// Unlike trame, the checksum follows directly, with no '\r'.
		return t + (char) (crc(t) & 0xFF);
	}

	/** Trame &g v0 : voie A a l'octet 5. */
	static String g0(int a) {
		// Twelve chars with channel A as a single byte at offset 5 (after "&g", the byte 10 and
		// two zeros); no checksum is appended.
		return "&g" + (char) 10 + "\0\0" + (char) a + "\0\0\0\0\0\0";
	}

	static void recu(String octets) {
		aLire = octets.getBytes(StandardCharsets.ISO_8859_1);
		// The event carries the byte count, and rs232SerialEvent is called directly instead of
		// through a port listener.
		ComBiostim.rs232SerialEvent(new SerialPortEvent(faux, SerialPortEvent.RXCHAR, aLire.length));
	}

	/**
	 * Copies and clears the record in one locked step, so each assertion sees only the frames
	 * written since the previous call.
	 */
	static List<String> envoye() {
		synchronized (envois) {
			List<String> l = new ArrayList<>(envois);
			envois.clear();
			return l;
		}
	}

	/**
	 * A limit of -1 keeps trailing empty pieces, so the piece count minus one equals the number of
	 * occurrences, even when one ends the log.
	 */
	static int compte(String texte) {
		return Appli.log().split(texte, -1).length - 1;
	}

	@BeforeAll
	static void prendLeLien() {
		Appli.demarre();
		Utils.sleep(500);
		// The port is swapped only once the application's own link is back to state 0.
		Appli.attend(() -> ComBiostim.connexionBioStim == 0, 10000);
		ComBiostim.serialPort = faux;
		// Marks the link as established without any handshake, so commands are written at once.
		ComBiostim.connexionBioStim = 2;
		// Twenty &k acknowledgements release whatever was waiting for a reply before the tests
		// run.
		for (int i = 0; i < 20; i++) recu(trame("&k"));
		Main.getConfig().ignoreSecu = 0;
		Main.getConfig().posCavaliers = 2;
		Main.progEnCours = new ProgEnCours(Utils.fromJSON(new JSONObject("{pages:[{nbVoie:2,freq:50,freq2:5}]}"), new Programme()));
		// Drops the frames written during setup.
		envoye();
	}

	@AfterAll
	static void rendLeLien() {
		Main.progEnCours = null;
		ComBiostim.connexionBioStim = 0;
	}

	/**
	 * Each frame is expected alone: the next one is released only by a reply echoing the letter of
	 * the frame just sent, which is what code tracks.
	 */
	@Test
	void stimulationAttendChaqueAcquittement() {
		Main.getConfig().versionProtocole = 1;
		ComBiostim.initStimInnervee(2, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, true, false);
		assertEquals(List.of("&a1;1;2;3;4;9;10;11;14;15;16;17;18;19;20;21;22;1"), envoye());
		String code = "a";
		for (String m : List.of("&a2;5;6;7;8;9;12;13;14;15;16;17;18;19;20;21;22;0", "&k0", "&j3;1", "&d0;0", "&d1;0", "&k1")) {
			recu(trame("&" + code));
			assertEquals(List.of(m), envoye());
			code = m.substring(1, 2);
		}
		recu(trame("&k"));
		// The same amplitude 50 is written as 100 on channel 0 under protocol 1, but as 127 on
		// channel 1 under protocol 0.
		ComBiostim.amplitudeVoie(0, 50);
		assertEquals(List.of("&d0;100"), envoye());
		recu(trame("&d"));
		Main.getConfig().versionProtocole = 0;
		ComBiostim.amplitudeVoie(1, 50);
		ComBiostim.activateGenerateur(2, false);
		// The queued &d1;127 comes out first, then the stop sequence of activateGenerateur, one
		// frame per acknowledgement.
		for (String m : List.of("&d1;127", "&k", "&d0;0", "&d1;0", "&j0;0", "&j1;0", "&k")) {
			assertEquals(List.of(m), envoye());
			recu(trame("&" + m.charAt(1)));
		}
		Utils.sleep(2000); // l'arret fait ignorer les lectures 2 s
	}

	/**
	 * Calibre 100 gives a full scale of 125, and the pressure is in tenths, so 266 reads as 26.6.
	 */
	@Test
	void tramesDeValeursEtCalibre() {
		Main.getConfig().versionProtocole = 1;
		ComBiostim.selectCalibre(0, 100);
		ComBiostim.selectCalibre(1, 100);
		recu(trame("&f"));
		recu(trame("&f"));
		Utils.sleep(300);
		envoye();
		// les octets '&' (0x26) des valeurs ne coupent pas les trames &g
		String t1 = g(0, 1, 1, 0), t2 = g(0, 0x0826, 0x0F26, 266), t3 = g(0, 0x2600, 0, 0);
		// Frames split across reads check that a partial frame survives until the next event; t3's
		// first three bytes leave channel A at t2's value.
		recu(t1 + t2.substring(0, 6));
		recu(t2.substring(6) + t3.substring(0, 3));
		assertEquals(0x0826 / 4095. * 125, ComBiostim.voieBfbABrut, 1e-9);
		assertEquals(0x0F26 / 4095. * 125, ComBiostim.voieBfbBBrut, 1e-9);
		assertEquals(26.6, ComBiostim.voiePressionBrut, 1e-9);
		// Biostim copies the raw values later, so the test polls instead of asserting.
		Appli.attend(() -> Biostim.voieBfbA == ComBiostim.voieBfbABrut && Biostim.voieBfbB == ComBiostim.voieBfbBBrut, 1000);
		recu(t3.substring(3));
		assertEquals(0x2600 / 4095. * 125, ComBiostim.voieBfbABrut, 1e-9);

		// Under protocol 1, calibre 120 on channel 0 is written as &f1;0.
		ComBiostim.selectCalibre(0, 120);
		assertEquals(List.of("&f1;0"), envoye());
		// A data frame arriving right after the calibre acknowledgement leaves the value
		// unchanged; after 300 ms the same frame reads with a full scale of 2000.
		recu(trame("&f") + t2);
		assertEquals(0x2600 / 4095. * 125, ComBiostim.voieBfbABrut, 1e-9);
		Utils.sleep(300);
		recu(t2);
		assertEquals(0x0826 / 4095. * 2000, ComBiostim.voieBfbABrut, 1e-9);
	}

	@Test
	void connexionEtCalibreV0() {
		// An empty &l reply switches to protocol 0 and sets serial number 99000000.
		recu(trame("&l"));
		assertEquals(0, Main.getConfig().versionProtocole);
		assertEquals(99000000, Main.getConfig().numero_serie);
		double[] max = {100, 10, 13.4, 3000, 50};
		for (int i = 0; i < max.length; i++) {
			// Under protocol 0, the channel-0 maxima 100, 10, 13.4 and 3000 are sent as codes 4,
			// 7, 6 and 0, and channel 2 writes nothing.
			ComBiostim.selectCalibre(i < 4 ? 0 : 2, max[i]);
			assertEquals(i < 4 ? List.of("&f1;" + "4760".charAt(i) + ";0") : List.of(), envoye());
			recu(trame("&f"));
		}
		Utils.sleep(300);
		// After the 3000 selection, byte 255 on channel A reads as 2000.
		recu(g0(255));
		assertEquals(2000, ComBiostim.voieBfbABrut, 1e-9);
	}

	@Test
	void securiteBaisseLAmplitude() {
		// Security flag 1 lowers channel A and flag 2 channel B, each with one &d frame; with
		// Autotest as controller, flag 3 only sets its two flags and writes nothing.
		Main.getConfig().versionProtocole = 1;
		ComBiostim.deltaStim = 0.5;
		Main.progEnCours.setStimAmplitudeA(50);
		Main.progEnCours.setStimAmplitudeB(50);
		recu(g(1, 0, 0, 0));
		assertEquals(List.of("&d0;98"), envoye());
		recu(trame("&d") + g(2, 0, 0, 0));
		assertEquals(List.of("&d1;96"), envoye());
		recu(trame("&d"));
		Controller avant = Main.currentController;
		Autotest autotest = new Autotest();
		Main.currentController = autotest;
		recu(g(3, 0, 0, 0));
		Main.currentController = avant;
		assertTrue(autotest.secuA && autotest.secuB);
		assertEquals(List.of(), envoye());
		assertEquals(49, Main.progEnCours.getStimAmplitudeA(), 1e-9);
	}

	@Test
	void messagesDuStimulateur() throws Exception {
		Main.getConfig().versionProtocole = 1;
		StringBuilder actions = new StringBuilder();
		Controller avant = Main.currentController;
		Main.currentController = new Controller() {
			public void stopAction() { actions.append('S'); }
			public void pauseAction() { actions.append('P'); }
			public void aPlusAction() { actions.append('1'); }
			public void aMoinsAction() { actions.append('2'); }
			public void bPlusAction() { actions.append('3'); }
			public void bMoinsAction() { actions.append('4'); }
		};
		String poire = "popup : " + TransientConfig.translate("poire_debranchee");
		String urgence = "popup : " + TransientConfig.translate("arret_urgence_alerte");
		int nPoire = compte(poire), nUrgence = compte(urgence), nErreur = compte("Commande inconnue");
		// Each message is followed by a data frame, and every action and popup lands in actions or
		// the log.
		for (String m : List.of("&05", "&r0", "&r1", "&r1", "&r2", "&r0", "&q1")) recu(trame(m) + g(0, 0, 0, 0));
		for (String k : List.of("1;F", "1;E", "1;H", "1;L", "1;B", "0;B", "1;G", "1;K", "1;A")) recu(trame("&m" + k));
		// A no-op on the FX thread returns after the updates already posted, so their effects are
		// visible.
		Appli.surFx(() -> null);
		Main.currentController = avant;
		assertEquals("SSSSS1234P1324S", actions.toString());
		// Each popup and the unknown-command error must appear exactly once more than before.
		assertEquals(List.of(1, 1, 1), List.of(compte(poire) - nPoire, compte(urgence) - nUrgence, compte("Commande inconnue") - nErreur));
		assertTrue(Appli.log().contains("popup : erreur dans la commande"));

		Main main = Main.main;
		boolean[] quitte = {false};
		// The replaced Main only records that stop was called.
		Main.main = new Main() {
			public void stop() { quitte[0] = true; }
		};
		Main.getConfig().versionProtocole = 0;
		// Under protocol 0, an &r frame followed by a data frame leads to Main.stop.
		recu(trame("&r") + g0(0));
		Appli.surFx(() -> null);
		Main.main = main;
		assertTrue(quitte[0]);
	}
}
