package com.zalmetix.biostim.view.planche;

import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Planches anatomiques, une par fichier du dossier planches/. */
public class Planche {
	public static final ArrayList<String> planches = new ArrayList<>();

	public static void initPlanches() {
		File[] files = new File(Computer.absolutePath + "planches/").listFiles();
		planches.clear();
		if (files != null)
			Arrays.stream(files).map(File::getName).sorted().forEach(planches::add);
		Utils.debugInfo("%d planche(s)", planches.size());
	}
}
