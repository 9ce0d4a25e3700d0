package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.view.Controller;

/** Page d'autotest : les drapeaux de securite du stimulateur y sont releves au lieu d'agir. */
public class Autotest extends Controller {
	public boolean secuA;
	public boolean secuB;
}
