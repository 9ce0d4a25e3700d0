/*
 * Holds the file names Computer.nomsFichiers finds in animations/, replaced on each call to
 * initAnimationList.
 */
package com.zalmetix.biostim.zdata;

import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Utils;

import java.util.ArrayList;

/** Styles d'animation du biofeedback, un par fichier du dossier animations/. */
public class AnimationStyle {
	public static final ArrayList<String> animationList = new ArrayList<>();

	public static void initAnimationList() {
		// Only readers that also lock on animationList are kept from seeing the list half
		// refilled.
		synchronized (animationList) {
			animationList.clear();
			animationList.addAll(Computer.nomsFichiers("animations/"));
		}
		Utils.debugInfo("%d animation(s)", animationList.size());
	}
}
