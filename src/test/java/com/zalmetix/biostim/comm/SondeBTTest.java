/*
 * Tests SondeBT against a stub program copied into appData as BLEconnect.exe, which replays the
 * frames written to BLEconnect.frames. lance() writes those frames and makes SondeBT see Windows
 * while start() runs. The tests then follow SondeBT's static fields, the side labels and the log
 * lines written after debut. Other tests call private decoders by reflection through appelle()
 * with handmade frames, covering the CRC, the raw Biopod buffer with its loss count, and the
 * Biomoov speed and angle. One test also uploads a raw recording to a local FTP server. After each
 * test arrete() stops the link, restores the controller and timeout and hides extra windows.
 */
package com.zalmetix.biostim.comm;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmetix.biostim.Appli;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.programme.TarageController;
import com.zalmetix.biostim.zdata.Programme;

import java.io.File;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Lien Bluetooth par le substitut stubs/BLEconnect et enregistrement brut du BioPod. */
class SondeBTTest {
	static final Path APP = Paths.get(Computer.absolutePath, "appData");
	Controller avant;
	/**
	 * Log length at test start; attendLog searches only past it, so lines from earlier tests
	 * cannot match.
	 */
	int debut;

	@BeforeEach
	void copieSubstitut() throws Exception {
		Appli.demarre();
		avant = Main.currentController;
		debut = Appli.log().length();
		Files.createDirectories(APP);
		// Replaced on every test and marked executable so SondeBT can launch it.
		Files.copy(Paths.get("stubs/BLEconnect"), APP.resolve("BLEconnect.exe"), StandardCopyOption.REPLACE_EXISTING).toFile().setExecutable(true);
	}

	@AfterEach
	void arrete() throws Exception {
		SondeBT.stop();
		// Waits until no child process still runs BLEconnect.
		Appli.attend(() -> ProcessHandle.current().children().noneMatch(p -> p.info().commandLine().orElse("").contains("BLEconnect")), 5000);
		Thread.sleep(1500); // fin des fils de lecture et de surveillance
		Main.currentController = avant;
		Main.getConfig().timeOutBT = 5;
		Appli.surFx(() -> {
			new ArrayList<>(Window.getWindows()).stream().filter(w -> w != Main.primaryStage).forEach(Window::hide);
			return null;
		});
	}

	/** Ecrit d'un coup les trames que le substitut relit a chaque passe. */
	static void trames(String... lignes) throws Exception {
		// Writing to a temporary file and then moving it atomically means the stub never reads a
		// half-written list; an empty call leaves it with no frames.
		Path tmp = Files.write(APP.resolve("frames.tmp"), List.of(lignes));
		Files.move(tmp, APP.resolve("BLEconnect.frames"), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
	}

	static void lance(String... lignes) throws Exception {
		trames(lignes);
		// Launching a process first makes that initialisation happen with the real os.name, before
		// the faked value below.
		new ProcessBuilder("true").start().waitFor(); // ProcessImpl lit os.name a son initialisation
		String os = System.getProperty("os.name");
		// SondeBT.start only runs its Windows path, and the real value is restored even if start
		// throws.
		System.setProperty("os.name", "Windows 10");
		try {
			SondeBT.start();
		} finally {
			System.setProperty("os.name", os);
		}
	}

	void attendLog(String texte) {
		// Polls up to 10 s for the text in the part of the log written since debut.
		Appli.attend(() -> Appli.log().substring(debut).contains(texte), 10000);
	}

	static String label(String id) throws Exception {
		return Appli.surFx(() -> ((Label) Main.mainLayout.getLeft().lookup("#" + id)).getText());
	}

	/**
	 * On Linux the button only shows a popup: the state stays 0 and BLEconnect is never mentioned.
	 */
	@Test
	void boutonBluetoothRefuseSurLinux() throws Exception {
		Appli.surFx(() -> {
			((Button) Main.mainLayout.getLeft().lookup("#btButton")).fire();
			return null;
		});
		attendLog("popup : Le Bluetooth n'est pas possible sur ce système");
		Thread.sleep(500);
		assertEquals(0, SondeBT.connectionSonde);
		assertFalse(Appli.log().substring(debut).contains("BLEconnect"));
	}

	@Test
	void tramesDuSubstitut() throws Exception {
		Path fichier = Paths.get(Computer.absolutePath, "config.json");
		// config.json is saved and restored, because the test makes SondeBT store the last
		// address.
		byte[] config = Files.exists(fichier) ? Files.readAllBytes(fichier) : null;
		Main.currentController = new TarageController();
		// The stored address for key 2 must reach BLEconnect, which logs it.
		Main.getConfig().lastAddrBLE.put(2, "22:22");
		try {
			lance("C;1;11:11;", "C;4;44:44;80;0;", "C;6;66:66;", "S;75;1234;300;", "<S;75;7777;300;0000>",
					"B;60;16384;0;0;0;0;0;16384;8192;0;", "P0;90;", "P1;1234;", "P2;567;", "R2;0000803F01000000;",
					"K;MC;40;0;", "K;EC;0;");
			attendLog("BLEconnect: adresses 22:22");
			// States 3 for the probe, Biomoov and BioPod, and 2 for Blueback and InnerUp; the wait
			// also needs the calibration flag and the balance value.
			Appli.attend(() -> SondeBT.connectionSonde == 3 && SondeBT.connectionBiomoov == 3 && SondeBT.connectionBioPod == 3
					&& SondeBT.connectionBlueback == 2 && SondeBT.connectionInnerUp == 2 && SondeBT.bluebackCalibre
					&& SondeBT.balanceY == 500, 10000);
			// The frame in angle brackets has a bad CRC, so it is logged and its values are never
			// used.
			attendLog("CRC incorrect, trame ignorée : S;75;7777;300;0000");
			assertEquals(1234, SondeBT.levelSonde1);
			assertEquals(300, SondeBT.levelSonde2);
			assertEquals(1, SondeBT.sondeBT);
			assertEquals(60, SondeBT.batteryBiomoov);
			assertEquals(1000, SondeBT.balanceX);
			assertEquals(45, SondeBT.biomoovGonio, 1e-9);
			assertEquals(12.34, SondeBT.biopodA, 1e-9);
			assertEquals(5.67, SondeBT.biopodB, 1e-9);
			double[] brut = new double[1];
			// The R2 frame fills channel B's raw buffer with one sample, 1.0.
			assertTrue(SondeBT.rawBiopodB.getTamponRaw(brut, 1));
			assertEquals(1, brut[0]);
			assertEquals(80, SondeBT.batteryBlueback);
			assertEquals(40, SondeBT.levelBlueback);
			assertEquals(50, SondeBT.innerupBatt);
			assertEquals("75 %", label("battSonde"));
			assertEquals("90 %", label("battBioPod"));
			assertTrue(label("statusBT").contains("Blueback : connecté"));
			SondeBT.setRefGonio();
			Appli.attend(() -> SondeBT.biomoovGonio == 0, 3000);

			// These frames lead to the two popups and the stop command h; afterwards the state is
			// 0, the battery is -1 and address 11:11 is saved for key 1.
			trames("Z;2;", "V;");
			attendLog("popup : Activer le Bluetooth de l'ordinateur");
			attendLog("popup : Blueback en charge");
			attendLog("BLEconnect: commande h");
			Appli.attend(() -> ProcessHandle.current().children().noneMatch(p -> p.info().commandLine().orElse("").contains("BLEconnect")), 5000);
			Appli.attend(() -> SondeBT.connectionSonde == 0, 3000);
			assertEquals(-1, SondeBT.batterySonde);
			assertEquals("11:11", Config.getConfigFromJson(null).lastAddrBLE.get(1));
		} finally {
			Main.getConfig().lastAddrBLE.clear();
			if (config == null) Files.deleteIfExists(fichier);
			else Files.write(fichier, config);
		}
	}

	@Test
	void sansDonneesLeLienSArrete() throws Exception {
		// A one-unit timeout lets the link drop soon after frames stop arriving.
		Main.getConfig().timeOutBT = 1;
		lance("S;75;1234;300;");
		Appli.attend(() -> SondeBT.connectionSonde == 3, 10000);
		trames();
		Appli.attend(() -> SondeBT.connectionSonde == 0, 6000);
		attendLog("deconnexion Sonde BT (aucune donnée reçue)");
		attendLog("BLEconnect: commande h");
	}

	@Test
	void enregistrementBrutEnvoyeParFtp(@TempDir Path ftp) throws Exception {
		Files.createDirectories(ftp.resolve("test_biopod"));
		// Local writable FTP server rooted in the temporary folder, with a test_biopod directory
		// for the upload.
		Process serveur = new ProcessBuilder("/usr/bin/python3", "-m", "pyftpdlib", "-i", "127.0.0.1", "-p", "21", "-w",
				"-u", "FTP_USER", "-P", "FTP_PASSWORD", "-d", ftp.toString()).redirectErrorStream(true)
				.redirectOutput(new File("target/ftp.log")).start();
		String hote = Main.getConfig().serveurFtp;
		try {
			Main.getConfig().serveurFtp = "127.0.0.1";
			// Polls until port 21 accepts connections.
			Appli.attend(() -> {
				try (Socket s = new Socket("127.0.0.1", 21)) {
					return true;
				} catch (Exception e) {
					return false;
				}
			}, 5000);
			lance("S;75;1234;300;", "R1;0000803F01000000;");
			Appli.attend(() -> SondeBT.connectionSonde == 3, 10000);
			// Programme 3 "Essai" gives the recording's header; starting the recording sends
			// command n.
			BioPodBrut.init(Utils.fromJSON(new JSONObject(Map.of("id", 3, "nom", "Essai")), new Programme()));
			String nom = BioPodBrut.filename;
			attendLog("BLEconnect: commande n");
			Thread.sleep(600);
			// Moved forward so that the lines checked next come only from close.
			debut = Appli.log().length();
			// Closing sends command o and uploads the file, named with the serial number, to
			// test_biopod.
			BioPodBrut.close();
			attendLog("BLEconnect: commande o");
			attendLog("fichier " + nom + " envoyé");
			assertTrue(nom.matches("biopod_" + Main.getConfig().numero_serie + "_[-_0-9]+\\.txt"));
			String envoye = Files.readString(ftp.resolve("test_biopod/" + nom));
			assertTrue(envoye.startsWith("Biostim " + Main.getConfig().numero_serie + " / Prog 3 : Essai"));
			assertTrue(envoye.contains("0000803F01000000"));
		} finally {
			Main.getConfig().serveurFtp = hote;
			serveur.destroy();
		}
	}

	static Object appelle(Object cible, String nom, Object arg) throws Exception {
		// Given a Class, the method is looked up there and invoked statically; the parameter type
		// must match the argument's exact runtime class, such as String or String[].
		Class<?> c = cible instanceof Class ? (Class<?>) cible : cible.getClass();
		Method m = c.getDeclaredMethod(nom, arg.getClass());
		m.setAccessible(true);
		return m.invoke(cible, arg);
	}

	@Test
	void crcDUneTrameConnue() throws Exception {
		// 0x29B1 is the standard check value of CRC-16/CCITT-FALSE for "123456789".
		assertEquals(0x29B1, appelle(SondeBT.class, "calculate_crc", "123456789"));
	}

	static void brut(SondeBT.RawDataBioPod raw, int compteur, float... valeurs) throws Exception {
		StringBuilder s = new StringBuilder();
		for (float v : valeurs) s.append(hex(Float.floatToIntBits(v)));
		// The frame is split as "R1" plus one hex field of sample values followed by the counter.
		appelle(raw, "decodeRawBioPod", new String[] {"R1", s + hex(compteur)});
	}

	static String hex(int v) {
		// Little-endian hex: 1.0f has bits 0x3F800000 and gives "0000803F", and counter 248 gives
		// "F8000000".
		return String.format("%02X%02X%02X%02X", v & 255, v >> 8 & 255, v >> 16 & 255, v >>> 24);
	}

	@Test
	void rawBioPodCoupuresEtPertes() throws Exception {
		float[] pertes = {-1, 0};
		Main.currentController = new Controller() {
			@Override
			public void updateAffPertes(float p, int n) {
				pertes[0] = p;
				pertes[1] = n;
			}
		};
		SondeBT.RawDataBioPod raw = new SondeBT.RawDataBioPod();
		double[] tab = new double[3];
		// Counters 248 and 249 bring three samples; a request for four fails, and no loss has been
		// reported yet (still -1).
		brut(raw, 248, 1, 2);
		brut(raw, 249, 3);
		assertFalse(raw.getTamponRaw(new double[4], 4));
		assertTrue(raw.getTamponRaw(tab, 3));
		assertArrayEquals(new double[] {1, 2, 3}, tab);
		assertEquals(-1, pertes[0]);
		brut(raw, 251, 4); // trame 250 perdue, nouvelle fenetre de 250 trames
		// Skipping 250 reports 248/250 and 3 through updateAffPertes; the first two samples were
		// already taken, so only one remains.
		assertEquals(248 / 250f, pertes[0]);
		assertEquals(3, pertes[1]);
		assertFalse(raw.getTamponRaw(tab, 2));
		assertTrue(raw.getTamponRaw(tab, 1));
		assertEquals(4, tab[0]);
	}

	static void biomoov(String trame) throws Exception {
		// The array keeps "B" as its first element, like a split received frame.
		appelle(SondeBT.class, "decodeTrameBiomoov", trame.split(";"));
	}

	@Test
	void vitesseEtAngleBiomoov() throws Exception {
		biomoov("B;60;0;0;0;0;0;0;16384;0;0");
		Thread.sleep(30);
		// a..b and c..d bracket the second and third calls; the speed bounds use the longest and
		// shortest possible gap between them.
		long a = System.currentTimeMillis();
		biomoov("B;60;0;0;0;0;0;0;16384;0;0"); // centre (1000, 0), vecteur (0, 0, 1)
		long b = System.currentTimeMillis();
		// The reference taken at vector (0, 0, 1) makes the later vector (1, 0, 1) read as 45
		// degrees.
		SondeBT.setRefGonio();
		Thread.sleep(50);
		long c = System.currentTimeMillis();
		biomoov("B;60;16384;0;0;0;0;0;16384;8192;0"); // centre (1000, 500), vecteur (1, 0, 1)
		long d = System.currentTimeMillis();
		double angle = SondeBT.biomoovGonio;
		// Sent under 10 ms later, this frame leaves the centre at 500 but resets the angle to 0.
		biomoov("B;60;0;0;0;0;0;0;16384;16384;0"); // moins de 10 ms apres : centre garde
		assertEquals(500, SondeBT.balanceY);
		assertTrue(SondeBT.balanceV >= 5000. / (d - a) && SondeBT.balanceV <= 5000. / (c - b), "v " + SondeBT.balanceV);
		assertEquals(45, angle, 1e-9);
		assertEquals(0, SondeBT.biomoovGonio, 1e-9);
	}
}
