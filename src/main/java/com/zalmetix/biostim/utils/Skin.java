package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;

import java.net.URL;

public abstract class Skin {
	/** /res/style/skin_&lt;skin&gt;.css quand le reglage skin en nomme un qui existe, sinon null. */
	public static URL getCss() {
		String skin = Main.getConfig().skin;
		return skin.isEmpty() ? null : Skin.class.getResource("/res/style/skin_" + skin + ".css");
	}
}
