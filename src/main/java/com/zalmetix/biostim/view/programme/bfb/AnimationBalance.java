package com.zalmetix.biostim.view.programme.bfb;

/** Animation de balance (Biomoov). */
public class AnimationBalance extends BiofeedbackAnimation {
}
