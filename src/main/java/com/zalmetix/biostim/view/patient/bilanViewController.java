package com.zalmetix.biostim.view.patient;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Seance;

import java.util.ArrayList;

import javafx.fxml.FXML;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;

/** Bilan : choix du patient, puis d'une a quatre de ses seances a revoir. */
public class bilanViewController extends Controller {
	@FXML
	private ComboBox<Patient> patients;
	@FXML
	private ListView<Seance> seances;

	@Override
	public void setMain() {
		seances.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
		patients.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, patient) -> {
			Main.setCurrentPatient(patient);
			Main.menu.changeVignette();
			seances.getItems().setAll(patient.getSeances());
		});
		patients.getItems().setAll(Patient.getPatients());
		// au retour de la revue, le patient en cours reste choisi
		if (Main.getCurrentPatient() != null)
			patients.getItems().stream().filter(p -> p.getNameAndId().equals(Main.getCurrentPatient().getNameAndId()))
					.findFirst().ifPresent(patients.getSelectionModel()::select);
	}

	@FXML
	private void revoir() {
		int nb = seances.getSelectionModel().getSelectedItems().size();
		if (nb < 1 || nb > 4) {
			Utils.popupAlert(TransientConfig.translate("choix_seances"));
			return;
		}
		RevoirController.listSeances = new ArrayList<>(seances.getSelectionModel().getSelectedItems());
		Main.changeCenterView("patient/RevoirView.fxml", Main.menu.patientButton);
		// la revue lit la taille de sa vue dans un runLater : la mise en page est faite avant
		Main.mainLayout.applyCss();
		Main.mainLayout.layout();
	}
}
