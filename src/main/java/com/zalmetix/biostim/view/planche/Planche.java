/*
 * Holds the file names Computer.nomsFichiers finds in planches/; initPlanches clears the list
 * first, so calling it again replaces the names instead of adding them twice.
 */
package com.zalmetix.biostim.view.planche;

import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;

import java.util.ArrayList;

/** Planches anatomiques, une par fichier du dossier planches/. */
public class Planche {
	public static final ArrayList<String> planches = new ArrayList<>();

	public static void initPlanches() {
		planches.clear();
		planches.addAll(Computer.nomsFichiers("planches/"));
		Utils.debugInfo("%d planche(s)", planches.size());
	}
}
