/*
 * When setMain is called, shows the serial number, firmware version and stimulator id from the
 * configuration in a new window titled Visa SAV, with the FXML-injected root as its scene root.
 */
package com.zalmetix.biostim.view._sav;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.view.Controller;

import javafx.fxml.FXML;
import javafx.scene.Scene;
import javafx.scene.control.Label;
import javafx.scene.layout.Pane;
import javafx.stage.Stage;

/** Fenetre de visa SAV : numero de serie, version du firmware et id du stimulateur. */
public class VisaController extends Controller {
	@FXML
	private Pane root;
	@FXML
	private Label numeroSerie, version, idBiostim;

	@Override
	public void setMain() {
		numeroSerie.setText(Integer.toString(Main.getConfig().numero_serie));
		version.setText(Main.getConfig().version_biostim);
		idBiostim.setText(Integer.toString(Main.getConfig().idBiostim));
		Stage stage = new Stage();
		stage.setTitle("Visa SAV");
		stage.setScene(new Scene(root));
		stage.show();
	}
}
