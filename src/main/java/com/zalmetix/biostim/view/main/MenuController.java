/*
 * Left-hand menu controller: the view loader is expected to call setMain once the FXML fields are
 * injected; it builds the toggle list, loads the logo and fills both status blocks. Navigation
 * handlers hand a view name and their own button to Main.changeCenterView. The status methods read
 * static connection and battery state from ComBiostim, SondeBT and ComBiopod, and post every label
 * change through Platform.runLater, so serial and Bluetooth threads can call them.
 */
package com.zalmetix.biostim.view.main;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.ComBiopod;
import com.zalmetix.biostim.comm.ComBiostim;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.TransientConfig;

import java.util.List;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ToggleButton;

/** Menu de gauche : navigation, etat du stimulateur et des sondes Bluetooth. */
public class MenuController {
	/**
	 * Read only in setMain, so changing it afterwards does not reload the logo.
	 */
	public static String logoName = "logo.png";

	@FXML
	private Label logo, statusBiostim, statusBT, battSonde, battBiomoov, battBioPod, vignette;
	@FXML
	public ToggleButton homeButton, patientButton, configButton;
	@FXML
	private Button btButton;
	/**
	 * Null until setMain runs; kept in the order home, patient, configuration, which the tests
	 * rely on when reading selection states.
	 */
	public List<ToggleButton> toggleButtons;

	public void setMain() {
		// List.of rejects nulls, so this fails if any button was not injected from the FXML.
		toggleButtons = List.of(homeButton, patientButton, configButton);
		FxUtils.setBackGroundInJar(logo, logoName, 150, true);
		changeHomeStatus();
		changeBTStatus();
	}

	@FXML
	public void goToHome() {
		// The button passed is the one Main shows as selected.
		Main.changeCenterView("main", "Home", homeButton);
	}

	@FXML
	private void goToPatient() {
		Main.changeCenterView("patient", "bilan", patientButton);
	}

	@FXML
	private void goToConfiguration() {
		Main.changeCenterView("configuration", "configurationMain", configButton);
	}

	/** Demarre ou arrete le lien Bluetooth (SondeBT). */
	@FXML
	private void clicBluetooth() {
		// Runs on its own thread so starting or stopping the link does not block the FX thread;
		// connectionSonde 0 means stopped, so a click then starts it.
		new Thread(SondeBT.connectionSonde == 0 ? SondeBT::start : SondeBT::stop).start();
	}

	public static void setFullScreen() {
		Main.primaryStage.setFullScreen(!Main.primaryStage.isFullScreen());
	}

	/** Patient en cours. */
	public void changeVignette() {
		vignette.setText(Main.getCurrentPatient() == null ? "" : Main.getCurrentPatient().getNameAndId());
	}

	/** Etat du stimulateur ; appelable depuis les fils serie. */
	public void changeHomeStatus() {
		// Labels may only be changed on the FX thread, and this method is called from other
		// threads.
		Platform.runLater(() -> {
			String etat;
			if (ComBiostim.isConnexionBioStim())
				etat = TransientConfig.translate("biostim_connecte", Main.getConfig().version_biostim, Main.getConfig().numero_serie);
			else
				etat = TransientConfig.translate("biostim_deconnecte");
			// Only states 1 and 2 add a second line; any other value leaves the text as is.
			if (ComBiostim.getEtatPoire() == 1)
				etat += "\n" + TransientConfig.translate("poire_debranchee");
			else if (ComBiostim.getEtatPoire() == 2)
				etat += "\n" + TransientConfig.translate("arret_urgence_alerte");
			statusBiostim.setText(etat);
		});
	}

	/** Etat des liens Bluetooth et du Biopod USB ; appelable depuis les fils serie. */
	public void changeBTStatus() {
		Platform.runLater(() -> {
			String etat = TransientConfig.translate("sonde_bt") + " : " + etatConnexion(SondeBT.connectionSonde)
					+ "\nBiomoov : " + etatConnexion(SondeBT.connectionBiomoov)
					+ "\nBioPod : " + etatConnexion(SondeBT.connectionBioPod)
					+ "\nBlueback : " + etatConnexion(SondeBT.connectionBlueback)
					+ "\nInnerUp : " + etatConnexion(SondeBT.connectionInnerUp)
					+ "\nBiopod USB : " + etatConnexion(ComBiopod.connexionBiopod);
			statusBT.setText(etat);
			// Same test as clicBluetooth, so the button text always names the action a click will
			// take.
			btButton.setText(TransientConfig.translate(SondeBT.connectionSonde == 0 ? "bt_demarrer" : "bt_arreter"));
			// The battery methods set labels directly, so callers outside this runLater must
			// already be on the FX thread.
			updateBattSonde();
			updateBattBiomoov();
			updateBattBioPod();
		});
	}

	private static String etatConnexion(int connexion) {
		// 0 is stopped, 1 is searching, and any other value, such as 2 or -1, shows as connected.
		return TransientConfig.translate(connexion == 0 ? "bt_arrete" : connexion == 1 ? "bt_recherche" : "bt_connecte");
	}

	private static String batterie(int batt) {
		// A negative level means unknown and shows nothing; 57 gives "57 %" and 0 gives "0 %".
		return batt < 0 ? "" : batt + " %";
	}

	public void updateBattSonde() {
		battSonde.setText(batterie(SondeBT.batterySonde));
	}

	public void updateBattBiomoov() {
		battBiomoov.setText(batterie(SondeBT.batteryBiomoov));
	}

	public void updateBattBioPod() {
		battBioPod.setText(batterie(SondeBT.batteryBioPod));
	}
}
