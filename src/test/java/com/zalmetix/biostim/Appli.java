package com.zalmetix.biostim;

import static org.junit.jupiter.api.Assertions.fail;

import com.zalmetix.biostim.comm.ComBiostim;
import com.zalmetix.biostim.utils.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.function.BooleanSupplier;

import javafx.application.Application;
import javafx.application.Platform;

/**
 * Outils des tests : le programme demarre une fois par JVM de test (user.home = target/test-home,
 * fixe par le pom), sa sortie est gardee dans log ; lance() le demarre dans une autre JVM.
 */
public final class Appli {
	private static final ByteArrayOutputStream log = new ByteArrayOutputStream();

	/**
	 * Lanceur d'une JVM separee (Main ne peut etre la classe principale hors module) ; avec
	 * -DfermeApres=ms, la fenetre est fermee comme par l'utilisateur ms apres son ouverture ; avec
	 * -Derreurs=n, le programme compte n erreurs de COM.
	 */
	public static void main(String[] args) {
		ComBiostim.nbComErrors = Integer.getInteger("erreurs", 0);
		Long fermeApres = Long.getLong("fermeApres");
		if (fermeApres != null)
			new Thread(() -> {
				attend(() -> Main.mainLayout != null && Main.mainLayout.getCenter() != null, 20000);
				Utils.sleep(fermeApres);
				Platform.runLater(() -> Main.primaryStage.close());
			}).start();
		Main.main(args);
	}

	public static synchronized void demarre() {
		if (Main.mainLayout != null) return;
		PrintStream console = System.out;
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				console.write(b);
				synchronized (log) {
					log.write(b);
				}
			}
		}, true));
		new Thread(() -> Application.launch(Main.class)).start();
		attend(() -> Main.mainLayout != null && Main.mainLayout.getCenter() != null, 20000);
	}

	public static String log() {
		synchronized (log) {
			return log.toString();
		}
	}

	public static void attendLog(String texte, long ms) {
		attend(() -> log().contains(texte), ms);
	}

	public static void attend(BooleanSupplier condition, long ms) {
		long fin = System.currentTimeMillis() + ms;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > fin) fail("attente depassee");
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	/** Execute sur le fil FX et rend le resultat. */
	public static <T> T surFx(Callable<T> action) throws Exception {
		CompletableFuture<T> resultat = new CompletableFuture<>();
		Platform.runLater(() -> {
			try {
				resultat.complete(action.call());
			} catch (Throwable e) {
				resultat.completeExceptionally(e);
			}
		});
		return resultat.get();
	}

	/**
	 * Demarre le programme dans une autre JVM, dossier des donnees home/BioStim, avec le fichier de
	 * configuration config (s'il est donne) ; sortie dans home/sortie.txt.
	 */
	public static Process lance(Path home, String config, String... optionsJvm) throws Exception {
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-Duser.home=" + home,
				"--add-exports=java.base/sun.net.ftp=ALL-UNNAMED", "-cp", System.getProperty("java.class.path")));
		cmd.addAll(List.of(optionsJvm));
		cmd.add(Appli.class.getName());
		if (config != null) {
			Path fichier = home.resolve("config.json");
			Files.writeString(fichier, config);
			cmd.add(fichier.toString());
		}
		File sortie = home.resolve("sortie.txt").toFile();
		return new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(sortie).start();
	}

	public static String sortie(Path home) throws Exception {
		return Files.readString(home.resolve("sortie.txt"));
	}

}
