/*
 * Starts the Python cloud stub on a free port, writing its data and logs to the temp folder, then
 * starts the application once in this JVM. Tests point Config.urlCloud at the stub and check both
 * the application log and the files the stub writes. After each test urlCloud is emptied again, so
 * no later test reaches the cloud by accident.
 */
package com.zalmetix.biostim;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.view.configuration.CloudManager;
import com.zalmetix.biostim.view.configuration.configurationMainViewController;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CloudTest {
	@TempDir
	static Path dir;
	static Process cloud;
	static String url;

	@BeforeAll
	static void nuage() throws Exception {
		// v.json must exist before the stub starts: it reports program 20250196 and firmware
		// 01.00.
		versions(20250196);
		cloud = new ProcessBuilder("/usr/bin/python3", "stubs/cloud.py", "--port", "0", "--data", dir + "/v.json", "--jdd",
				dir + "/jdd.txt").redirectErrorStream(true).redirectOutput(dir.resolve("cloud.txt").toFile()).start();
		Appli.attend(() -> lis("cloud.txt").contains("\n"), 5000);
		url = "http://127.0.0.1:" + lis("cloud.txt").split("\\s")[1];
		Appli.demarre();
		// Startup has run its own version check, so its log lines are in place for the tests.
		Appli.attendLog("derniere version du programme", 10000);
	}

	@AfterEach
	void sansCloud() {
		Main.getConfig().urlCloud = "";
	}

	@AfterAll
	static void fin() {
		cloud.destroy();
	}

	static void versions(int programme) throws Exception {
		Files.writeString(dir.resolve("v.json"), "{\"programme\":" + programme + ",\"firmware\":\"01.00\"}");
	}

	static String lis(String nom) {
		try {
			// A missing file reads as "", so polling loops keep waiting instead of failing.
			return Files.readString(dir.resolve(nom));
		} catch (Exception e) {
			return "";
		}
	}

	@Test
	void demarrage() throws Exception {
		assertTrue(Appli.log().contains("pas de cloud (urlCloud vide) : activation"));
		assertTrue(Appli.log().contains("verifStart : isActivated false"));
		Files.createDirectories(dir.resolve("j1"));
		// A second JVM whose config points at the stub; 20250196 is newer than the running
		// program, so it must show the update popup.
		Process p = Appli.lance(dir.resolve("j1"), "{\"urlCloud\":\"" + url + "\"}");
		try {
			Appli.attend(() -> lis("j1/sortie.txt").contains("verifStart : isActivated false")
					&& lis("j1/sortie.txt").contains("popup : Une nouvelle version du programme est disponible (20250196)"), 30000);
		} finally {
			p.destroy();
			p.waitFor();
		}
		// The stub now reports the running program's own version, so no popup is expected.
		versions(20250195);
		Main.getConfig().urlCloud = url;
		int n = Appli.log().length();
		configurationMainViewController.verifNewVersion();
		assertTrue(Appli.log().substring(n).contains("derniere version du programme : 20250195"));
		assertFalse(Appli.log().substring(n).contains("popup"));
		// The port is free but its socket closes at the end of the block, so nothing listens there
		// and activation reports the cloud as unreachable.
		try (ServerSocket s = new ServerSocket(0)) {
			Main.getConfig().urlCloud = "http://127.0.0.1:" + s.getLocalPort();
		}
		Security.verifStart();
		assertTrue(Appli.log().contains("cloud injoignable (activation)"));
	}

	@Test
	void reponseI() {
		Config c = Main.getConfig();
		c.urlCloud = url;
		// These values must reach the stub in the query string and in the key-check body.
		c.numero_serie = 4242;
		c.version_biostim = "00.90";
		c.activationKey = 123456;
		CloudManager.checkLatestVersionAndActivation();
		assertTrue(lis("cloud.txt").contains("GET /versions?serie=4242&firmware=00.90"));
		assertTrue(Appli.log().contains("nouveau firmware disponible : 01.00"));
		assertTrue(Appli.log().contains("checkLatestVersionAndActivation : isActivated false"));
		Security.checkKeyV0();
		Appli.attendLog("checkKeyV0 : isActivated false", 5000);
		assertTrue(lis("cloud.txt").contains("{'serie': 4242, 'cle': 123456}"));
	}

	@Test
	void quitteApresErreursDeCom() throws Exception {
		Process[] p = new Process[2];
		for (int i = 0; i < 2; i++) {
			Path home = Files.createDirectories(dir.resolve("q" + i));
			// Two JVMs with serials 5005 and 5006 and 5 and 6 COM errors, each closed as soon as
			// its window opens; jdd.txt ends up with only the 5006 line.
			p[i] = Appli.lance(home, "{\"urlCloud\":\"" + url + "\",\"numero_serie\":" + (5005 + i) + "}",
					"-Derreurs=" + (5 + i), "-DfermeApres=0");
		}
		assertTrue(p[0].waitFor(60, TimeUnit.SECONDS) && p[1].waitFor(60, TimeUnit.SECONDS));
		assertEquals("5006 6 erreurs de COM\n", lis("jdd.txt"));
	}

	@Test
	void sauvegardeDuJour() throws Exception {
		Config c = Main.getConfig();
		String avant = c.sauvegarde_auto;
		Path s = Files.createDirectories(dir.resolve("sauv"));
		// An old backup already present; after both calls the folder holds 2 files, so only one
		// new backup is made.
		Files.writeString(s.resolve("backup_auto_2001-01-01_10-00-00.zip"), "");
		try {
			c.sauvegarde_auto = s.toString();
			configurationMainViewController.verifOneTimeBackupAndAptitude();
			// Backup names are stamped to the second, so a second backup would get its own name
			// and raise the count.
			Thread.sleep(1100);
			configurationMainViewController.verifOneTimeBackupAndAptitude();
			assertEquals(2, s.toFile().list().length);
			// "f" is a plain file, so the folder f/s cannot be created and a popup is expected.
			Files.writeString(dir.resolve("f"), "");
			c.sauvegarde_auto = dir + "/f/s";
			configurationMainViewController.verifOneTimeBackupAndAptitude();
			assertTrue(Appli.log().contains("popup : Le dossier de sauvegarde " + dir + "/f/s n'est pas inscriptible"));
		} finally {
			c.sauvegarde_auto = avant;
		}
	}
}
