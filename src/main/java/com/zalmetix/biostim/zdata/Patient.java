/*
 * A patient loaded from a JSON file by Utils.fromJSON; getNameAndId is the key used for display,
 * sorting and matching the current patient across views.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Utils;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/** Un patient : un fichier JSON dans getRepPatients(), avec ses seances. */
public class Patient {
	int id;
	String nom = "";
	String prenom = "";
	List<Seance> seances = new ArrayList<>();

	public String getNameAndId() {
		return nom + " " + prenom + " (" + id + ")";
	}

	public List<Seance> getSeances() {
		return seances;
	}

	@Override
	public String toString() {
		return getNameAndId();
	}

	/** Les patients des fichiers *.json de getRepPatients(), par nom. */
	public static List<Patient> getPatients() {
		List<Patient> patients = new ArrayList<>();
		// listFiles gives null when the folder is missing or unreadable, which ends in an empty
		// list.
		File[] files = new File(Main.getConfig().getRepPatients()).listFiles((d, name) -> name.endsWith(".json"));
		if (files != null) {
			for (File file : files) {
				try {
					patients.add(Utils.fromJSON(new JSONObject(Files.readString(file.toPath())), new Patient()));
				} catch (Exception e) {
					// A bad file is logged and skipped; the other patients still load.
					Utils.debugInfo("patient %s illisible : %s", file, e);
				}
			}
		}
		// Plain string order: "A B (10)" comes before "A B (2)" because '1' sorts before '2'.
		patients.sort(Comparator.comparing(Patient::getNameAndId));
		return patients;
	}
}
