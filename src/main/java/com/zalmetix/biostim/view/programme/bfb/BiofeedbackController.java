package com.zalmetix.biostim.view.programme.bfb;

import com.zalmetix.biostim.view.Controller;

/** Page de biofeedback : elle affiche une animation. */
public class BiofeedbackController extends Controller {
	public BiofeedbackAnimation biofeedbackAnimation;
}
