package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.view.Controller;

/** Liste des programmes d'une categorie. */
public class ProgListController extends Controller {
}
