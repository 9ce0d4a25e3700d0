/*
 * Builds a one-page landscape A4 PDF from snapshots of JavaFX nodes. createHistPDF takes the
 * snapshots on the FX thread. It then hands the images to a new thread, which writes the file with
 * PDFBox through ecrit and texte and reports the result in a popup. The progress indicator is then
 * hidden back on the FX thread.
 */
package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javafx.application.Platform;
import javafx.embed.swing.SwingFXUtils;
import javafx.geometry.Rectangle2D;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.layout.Pane;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;

public abstract class Pdf {

	/**
	 * Imprime l'historique : titre, entete (et legende si donnee), le graphe animRoot sans deltaDeb
	 * px a gauche ni deltaFin px a droite, et les maxima des echelles (max2 omis a 0), dans
	 * &lt;repPatients&gt;/pdf/&lt;titre&gt;_&lt;date&gt;.pdf. waiting est montre pendant l'ecriture.
	 */
	public static void createHistPDF(Pane animRoot, boolean isMoyenne, ProgressIndicator waiting, int deltaDeb, int deltaFin, String titre,
			Node legende, Node entete, int max1, int max2) {
		waiting.setVisible(true);
		// The snapshots are taken in a later FX pulse; the indicator is hidden while they are
		// taken and shown again during the writing.
		Platform.runLater(() -> {
			waiting.setVisible(false);
			List<BufferedImage> images = new ArrayList<>();
			images.add(capture(entete, null));
			if (legende != null) images.add(capture(legende, null));
			double largeur = Math.max(1, animRoot.getWidth() - deltaDeb - deltaFin);
			// The viewport cuts deltaDeb pixels from the left and deltaFin from the right, with
			// the width kept at least 1.
			images.add(capture(animRoot, new Rectangle2D(deltaDeb, 0, largeur, animRoot.getHeight())));
			waiting.setVisible(true);
			new Thread(() -> {
				String dir = Main.getConfig().getRepPatients() + "/pdf/";
				new File(dir).mkdirs();
				String path = dir + titre + "_" + Utils.fileDateFormat.format(new Date()) + ".pdf";
				try {
					ecrit(path, titre + (isMoyenne ? " (moyenne)" : ""), images, max1, max2);
					Utils.popupAlert(TransientConfig.translate("pdf_ecrit", path));
				} catch (Exception e) {
					e.printStackTrace();
					Utils.popupAlert(TransientConfig.translate("pdf_erreur", e.toString()));
				}
				Platform.runLater(() -> waiting.setVisible(false));
			}).start();
		});
	}

	private static BufferedImage capture(Node node, Rectangle2D viewport) {
		SnapshotParameters params = new SnapshotParameters();
		params.setViewport(viewport);
		return SwingFXUtils.fromFXImage(node.snapshot(params, null), null);
	}

	private static void ecrit(String path, String titre, List<BufferedImage> images, int max1, int max2) throws Exception {
		try (PDDocument doc = new PDDocument()) {
			// Swapping the A4 width and height gives landscape, 842 by 595 points, so with
			// 30-point margins the images get 782 points of width.
			PDRectangle format = new PDRectangle(PDRectangle.A4.getHeight(), PDRectangle.A4.getWidth());
			PDPage page = new PDPage(format);
			doc.addPage(page);
			float marge = 30;
			float largeur = format.getWidth() - 2 * marge;
			float y = format.getHeight() - marge;
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				y = texte(cs, titre, 16, marge, y - 16);
				for (BufferedImage image : images) {
					PDImageXObject xo = LosslessFactory.createFromImage(doc, image);
					// Each image is scaled to the full width, capped so that the margin plus 30
					// points stay free below for the maxima line, and w keeps the aspect ratio: a
					// 1600x400 image gives h=195.5 and w=782, and y drops by 200.5.
					float h = Math.min(image.getHeight() * largeur / image.getWidth(), y - marge - 30);
					float w = image.getWidth() * h / image.getHeight();
					y -= h + 5;
					cs.drawImage(xo, marge, y, w, h);
				}
				texte(cs, "Max 1 : " + max1 + (max2 != 0 ? "   Max 2 : " + max2 : ""), 10, marge, y - 15);
			}
			doc.save(path);
		}
	}

	private static float texte(PDPageContentStream cs, String texte, float taille, float x, float y) throws Exception {
		cs.beginText();
		cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), taille);
		cs.newLineAtOffset(x, y);
		cs.showText(texte);
		cs.endText();
		// Returns a baseline 5 points lower, which the caller uses as the top of the next element.
		return y - 5;
	}
}
