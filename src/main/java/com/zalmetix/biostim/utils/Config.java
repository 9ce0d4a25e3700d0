/*
 * Holds the program settings as public fields with default values. getConfigFromJson fills them by
 * reflection through Utils.fromJSON, and save writes back every non-transient field under its own
 * name, but only setLastAddrBLE calls save. The folder getters create their folders, and
 * createBackup zips the settings file with the patients folder.
 */
package com.zalmetix.biostim.utils;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;

/**
 * Reglages du programme, lus d'un objet JSON dont les cles sont les noms des champs. Une cle absente
 * garde la valeur par defaut.
 */
public class Config {
	/**
	 * Transient, so neither save nor Utils.fromJSON touches it; getConfigFromJson sets it, and
	 * save and createBackup both use it as the settings file.
	 */
	private transient String path;

	public boolean outToFile = false;
	public boolean verifLancementsMultiples = false;
	public int versionProtocole = 1;
	public boolean isActivated = false;
	public int optionBluetooth = 0;
	public int activationKey = 0;
	public int btKey = 0;
	public int idBiostim = 0;
	public String distributeur = "";
	public String skin = "";
	public int tailleChar = 3;
	public int numero_serie = 0;
	public long ignoreSecu = 3000;
	public int posCavaliers = 0;
	public String version_biostim = "";
	public int mem_interne = 0;
	public boolean versionRecherche = false;
	/**
	 * Saved as a JSON object with string keys; on load, Utils.fromJSON turns them back into
	 * Integer keys from the field's generic type.
	 */
	public Map<Integer, String> lastAddrBLE = new HashMap<>();
	public int timeOutBT = 5;
	public double epaisseurVoie = 3;
	public String couleurVoie1 = "blue";
	public String couleurVoie2 = "red";
	public int typeScore = 1;
	public String sauvegarde_auto = Computer.absolutePath + "sauvegarde_auto";
	public String repPatients = Computer.absolutePath + "patients";
	public double vitesseDefilement = 10;
	public String serveurFtp = "ftp.cluster005.hosting.ovh.net";
	public String urlCloud = "";

	/**
	 * path null : absolutePath + "config.json". Un fichier absent donne les valeurs par defaut.
	 */
	public static Config getConfigFromJson(String path) {
		Config config = new Config();
		config.path = path != null ? path : Computer.absolutePath + "config.json";
		try {
			// A missing file is not an error, and every field keeps its default. A read or parse
			// failure is caught below with the same result, while one unreadable value leaves only
			// that field at its default.
			if (new File(config.path).exists())
				Utils.fromJSON(new JSONObject(Files.readString(Paths.get(config.path))), config);
			else
				Utils.debugInfo("pas de fichier de configuration %s : valeurs par defaut", config.path);
		} catch (Exception e) {
			Utils.debugInfo("lecture de la configuration %s impossible : %s", config.path, e);
		}
		return config;
	}

	private void save() {
		try {
			JSONObject obj = new JSONObject();
			// Reflection over the declared fields, so a new non-transient field is saved under its
			// name with no extra code; failures are logged, never thrown.
			for (Field field : Config.class.getDeclaredFields())
				if (!Modifier.isTransient(field.getModifiers()))
					obj.put(field.getName(), field.get(this));
			Files.writeString(Paths.get(path), obj.toString(2));
		} catch (Exception e) {
			Utils.debugInfo("sauvegarde de la configuration impossible : " + e);
		}
	}

	public String getSauvegarde_auto() {
		// Creates the folder and any missing parents on each call, so callers can write into it at
		// once.
		new File(sauvegarde_auto).mkdirs();
		return sauvegarde_auto;
	}

	public String getRepPatients() {
		new File(repPatients).mkdirs();
		return repPatients;
	}

	public double getVitesseDefilement() {
		return vitesseDefilement;
	}

	public int nbVoiesStim() {
		// Position 1 means one stimulation channel; any other value, including the default 0,
		// means two.
		return posCavaliers == 1 ? 1 : 2;
	}

	public void setCavaliers(int posCavaliers) {
		this.posCavaliers = posCavaliers;
	}

	public void setVersionProtocole(int versionProtocole) {
		this.versionProtocole = versionProtocole;
	}

	public void setIdBiostim(int idBiostim) {
		this.idBiostim = idBiostim;
	}

	public void setNumero_serie(int numero_serie) {
		this.numero_serie = numero_serie;
	}

	public void setVersion_biostim(String version_biostim) {
		this.version_biostim = version_biostim;
	}

	public void setMem_interne(int mem_interne) {
		this.mem_interne = mem_interne;
	}

	/** Enregistre l'adresse et sauve la configuration pour le prochain demarrage. */
	public void setLastAddrBLE(int type, String addr) {
		lastAddrBLE.put(type, addr);
		save();
	}

	/**
	 * Un zip date de config.json et du dossier des patients dans dir ; les sauvegardes auto sont
	 * elaguees par deleteOldFiles.
	 */
	public void createBackup(String dir, boolean auto) {
		String prefix = auto ? "backup_auto_" : "backup_";
		Path zip = Paths.get(dir, prefix + Utils.fileDateFormat.format(new Date()) + ".zip");
		try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip))) {
			// Entries are config.json and patients/ followed by each file's path relative to the
			// patients folder, with separators turned to '/'.
			ajouteAuZip(out, Paths.get(path), "config.json");
			Path patients = Paths.get(getRepPatients());
			try (Stream<Path> files = Files.walk(patients)) {
				for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator)
					ajouteAuZip(out, p, "patients/" + patients.relativize(p).toString().replace(File.separatorChar, '/'));
			}
		} catch (IOException e) {
			Utils.debugInfo("backup impossible : " + e);
		}
		// Runs even when writing the zip failed; it keeps the ten most recently modified files
		// starting with backup_auto_, and manual backups are never pruned here.
		if (auto) Utils.deleteOldFiles(dir, prefix);
	}

	private static void ajouteAuZip(ZipOutputStream out, Path file, String name) throws IOException {
		// Skips a file that is not there, such as a settings file never saved, without adding an
		// entry.
		if (!Files.exists(file)) return;
		out.putNextEntry(new ZipEntry(name));
		out.write(Files.readAllBytes(file));
		out.closeEntry();
	}
}
