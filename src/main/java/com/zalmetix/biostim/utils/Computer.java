package com.zalmetix.biostim.utils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

public abstract class Computer {
	/** Dossier des donnees du programme, termine par un separateur. */
	public static final String absolutePath = creeDossier(System.getProperty("user.home") + File.separator + "BioStim" + File.separator);

	private static String creeDossier(String path) {
		new File(path).mkdirs();
		return path;
	}

	/** Noms, tries, des fichiers du sous-dossier du dossier des donnees ; vide s'il n'existe pas. */
	public static List<String> nomsFichiers(String sousDossier) {
		String[] noms = new File(absolutePath + sousDossier).list();
		return noms == null ? List.of() : Arrays.stream(noms).sorted().collect(Collectors.toList());
	}

	public static boolean isMac() {
		return System.getProperty("os.name").toLowerCase().contains("mac");
	}

	private static boolean isLinux() {
		return System.getProperty("os.name").toLowerCase().contains("linux");
	}

	/** Modele du processeur : /proc/cpuinfo sous Linux, os.arch ailleurs. */
	public static String getProcName() {
		if (isLinux()) {
			try {
				for (String line : Files.readAllLines(Paths.get("/proc/cpuinfo")))
					if (line.startsWith("model name")) return line.substring(line.indexOf(':') + 1).trim();
			} catch (Exception e) {
				Utils.debugInfo("cpuinfo : " + e);
			}
		}
		return System.getProperty("os.arch");
	}

	/** Heure de demarrage de la machine : btime de /proc/stat sous Linux, "inconnu" ailleurs. */
	public static String getBootTime() {
		if (isLinux()) {
			try {
				for (String line : Files.readAllLines(Paths.get("/proc/stat")))
					if (line.startsWith("btime ")) return new Date(Long.parseLong(line.substring(6).trim()) * 1000).toString();
			} catch (Exception e) {
				Utils.debugInfo("stat : " + e);
			}
		}
		return "inconnu";
	}
}
