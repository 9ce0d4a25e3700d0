package com.zalmetix.biostim.view.main;

import com.zalmetix.biostim.view.Controller;

/** Liste des programmes accessibles selon les sondes connectees. */
public class listViewController extends Controller {
}
