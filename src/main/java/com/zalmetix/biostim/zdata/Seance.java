/*
 * A saved session read from JSON by field name; the getters expose its values, and
 * getCanvasTendance draws its tendance values as a line.
 */
package com.zalmetix.biostim.zdata;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;

/** Une seance enregistree : cles JSON = noms des champs ; ses courbes sont dans courbeSauvee. */
public class Seance {
	String date = "";
	String nom = "";
	Integer max = 100;
	Integer max2 = 100;
	int maxAff = 100;
	int maxAff2 = 100;
	int intTonus;
	int intTonus2;
	Integer pourcentage;
	Integer points;
	String courbeSauvee = "";
	Programme prog;
	List<Double> tendance = new ArrayList<>();
	/**
	 * Stays -1 unless a value is set.
	 */
	public int deficitContractionPourMille = -1;
	public double contractionMoyenne;
	public double reposMoyen;
	public double deficitContraction;
	public int nbContractionsCompletes;

	public String getDate() {
		return date;
	}

	public String getNom() {
		return nom;
	}

	public Integer getMax() {
		return max;
	}

	public Integer getMax2() {
		return max2;
	}

	public int getMaxAff() {
		return maxAff;
	}

	public int getMaxAff2() {
		return maxAff2;
	}

	public int getIntTonus() {
		return intTonus;
	}

	public int getIntTonus2() {
		return intTonus2;
	}

	public Integer getPourcentage() {
		return pourcentage;
	}

	public Integer getPoints() {
		return points;
	}

	public String getCourbeSauvee() {
		return courbeSauvee;
	}

	public Programme getProg() {
		return prog;
	}

	public boolean hasTendance() {
		// A line needs at least two points, so a single value does not count.
		return tendance.size() > 1;
	}

	@Override
	public String toString() {
		return date + " " + nom;
	}

	/** Les valeurs de tendance de la seance en une ligne, a l'echelle de leur maximum. */
	public Canvas getCanvasTendance(double w, double h) {
		Canvas canvas = new Canvas(w, h);
		GraphicsContext gc = canvas.getGraphicsContext2D();
		// With no values the maximum falls back to 1.
		double max = tendance.stream().mapToDouble(Double::doubleValue).max().orElse(1);
		double[] x = new double[tendance.size()];
		double[] y = new double[tendance.size()];
		for (int i = 0; i < x.length; i++) {
			// Points are spread evenly: 5 values with w = 100 give x = 0, 25, 50, 75, 100.
			x[i] = w * i / (x.length - 1);
			// The y axis points down, so the maximum sits at the top: h = 50 and a value of 3 out
			// of 6 give y = 25; when max is 0 or less every point lies on the bottom edge.
			y[i] = h - (max > 0 ? h * tendance.get(i) / max : 0);
		}
		gc.strokePolyline(x, y, x.length);
		return canvas;
	}
}
