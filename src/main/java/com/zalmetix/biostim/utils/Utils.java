package com.zalmetix.biostim.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.text.Normalizer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class Utils {
	public static final SimpleDateFormat fileDateFormat = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss");
	private static final SimpleDateFormat logDateFormat = new SimpleDateFormat("HH:mm:ss.SSS");

	/**
	 * Ligne de log horodatee. Le format n'est applique que si des arguments sont donnes, un
	 * message contenant '%' sort donc tel quel.
	 */
	public static void debugInfo(String fmt, Object... args) {
		String msg = args.length == 0 ? fmt : String.format(fmt, args);
		synchronized (logDateFormat) {
			System.out.println(logDateFormat.format(new Date()) + " " + msg);
		}
	}

	/**
	 * Comme debugInfo, precede de la classe et de la ligne de l'appelant.
	 */
	public static void debugLine(String fmt, Object... args) {
		StackTraceElement appelant = Thread.currentThread().getStackTrace()[2];
		debugInfo("(" + appelant.getFileName() + ":" + appelant.getLineNumber() + ") " + (args.length == 0 ? fmt : String.format(fmt, args)));
	}

	/**
	 * Garde les 10 fichiers les plus recents de dir dont le nom commence par prefix.
	 */
	public static void deleteOldFiles(String dir, String prefix) {
		File[] files = new File(dir).listFiles((d, name) -> name.startsWith(prefix));
		if (files == null) return;
		Arrays.sort(files, Comparator.comparingLong(File::lastModified).reversed());
		for (int i = 10; i < files.length; i++) {
			if (!files[i].delete()) debugInfo("suppression impossible : " + files[i]);
		}
	}

	/**
	 * Alerte d'information non bloquante, affichee sur le thread FX.
	 */
	public static void popupAlert(String text) {
		debugInfo("popup : " + text);
		Platform.runLater(() -> {
			Alert alert = new Alert(AlertType.INFORMATION, text);
			alert.setHeaderText(null);
			alert.show();
		});
	}

	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static void copyToOut(InputStream in) {
		new Thread(() -> {
			try {
				in.transferTo(System.out);
			} catch (IOException e) {
				debugInfo("copyToOut : " + e);
			}
		}).start();
	}

	/**
	 * Pas des boutons +/- : 1 sous 100, 10 sous 1000, 100 au dela.
	 */
	public static int getIntDelta(int val) {
		return val < 100 ? 1 : val < 1000 ? 10 : 100;
	}

	/**
	 * Le fichier name de dir, sinon celui dont le nom est egal une fois les deux normalises
	 * (accents enregistres en NFC ou en NFD).
	 */
	public static File findFileWhateverEncoded(String dir, String name) {
		File file = new File(dir, name);
		if (file.exists()) return file;
		String nfc = Normalizer.normalize(name, Normalizer.Form.NFC);
		File[] files = new File(dir).listFiles((d, n) -> Normalizer.normalize(n, Normalizer.Form.NFC).equals(nfc));
		return files != null && files.length > 0 ? files[0] : file;
	}

	/**
	 * Remplit les champs de cible dont le nom est une cle de obj ; les autres gardent leur valeur.
	 */
	public static <T> T fromJSON(JSONObject obj, T cible) {
		for (Field field : cible.getClass().getDeclaredFields()) {
			if (!obj.has(field.getName()) || Modifier.isStatic(field.getModifiers()) || Modifier.isTransient(field.getModifiers()))
				continue;
			try {
				field.setAccessible(true);
				field.set(cible, valeurJSON(obj.get(field.getName()), field.getGenericType()));
			} catch (Exception e) {
				debugInfo("champ %s illisible : %s", field.getName(), e);
			}
		}
		return cible;
	}

	private static Object valeurJSON(Object val, Type type) throws Exception {
		if (val == JSONObject.NULL) return null;
		if (type instanceof ParameterizedType) {
			ParameterizedType pt = (ParameterizedType) type;
			Type[] args = pt.getActualTypeArguments();
			if (pt.getRawType() == Map.class) {
				Map<Object, Object> map = new HashMap<>();
				JSONObject o = (JSONObject) val;
				for (String key : o.keySet())
					map.put(args[0] == Integer.class ? Integer.valueOf(key) : key, valeurJSON(o.get(key), args[1]));
				return map;
			}
			List<Object> list = new ArrayList<>();
			for (Object o : (JSONArray) val) list.add(valeurJSON(o, args[0]));
			return list;
		}
		Class<?> c = (Class<?>) type;
		if (c == int.class || c == Integer.class) return ((Number) val).intValue();
		if (c == long.class || c == Long.class) return ((Number) val).longValue();
		if (c == double.class || c == Double.class) return ((Number) val).doubleValue();
		if (c == boolean.class || c == Boolean.class) return val;
		if (c == String.class) return val.toString();
		return fromJSON((JSONObject) val, c.getDeclaredConstructor().newInstance());
	}
}
