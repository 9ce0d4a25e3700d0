package com.zalmetix.biostim;

import com.zalmetix.biostim.comm.ComBiostim;
import com.zalmetix.biostim.utils.Utils;

import javafx.application.Platform;

/**
 * Lanceur de test (Appli.lance(home, config, "-Derreurs=N", Quitte.class.getName())) : compte N
 * erreurs de COM, demarre le programme et le quitte.
 */
public class Quitte {
	public static void main(String[] args) {
		ComBiostim.nbComErrors = Integer.getInteger("erreurs");
		new Thread(() -> {
			while (Main.mainLayout == null || Main.mainLayout.getCenter() == null) Utils.sleep(100);
			Platform.exit();
		}).start();
		Main.main(new String[] { args[1] });
	}
}
