package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.view.Controller;

/** Page de reglage de la balance Biomoov. */
public class BalanceConfig extends Controller {
}
