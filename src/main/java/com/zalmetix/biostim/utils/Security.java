package com.zalmetix.biostim.utils;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.view.configuration.CloudManager;

/**
 * Cle materielle du dongle FTDI et activation. Sans pilote FTDI ici, la cle vaut 0 et le port est
 * inconnu : la recherche du stimulateur essaie alors tous les ports. L'activation est demandee au
 * cloud ; aucune cle n'est fabriquee ni calculee ici.
 */
public abstract class Security {
	public static int getHardKey() {
		return 0;
	}

	public static String getBiostimPort() {
		return null;
	}

	/** Au demarrage : demande au cloud l'activation de ce numero de serie. */
	public static void verifStart() {
		demandeActivation("verifStart");
	}

	/** Stimulateur v0 : demande l'activation avec la cle de la configuration, hors du fil serie. */
	public static void checkKeyV0() {
		new Thread(() -> demandeActivation("checkKeyV0")).start();
	}

	/** La reponse du cloud fixe isActivated ; sans reponse, l'activation est refusee. */
	public static void demandeActivation(String origine) {
		Config config = Main.getConfig();
		config.isActivated = CloudManager.demandeActivation(config.numero_serie, config.activationKey);
		Utils.debugInfo("%s : isActivated %b", origine, config.isActivated);
	}
}
