/*
 * Most tests share the single in-process application started by Appli.demarre and reach FX state
 * through Appli.surFx; tests that take a @TempDir home start a separate JVM with Appli.lance and
 * read its sortie.txt. Tests that change the shared Config put the values back afterwards, so
 * later tests still see the defaults.
 */
package com.zalmetix.biostim;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.configuration.configurationMainViewController;
import com.zalmetix.biostim.view.main.MenuController;
import com.zalmetix.biostim.view.patient.bilanViewController;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MainTest {

	@Test
	void demarrageOuvreMenuEtAccueilEnPleinEcran() throws Exception {
		Appli.demarre();
		// Both lines are logged late in startup; waiting for them makes the version and processor
		// lines present.
		Appli.attendLog("Liste des ports", 10000);
		Appli.attendLog("Boot time", 10000);
		assertTrue(Appli.log().contains("numero de version : 2025.1 / 20250195"));
		assertTrue(Appli.log().contains("Proc : "));
		// Stage state is read on the FX thread.
		assertTrue(Appli.surFx(Main.primaryStage::isFullScreen));
		assertTrue(Main.mainLayout.getLeft().getStyleClass().contains("menu"));
		// aucun fichier de configuration : valeurs par defaut sous le dossier des donnees
		assertEquals(Computer.absolutePath + "sauvegarde_auto", Main.getConfig().getSauvegarde_auto());
	}

	@Test
	void navigationChargeLaVueEtNeSelectionneQueSonBouton() throws Exception {
		Appli.demarre();
		MenuController menu = Main.menu;
		// fire() runs on the FX thread like a real click; afterwards only the clicked button may
		// be selected, in the order home, patient, configuration.
		Appli.surFx(() -> { menu.patientButton.fire(); return null; });
		assertTrue(Main.currentController instanceof bilanViewController);
		assertEquals(List.of(false, true, false), menu.toggleButtons.stream().map(b -> b.isSelected()).collect(Collectors.toList()));
		Appli.surFx(() -> { menu.configButton.fire(); return null; });
		assertTrue(Main.currentController instanceof configurationMainViewController);
		assertEquals(List.of(false, false, true), menu.toggleButtons.stream().map(b -> b.isSelected()).collect(Collectors.toList()));

		// une vue qui ne se charge pas : popup, l'ancienne vue reste
		Controller avant = Main.currentController;
		Node centre = Main.mainLayout.getCenter();
		// "Absente" names no view, so loading fails: a popup appears, and neither the controller
		// nor the centre node changes.
		Appli.surFx(() -> { Main.changeCenterView("main", "Absente", menu.homeButton); return null; });
		Appli.attendLog("popup : Erreur lors de l affichage des pages", 5000);
		assertSame(avant, Main.currentController);
		assertSame(centre, Main.mainLayout.getCenter());

		Appli.surFx(() -> { menu.homeButton.fire(); return null; });
		// The home view has no controller of its own and uses the base Controller class.
		assertEquals(Controller.class, Main.currentController.getClass());
		assertTrue(menu.homeButton.isSelected() && !menu.configButton.isSelected());
	}

	@Test
	void stylesSkinEtDistributeurParDessusLaBase() throws Exception {
		Appli.demarre();
		Config config = Main.getConfig();
		config.skin = "essai";
		config.distributeur = "essai";
		config.tailleChar = 1;
		List<String> feuilles = Appli.surFx(() -> {
			Main.setCSS();
			Main.addDynamicCSS(".a {}");
			Main.addDynamicCSS(".b {}");
			// Copied on the FX thread before the settings are reset below.
			return List.copyOf(Main.mainLayout.getStylesheets());
		});
		String style = Main.mainLayout.getStyle();
		// Restored to the defaults, tailleChar 3 being the default shown in
		// configurationLueDuFichierEtAdresseBLEGardee.
		config.skin = config.distributeur = "";
		config.tailleChar = 3;
		Appli.surFx(() -> { Main.setCSS(); return null; });

		// Base, skin, distributor and one dynamic sheet: the second addDynamicCSS replaces the
		// first, so the file holds only ".b {}".
		assertEquals(4, feuilles.size());
		assertTrue(feuilles.get(0).endsWith("style_home.css") && feuilles.get(1).endsWith("skin_essai.css") && feuilles.get(2).endsWith("style_distri_essai.css"));
		assertEquals(".b {}", Files.readString(new File(new java.net.URI(feuilles.get(3))).toPath()));
		// tailleChar 1 scales the default font size by 0.7 and truncates it: size 13 gives 9.
		assertEquals("-fx-font-size: " + (int) (Font.getDefault().getSize() * 0.7), style);
	}

	@Test
	void visaSavAfficheLeStimulateurDeLaConfiguration() throws Exception {
		Appli.demarre();
		Main.getConfig().setNumero_serie(4321);
		Main.getConfig().setVersion_biostim("V2.7");
		Main.getConfig().setIdBiostim(77);
		// Cleared in finally so that later tests do not see the property.
		System.setProperty("sav", "true");
		try {
			Appli.surFx(() -> { Main.main.openVISA(); return null; });
		} finally {
			System.clearProperty("sav");
		}
		Stage visa = Appli.surFx(() -> (Stage) Window.getWindows().stream()
				.filter(w -> w instanceof Stage && "Visa SAV".equals(((Stage) w).getTitle())).findFirst().orElseThrow());
		// Assumes every child of the root is a Label; the texts are joined so they can be
		// searched.
		String textes = Appli.surFx(() -> visa.getScene().getRoot().getChildrenUnmodifiable().stream()
				.map(n -> ((Label) n).getText()).collect(Collectors.joining(" ")));
		Appli.surFx(() -> { visa.close(); return null; });
		assertTrue(textes.contains("4321") && textes.contains("V2.7") && textes.contains("77"), textes);
	}

	@Test
	void sortieDansLeFichierDebugEtAnciensFichiersSupprimes(@TempDir Path home) throws Exception {
		Path sauvegardes = Files.createDirectories(home.resolve("BioStim/sauvegarde_auto"));
		for (int i = 0; i < 12; i++)
			Files.createFile(sauvegardes.resolve("debug_ancien" + i + ".txt")).toFile().setLastModified(System.currentTimeMillis() - 100000L * (12 - i));
		// outToFile sends the output to a debug file; the window closes 500 ms after it opens.
		Process p = Appli.lance(home, "{\"outToFile\": true}", "-DfermeApres=500");
		assertTrue(p.waitFor(60, SECONDS));
		List<Path> debug = Files.list(sauvegardes).filter(f -> f.getFileName().toString().startsWith("debug")).collect(Collectors.toList());
		// 11 means the ten newest old files plus the new one; the two oldest are deleted.
		assertEquals(11, debug.size());
		assertFalse(Files.exists(sauvegardes.resolve("debug_ancien0.txt")) || Files.exists(sauvegardes.resolve("debug_ancien1.txt")));
		Path nouveau = debug.stream().filter(f -> !f.getFileName().toString().startsWith("debug_ancien")).findFirst().orElseThrow();
		assertTrue(Files.readString(nouveau).contains("numero de version"));
		// Output went to the debug file, not to the process output.
		assertFalse(Appli.sortie(home).contains("numero de version"));
	}

	@Test
	void quitterSauvegardeEtSortAvecLeCode0(@TempDir Path home) throws Exception {
		Files.createDirectories(home.resolve("BioStim/patients"));
		// A patient file that the exit backup must include.
		Files.writeString(home.resolve("BioStim/patients/1.json"), "{\"id\": 1}");
		Process p = Appli.lance(home, "{}", "-DfermeApres=500");
		assertTrue(p.waitFor(60, SECONDS));
		assertEquals(0, p.exitValue());
		String sortie = Appli.sortie(home);
		// The exit backup finishes before the program exits.
		assertTrue(sortie.indexOf("On quitte le programme") < sortie.indexOf("Backup OK") && sortie.indexOf("Backup OK") < sortie.indexOf("Exit"), sortie);
		File[] zips = home.resolve("BioStim/sauvegarde_auto").toFile().listFiles((d, n) -> n.endsWith(".zip"));
		assertTrue(zips.length > 0);
		// Only the last zip in the listing is checked: it must contain the config and the patient
		// file.
		try (ZipFile zip = new ZipFile(zips[zips.length - 1])) {
			assertTrue(zip.getEntry("config.json") != null && zip.getEntry("patients/1.json") != null);
		}
	}

	@Test
	void secondLancementSortEtRendLeFocusAuPremier(@TempDir Path home) throws Exception {
		// Each JVM gets its own home, so only the multiple-launch check can stop the second one.
		String config = "{\"verifLancementsMultiples\": true}";
		Path premier = Files.createDirectories(home.resolve("premier"));
		Path second = Files.createDirectories(home.resolve("second"));
		Process p1 = Appli.lance(premier, config);
		try {
			Appli.attend(() -> sortie(premier).contains("Liste des ports"), 30000);
			Process p2 = Appli.lance(second, config);
			assertTrue(p2.waitFor(30, SECONDS));
			assertEquals(0, p2.exitValue());
			// The second launch exits with code 0 and a message, and the first one logs that it
			// takes the focus back.
			assertTrue(Appli.sortie(second).contains("deja un biostim ouvert"));
			Appli.attend(() -> sortie(premier).contains("reprise du focus"), 10000);
		} finally {
			p1.destroy();
		}
	}

	@Test
	void configurationLueDuFichierEtAdresseBLEGardee(@TempDir Path dir) throws Exception {
		Path fichier = dir.resolve("config.json");
		// A missing file gives defaults, such as tailleChar 3.
		assertEquals(3, Config.getConfigFromJson(fichier.toString()).tailleChar);
		Files.writeString(fichier, "{\"tailleChar\": 1, \"distributeur\": \"essai\", \"lastAddrBLE\": {\"3\": \"AA:BB\"}}");
		Config config = Config.getConfigFromJson(fichier.toString());
		assertEquals(1, config.tailleChar);
		assertEquals("essai", config.distributeur);
		// The lastAddrBLE keys are read from JSON strings into integer keys.
		assertEquals("AA:BB", config.lastAddrBLE.get(3));
		// Absent from the file, versionProtocole keeps its default of 1.
		assertEquals(1, config.versionProtocole);
		config.setLastAddrBLE(5, "CC:DD");
		// setLastAddrBLE writes back to the same file, as the fresh read shows.
		assertEquals("CC:DD", Config.getConfigFromJson(fichier.toString()).lastAddrBLE.get(5));
	}

	@Test
	void fichierTrouveQuelQueSoitLEncodageDesAccents(@TempDir Path dir) throws Exception {
		// On disk the name uses e plus a combining accent; the lookup below asks for the
		// precomposed é.
		Files.createFile(dir.resolve("se\u0301ance.json"));
		assertTrue(Utils.findFileWhateverEncoded(dir.toString(), "s\u00e9ance.json").exists());
		// With no match, the requested name is still returned.
		assertEquals("autre.json", Utils.findFileWhateverEncoded(dir.toString(), "autre.json").getName());
	}

	/**
	 * Gives "" on any error so it can be used inside the BooleanSupplier lambdas, which cannot
	 * throw checked exceptions.
	 */
	private static String sortie(Path home) {
		try {
			return Appli.sortie(home);
		} catch (Exception e) {
			return "";
		}
	}
}
