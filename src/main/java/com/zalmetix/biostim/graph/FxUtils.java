package com.zalmetix.biostim.graph;

import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.SnapshotParameters;
import javafx.scene.canvas.Canvas;
import javafx.scene.canvas.GraphicsContext;
import javafx.scene.control.Label;
import javafx.scene.image.Image;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.paint.Color;
import javafx.scene.text.Text;

public abstract class FxUtils {

	/** Visible et pris en compte dans la mise en page, ou ni l'un ni l'autre. */
	public static void setVisibility(Node node, boolean b) {
		node.setVisible(b);
		node.setManaged(b);
	}

	/** Une etiquette de temps toutes les 5 s, de x0 a duree, en bas de la hauteur donnee. */
	public static void addLabelTemps(Pane pane, double duree, double x0, double pxPerSecond, double height) {
		for (int t = 0; t <= duree; t += 5) {
			Label label = new Label(t + " s");
			label.setLayoutX(x0 + t * pxPerSecond + 2);
			label.setLayoutY(height - 20);
			pane.getChildren().add(label);
		}
	}

	/**
	 * Image de /res/img/ en fond de l'etiquette, a la largeur donnee ; avec b, l'etiquette prend la
	 * taille de l'image.
	 */
	public static void setBackGroundInJar(Label label, String image, double width, boolean b) {
		Image img = new Image(FxUtils.class.getResource("/res/img/" + image).toExternalForm(), width, 0, true, true);
		label.setBackground(new Background(new BackgroundImage(img, BackgroundRepeat.NO_REPEAT, BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER, BackgroundSize.DEFAULT)));
		label.setMinWidth(width);
		if (b) label.setMinHeight(img.getHeight());
	}

	/** Donne aux etiquettes de hbox la largeur du texte sample, fois factor, et le style donne. */
	public static void adjustHboxReglageStyle(HBox hbox, String sample, double factor, String style) {
		for (Node node : hbox.getChildren()) {
			if (node instanceof Label) {
				Label label = (Label) node;
				Text text = new Text(sample);
				text.setFont(label.getFont());
				double width = text.getLayoutBounds().getWidth() * factor;
				label.setMinWidth(width);
				label.setPrefWidth(width);
				if (style != null) label.setStyle(style);
			}
		}
	}

	/**
	 * Fond quadrille : lignes verticales tous les stepX a partir de x0 ; avec b, n lignes
	 * horizontales sur la hauteur.
	 */
	public static Background getBackGroundQuadrille(boolean b, int n, int height, double x0, double stepX) {
		Canvas tuile = new Canvas(Math.max(1, stepX), Math.max(1, height));
		GraphicsContext gc = tuile.getGraphicsContext2D();
		gc.setStroke(Color.LIGHTGRAY);
		gc.strokeLine(0.5, 0, 0.5, height);
		if (b)
			for (int i = 1; i <= n; i++)
				gc.strokeLine(0, height * i / (n + 1.), stepX, height * i / (n + 1.));
		SnapshotParameters params = new SnapshotParameters();
		params.setFill(Color.WHITE);
		Image image = tuile.snapshot(params, null);
		return new Background(new BackgroundImage(image, BackgroundRepeat.REPEAT, BackgroundRepeat.NO_REPEAT,
				new BackgroundPosition(Side.LEFT, x0, false, Side.TOP, 0, false), BackgroundSize.DEFAULT));
	}
}
