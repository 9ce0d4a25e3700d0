package com.zalmetix.biostim;

import com.zalmetix.biostim.zdata.PageProgramme;
import com.zalmetix.biostim.zdata.Programme;

/**
 * Programme en cours d'execution : sa page courante, les niveaux de base des voies BFB et les
 * amplitudes de stimulation.
 */
public class ProgEnCours {
	public Programme currentProgram;
	public PageProgramme currentPageProgram;
	private final double[] base = new double[2];
	private double stimAmplitudeA;
	private double stimAmplitudeB;

	public ProgEnCours(Programme programme) {
		currentProgram = programme;
		currentPageProgram = programme.pages.get(0);
	}

	public double getBase(int voie) {
		return base[voie];
	}

	public double getStimAmplitudeA() {
		return stimAmplitudeA;
	}

	public void setStimAmplitudeA(double stimAmplitudeA) {
		this.stimAmplitudeA = Math.max(0, Math.min(100, stimAmplitudeA));
	}

	public double getStimAmplitudeB() {
		return stimAmplitudeB;
	}

	public void setStimAmplitudeB(double stimAmplitudeB) {
		this.stimAmplitudeB = Math.max(0, Math.min(100, stimAmplitudeB));
	}
}
