package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;

import javafx.fxml.FXML;

public class configurationMainViewController extends Controller {
	/** Numero de la version en cours, que Main ecrit aussi dans le log. */
	public static final int numeroVersion = 20250195;

	@FXML
	private void openBiopodTest() {
		Main.changeCenterView("configuration/BiopodTestView.fxml", Main.menu.configButton);
	}

	/** Signale une version du programme plus recente que celle en cours. */
	public static void verifNewVersion() {
		int derniere = CloudManager.derniereVersionProgramme();
		Utils.debugInfo("derniere version du programme : %d (en cours %d)", derniere, numeroVersion);
		if (derniere > numeroVersion)
			Utils.popupAlert(TransientConfig.translate("nouvelle_version", derniere));
	}

	/**
	 * Fait la sauvegarde du jour dans getSauvegarde_auto() si aucune d'aujourd'hui n'y est, apres
	 * avoir verifie que le dossier est inscriptible.
	 */
	public static void verifOneTimeBackupAndAptitude() {
		String dir = Main.getConfig().getSauvegarde_auto();
		if (!Files.isWritable(Paths.get(dir))) {
			Utils.popupAlert(TransientConfig.translate("sauvegarde_impossible", dir));
			return;
		}
		String jour = Utils.fileDateFormat.format(new Date()).substring(0, 10);
		String[] duJour = new File(dir).list((d, name) -> name.startsWith("backup_auto_" + jour));
		if (duJour != null && duJour.length == 0) {
			Main.getConfig().createBackup(dir, true);
			Utils.debugInfo("sauvegarde du jour faite dans " + dir);
		}
	}
}
