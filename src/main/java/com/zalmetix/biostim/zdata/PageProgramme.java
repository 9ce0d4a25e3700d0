package com.zalmetix.biostim.zdata;

/** Page d'un programme : frequences et nombre de voies de stimulation, profil si page BFB. */
public class PageProgramme {
	int freq = 50;
	int freq2 = 50;
	int nbVoie = 1;
	Profil profil;

	public int getFreq() {
		return freq;
	}

	public int getFreq2() {
		return freq2;
	}

	public int getNbVoie() {
		return nbVoie;
	}
}
