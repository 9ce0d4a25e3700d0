package com.zalmetix.biostim.view.programme.bfb;

/** Animation APA (Biomoov). */
public class AnimationAPA extends BiofeedbackAnimation {
}
