package com.zalmetix.biostim;

import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class MainTest {
	@Test
	void demarrageOuvreMenuEtAccueil() {
		Appli.demarre();
		Appli.attendLog("Liste des ports", 10000);
		Appli.attendLog("Boot time", 10000);
		assertTrue(Appli.log().contains("numero de version : 2025.1"));
		assertTrue(Main.mainLayout.getLeft() != null);
	}
}
