package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/** Styles d'animation du biofeedback, un par fichier du dossier animations/. */
public class AnimationStyle {
	public static final ArrayList<String> animationList = new ArrayList<>();

	public static void initAnimationList() {
		File[] files = new File(Computer.absolutePath + "animations/").listFiles();
		synchronized (animationList) {
			animationList.clear();
			if (files != null)
				Arrays.stream(files).map(File::getName).sorted().forEach(animationList::add);
		}
		Utils.debugInfo("%d animation(s)", animationList.size());
	}
}
