package com.zalmetix.biostim.utils;

import java.util.Locale;
import java.util.ResourceBundle;

public abstract class TransientConfig {
	public static ResourceBundle langue = ResourceBundle.getBundle("res.lang.langue", Locale.FRENCH);

	/** Langue choisie d'apres la locale du systeme ; le francais est la langue de base. */
	public static void choixLangue() {
		langue = ResourceBundle.getBundle("res.lang.langue", Locale.getDefault());
		Utils.debugInfo("langue : " + Locale.getDefault());
	}

	public static String translate(String key) {
		return langue.containsKey(key) ? langue.getString(key) : key;
	}

	public static String translate(String key, Object... args) {
		return String.format(translate(key), args);
	}
}
