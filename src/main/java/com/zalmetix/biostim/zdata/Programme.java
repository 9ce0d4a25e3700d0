package com.zalmetix.biostim.zdata;

import java.util.ArrayList;
import java.util.List;

/** Programme de stimulation ou de biofeedback : ses voies BFB et ses pages. */
public class Programme {
	int id;
	String nom = "";
	int voieBFB1;
	int voieBFB2;
	public List<PageProgramme> pages = new ArrayList<>();

	public int getId() {
		return id;
	}

	public String getNom() {
		return nom;
	}

	public int getVoieBFB1() {
		return voieBFB1;
	}

	public int getVoieBFB2() {
		return voieBFB2;
	}

	/** Nombre de pages de biofeedback (celles qui ont un profil). */
	public int countBFBPages() {
		return (int) pages.stream().filter(p -> p.profil != null).count();
	}

	public Profil getFirstProfil() {
		return pages.stream().filter(p -> p.profil != null).map(p -> p.profil).findFirst().orElse(null);
	}
}
