package com.zalmetix.biostim.graph;

import javafx.scene.image.ImageView;
import javafx.scene.image.PixelFormat;
import javafx.scene.image.PixelWriter;
import javafx.scene.image.WritableImage;
import javafx.scene.paint.Color;

/**
 * Carte de chaleur defilante : chaque spectre ajoute une colonne a droite, la couleur va du bleu
 * au rouge selon la valeur rapportee a la plus grande vue.
 */
public class HeatChart {
	private final WritableImage image;
	private final int w;
	private final int h;
	private double maxVu = 0;

	public HeatChart(ImageView imageView, int w, int h) {
		this.w = w;
		this.h = h;
		image = new WritableImage(w, h);
		imageView.setImage(image);
	}

	/** Ajoute r[min..max[ comme nouvelle colonne, les basses frequences en bas. */
	public void addLine(double[] r, int min, int max) {
		for (int i = min; i < max; i++)
			maxVu = Math.max(maxVu, r[i]);
		PixelWriter pw = image.getPixelWriter();
		// decalage d'une colonne vers la gauche
		int[] pixels = new int[(w - 1) * h];
		image.getPixelReader().getPixels(1, 0, w - 1, h, PixelFormat.getIntArgbInstance(), pixels, 0, w - 1);
		pw.setPixels(0, 0, w - 1, h, PixelFormat.getIntArgbInstance(), pixels, 0, w - 1);
		for (int y = 0; y < h; y++) {
			int i = min + (h - 1 - y) * (max - min) / h;
			double niveau = maxVu > 0 ? r[i] / maxVu : 0;
			pw.setColor(w - 1, y, Color.hsb(240 * (1 - niveau), 1, 1));
		}
	}

	public void resetCalibre() {
		maxVu = 0;
	}
}
