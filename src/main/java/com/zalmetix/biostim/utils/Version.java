package com.zalmetix.biostim.utils;

public abstract class Version {
	/** Version SAV (service apres-vente) : lancee avec -Dsav=true. */
	public static boolean isSAV() {
		return Boolean.getBoolean("sav");
	}
}
