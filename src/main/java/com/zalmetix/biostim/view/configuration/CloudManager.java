package com.zalmetix.biostim.view.configuration;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.Utils;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import org.json.JSONObject;

/**
 * Echanges avec le cloud (Config.urlCloud) : dernieres versions, activation, jeux de donnees (jdd).
 * Sans urlCloud ou sans reponse, on le note dans le log et on continue.
 */
public abstract class CloudManager {

	/** Envoie le texte au cloud avec le numero de serie. */
	public static void sendJdd(String fmt, Object... args) {
		requete("jdd", new JSONObject().put("serie", Main.getConfig().numero_serie).put("texte", String.format(fmt, args)));
	}

	/**
	 * Envoie le numero de serie et la version du firmware du stimulateur, demande la derniere version
	 * du firmware (signalee si plus recente) et l'activation de ce numero de serie.
	 */
	public static void checkLatestVersionAndActivation() {
		JSONObject versions = requete("versions?serie=" + Main.getConfig().numero_serie + "&firmware="
				+ URLEncoder.encode(Main.getConfig().version_biostim, StandardCharsets.UTF_8), null);
		if (versions != null) {
			String firmware = versions.optString("firmware");
			if (firmware.compareTo(Main.getConfig().version_biostim) > 0)
				Utils.debugInfo("nouveau firmware disponible : %s (stimulateur en %s)", firmware, Main.getConfig().version_biostim);
		}
		Security.demandeActivation("checkLatestVersionAndActivation");
	}

	/** Numero de la derniere version du programme connue du cloud, 0 si inconnue. */
	static int derniereVersionProgramme() {
		JSONObject versions = requete("versions", null);
		return versions == null ? 0 : versions.optInt("programme");
	}

	/** Reponse du cloud a la demande d'activation ; false sans reponse. */
	public static boolean demandeActivation(int numeroSerie, int cle) {
		JSONObject reponse = requete("activation", new JSONObject().put("serie", numeroSerie).put("cle", cle));
		return reponse != null && reponse.optBoolean("active");
	}

	/** GET sans corps, POST JSON sinon ; null si pas de cloud ou pas de reponse. */
	private static JSONObject requete(String chemin, JSONObject corps) {
		String url = Main.getConfig().urlCloud;
		if (url.isEmpty()) {
			Utils.debugInfo("pas de cloud (urlCloud vide) : %s non demande", chemin);
			return null;
		}
		try {
			HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create(url + "/" + chemin)).timeout(Duration.ofSeconds(5));
			if (corps != null)
				builder.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(corps.toString()));
			HttpResponse<String> reponse = HttpClient.newHttpClient().send(builder.build(), HttpResponse.BodyHandlers.ofString());
			if (reponse.statusCode() != 200) throw new Exception("HTTP " + reponse.statusCode());
			return new JSONObject(reponse.body());
		} catch (Exception e) {
			Utils.debugInfo("cloud injoignable (%s) : %s", chemin, e);
			return null;
		}
	}
}
