package com.zalmetix.biostim.zdata;

import java.util.ArrayList;
import java.util.List;

/** Profil de biofeedback : une periode de points (temps en s, val de 0 a 1). */
public class Profil {
	public List<Double> temps = new ArrayList<>();
	public List<Double> val = new ArrayList<>();
	int type = 1;

	/** Duree d'une periode : le dernier temps. */
	public double getDuree() {
		return temps.isEmpty() ? 0 : temps.get(temps.size() - 1);
	}

	/** Valeur en pourcent a t, ramene dans la periode, interpolee entre les points. */
	public double getVal(double t) {
		double duree = getDuree();
		if (duree > 0 && t > duree) t %= duree;
		for (int i = 1; i < temps.size(); i++) {
			if (t <= temps.get(i)) {
				double t0 = temps.get(i - 1), dt = temps.get(i) - t0;
				return 100 * (dt <= 0 ? val.get(i) : val.get(i - 1) + (val.get(i) - val.get(i - 1)) * (t - t0) / dt);
			}
		}
		return val.isEmpty() ? 0 : 100 * val.get(val.size() - 1);
	}

	public int typeProfil() {
		return type;
	}
}
