package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.comm.ComBiostim;

public abstract class Biostim {
	/** Niveaux traites des voies BFB A et B. */
	public static double voieBfbA;
	public static double voieBfbB;

	/** Codes des voies : indice = code ; les voies a partir de premiereVoieBT passent par SondeBT. */
	private static final String[] nomsVoies = {"A", "B", "Pression", "Pression 2", "Sonde BT", "BioPod A", "BioPod B", "Biomoov"};
	private static final int premiereVoieBT = 4;

	/**
	 * Ne rend jamais la main : les niveaux suivent les valeurs brutes de ComBiostim tant qu'un
	 * stimulateur est connecte, sinon un signal simule lent.
	 */
	public static void simulation() {
		while (true) {
			if (ComBiostim.isConnexionBioStim()) {
				voieBfbA = ComBiostim.voieBfbABrut;
				voieBfbB = ComBiostim.voieBfbBBrut;
			} else {
				double t = System.currentTimeMillis() / 1000.;
				voieBfbA = 50 + 40 * Math.sin(2 * Math.PI * t / 10);
				voieBfbB = 50 + 40 * Math.cos(2 * Math.PI * t / 10);
			}
			Utils.sleep(20);
		}
	}

	public static boolean isVoieBT(int code) {
		return code >= premiereVoieBT && code < nomsVoies.length;
	}

	public static String nomOfVoie(int code) {
		return code >= 0 && code < nomsVoies.length ? nomsVoies[code] : "?";
	}
}
