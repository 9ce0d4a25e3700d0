package com.zalmetix.biostim.view.programme.bfb;

import javafx.scene.control.Label;

/** Animation de biofeedback. */
public class BiofeedbackAnimation {
	/**
	 * Place l'etiquette d'evenement a x, au-dessus de y, des que sa taille est connue.
	 */
	public static void postPositionneEvent(Label label, double x, double y) {
		label.layoutBoundsProperty().addListener((observable, oldValue, bounds) -> {
			label.setLayoutX(x - bounds.getWidth() / 2);
			label.setLayoutY(y - bounds.getHeight());
		});
	}
}
