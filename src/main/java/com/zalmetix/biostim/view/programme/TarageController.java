package com.zalmetix.biostim.view.programme;

import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;

/** Page de tarage (calibration) des capteurs. */
public class TarageController extends Controller {
	/** Retour de calibration du Blueback : 0 = calibre, un autre code est signale. */
	public void retourCalibBlueback(int pb) {
		if (pb == 0) SondeBT.bluebackCalibre = true;
		else Utils.popupAlert(TransientConfig.translate("erreur_calib_blueback", pb));
	}
}
