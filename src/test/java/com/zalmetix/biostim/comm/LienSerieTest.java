/*
 * Starts the Python emulator on a numbered port and checks that the application's own port search
 * connects to it. It also checks the identity read from the device and that the link drops about
 * three seconds after the process ends. The emulator's output goes to target/biostim.log, whose "
 * recu " lines are the frames it received. The second test does the same for a Biopod emulation: a
 * silent port is opened but not shown as connected, and a sending one stays linked past the
 * watchdog.
 */
package com.zalmetix.biostim.comm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.Appli;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.TransientConfig;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import javafx.scene.Parent;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;

/** Le programme trouve le stimulateur (stubs/biostim.py) par sa recherche de ports. */
class LienSerieTest {
	/**
	 * Each standIn start truncates this file, so recus only covers the current process.
	 */
	static final Path log = Path.of("target/biostim.log");

	static Process standIn(String... options) throws Exception {
		List<String> cmd = new java.util.ArrayList<>(List.of("/usr/bin/python3", "stubs/biostim.py"));
		cmd.addAll(List.of(options));
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(log.toFile()).start();
	}

	static List<String> recus() throws Exception {
		// Removes the first 18 characters of each line, leaving the frame text.
		return Files.readAllLines(log).stream().filter(l -> l.contains(" recu ")).map(l -> l.substring(18)).collect(Collectors.toList());
	}

	/** Textes du menu, lus sur le fil FX apres les mises a jour deja postees. */
	static String menu() throws Exception {
		// Label texts are joined with no separator, so the contains checks below can match across
		// two labels.
		return Appli.surFx(() -> ((Parent) Main.mainLayout.getLeft()).lookupAll(".label").stream().map(l -> ((Label) l).getText()).collect(Collectors.joining()));
	}

	/** Arrete le stand-in : le lien tombe 3 s apres. */
	static void arrete(Process p, BooleanSupplier tombe) throws Exception {
		p.destroy();
		p.waitFor();
		// The drop must come more than 2.5 s after the process ends, showing that the timeout
		// caused it and not the closing of the process.
		long t0 = System.currentTimeMillis();
		Appli.attend(tombe, 6000);
		assertTrue(System.currentTimeMillis() - t0 > 2500);
	}

	@Test
	void stimulateurV1PuisV0() throws Exception {
		Appli.demarre();
		Config c = Main.getConfig();
		// Reset so that the wait only ends on the memory size this connection reports.
		c.mem_interne = 0;
		Process p = standIn("--port", "57", "--serie", "31415", "--memoire", "256");
		try {
			Appli.attend(() -> c.mem_interne == 256, 30000);
			assertEquals(List.of(1, "2.4.1", 31415, 4242, 2), List.of(c.versionProtocole, c.version_biostim, c.numero_serie, c.idBiostim, c.posCavaliers));
			Thread.sleep(300);
			assertTrue(menu().contains(TransientConfig.translate("biostim_connecte", "2.4.1", 31415)));
			// The handshake frames in order, with periodic &y frames filtered out.
			assertEquals(List.of("&l0;1", "&l1;1", "&i", "&e1", "&f1;1", "&f2;1"), recus().stream().filter(m -> !m.equals("&y")).collect(Collectors.toList()));
			long y = recus().size();
			Thread.sleep(2100);
			// About three more frames in 2.1 s; any count from 2 to 4 passes.
			assertEquals(3, recus().size() - y, 1);
		} finally {
			arrete(p, () -> !ComBiostim.isConnexionBioStim());
		}
		// Values that do not fit a v0 device, so the wait proves the new connection rewrote them.
		c.versionProtocole = 1;
		c.numero_serie = 0;
		p = standIn("--port", "57", "--v0", "--version", "1.9.8");
		try {
			Appli.attend(() -> ComBiostim.isConnexionBioStim() && c.versionProtocole == 0 && c.numero_serie == 99000000, 30000);
			Appli.attend(() -> "1.9.8".equals(c.version_biostim), 5000);
			Thread.sleep(300);
			assertTrue(menu().contains(TransientConfig.translate("biostim_connecte", "1.9.8", 99000000)));
		} finally {
			arrete(p, () -> !ComBiostim.isConnexionBioStim());
		}
	}

	@Test
	void biopodGardeTantQuIlEnvoie() throws Exception {
		Appli.demarre();
		// Set for the Biopod part and reset in the finally block.
		Main.getConfig().versionRecherche = true;
		// un port muet (premier envoi dans 600 s) est essaye sans etre dit connecte
		Process p = standIn("--biopod", "--port", "59", "--periode", "600000");
		try {
			// Port 59 of the emulator appears as /dev/ttyUSB59.
			Appli.attend(() -> ComBiopod.connexionBiopod == 2 && "/dev/ttyUSB59".equals(ComBiopod.portOuvert), 30000);
			Thread.sleep(1000);
			assertTrue(menu().contains("Biopod USB : " + TransientConfig.translate("bt_arrete")));
		} finally {
			p.destroy();
			p.waitFor();
		}
		p = standIn("--biopod", "--port", "58");
		try {
			BooleanSupplier lie = () -> ComBiopod.connexionBiopod == 2 && "/dev/ttyUSB58".equals(ComBiopod.portOuvert);
			Appli.attend(lie, 30000);
			// le lien tient sans coupure au-dela des 3 s du chien de garde
			for (int i = 0; i < 40; i++, Thread.sleep(100))
				assertTrue(lie.getAsBoolean(), "coupe apres " + i * 100 + " ms");
			assertTrue(menu().contains("Biopod USB : " + TransientConfig.translate("bt_connecte")));
		} finally {
			Main.getConfig().versionRecherche = false;
			// The link is gone once port 58 is no longer the open port.
			arrete(p, () -> !"/dev/ttyUSB58".equals(ComBiopod.portOuvert));
		}
	}
}
