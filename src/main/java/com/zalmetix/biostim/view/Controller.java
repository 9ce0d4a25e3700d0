package com.zalmetix.biostim.view;

/**
 * Controleur de base des vues : chaque action ne fait rien tant qu'une vue ne la redefinit pas.
 */
public class Controller {
	public void setMain() {
	}

	public void exitAction() {
	}

	public void stopAction() {
	}

	public void pauseAction() {
	}

	public void aMoinsAction() {
	}

	public void aPlusAction() {
	}

	public void bMoinsAction() {
	}

	public void bPlusAction() {
	}

	public void updateAffichageStim() {
	}

	public void updateAffPertes(float pertesInst, int tramesParCoupure) {
	}
}
