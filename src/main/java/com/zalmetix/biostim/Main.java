/*
 * JavaFX entry point of the BioStim application. It reads the configuration, can redirect console
 * output to a dated debug file, and can keep a second instance from running by holding a localhost
 * socket. It then builds the main window from FXML, with the menu on the left and a swappable
 * centre view, and starts background threads for simulation, system logging and security and
 * version checks. Static fields such as config, mainLayout, menuView, menu and currentController
 * carry state between navigation and remote-control calls, so showMainView must run before
 * showMenuView, and both before any changeCenterView. Shutdown runs once: the current controller
 * cleans up, then the config is backed up and the JVM exits.
 */
package com.zalmetix.biostim;

import com.zalmetix.biostim.comm.ComBiostim;
import com.zalmetix.biostim.comm.RS232;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Config;
import com.zalmetix.biostim.utils.Security;
import com.zalmetix.biostim.utils.Skin;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.utils.Version;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.configuration.CloudManager;
import com.zalmetix.biostim.view.configuration.configurationMainViewController;
import com.zalmetix.biostim.view.main.MenuController;
import com.zalmetix.biostim.view.planche.Planche;
import com.zalmetix.biostim.zdata.AnimationStyle;
import com.zalmetix.biostim.zdata.Patient;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.text.Font;
import javafx.stage.Stage;

public class Main extends Application {

	/**
	 * Loaded once in start; setCSS and stop read it, so they must not run before start has
	 * assigned it.
	 */
	private static Config config;
	
	public static Main main;
	private static String configFile;
	/**
	 * Set to false on the first stop call, so later calls skip the whole shutdown sequence.
	 */
	private static boolean firstStop = true;
	public static Stage primaryStage;
	public static Scene sceneMain;
	public static BorderPane mainLayout;

	private static Pane menuView; 
	public static MenuController menu;

	public static String debugFileName;

	public static ProgEnCours progEnCours = null;
	/**
	 * Starts as a plain Controller so that the first changeCenterView and stop can call exitAction
	 * before any centre view has been loaded.
	 */
	public static Controller currentController = new Controller();

	static Patient currentPatient;
	public static Patient tempPatient;
	private static String categorie;

	//GERE LES LANCEMENTS MULTIPLES :
	private static ServerSocket serverSocket; //Socket General

	/**
	 * configFile stays null when no argument is given; launch hands control to JavaFX, which calls
	 * start on the FX thread.
	 */
	public static void main(final String[] args) {
		if(args.length > 0){configFile = args[0];}
		launch(args);
	}
	/**
	 * Demarrage de l'application
	 */
	@Override
	public void start(final Stage primaryStage) {
		try {
			Utils.debugInfo("D\u00e9marrage");
			main = this;
			// Must come before the rest of start, since the log redirection, CSS and version
			// logging all read config.
			config = Config.getConfigFromJson(configFile);
			//LOGS : 
			if(config.outToFile){
				// delete old debug files
				Utils.deleteOldFiles(config.getSauvegarde_auto(), "debug");
				String date = Utils.fileDateFormat.format(new Date());
				debugFileName = config.getSauvegarde_auto() + "/debug_" + date +".txt";
				Utils.debugInfo("redirecting output to " + debugFileName);
				try {
					// Both out and err go to the same file; if opening it fails, the stack trace
					// is printed and output stays on the console.
					PrintStream out = new PrintStream(Files.newOutputStream(Paths.get(debugFileName)));
					System.setOut(out);
					System.setErr(out);
				} catch (Exception e) {
					e.printStackTrace();
				}		

			}
			// Runs before any FXML is loaded, because every loader takes its resources from
			// TransientConfig.langue.
			TransientConfig.choixLangue();
			
			Utils.debugInfo("numero de version : %s / %d%nsave path : %s%ncwd : %s%njar : %s%njre %s %s bit (%s)%nos : %s (%s %s)",
					"2025.1", configurationMainViewController.numeroVersion, Computer.absolutePath, new File( "." ).getAbsolutePath(), Main.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath(),
					System.getProperty("java.version"), System.getProperty("sun.arch.data.model"), System.getProperty("java.vendor"), 
					System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"));

			//VERIF LANCEMENTS MULTIPLES :
			if(config.verifLancementsMultiples) {
				// May end the process with status 0 if another instance already holds the port.
				verifLancementsMultiples();
			}

			// The animation list loads in the background and nothing waits for it.
			new Thread(AnimationStyle::initAnimationList).start();
			Planche.initPlanches();

			// showMainView uses this static field, not the start parameter, so it must be set
			// first.
			Main.primaryStage = primaryStage;
			showMainView();
			// Runs after showMainView because it places the menu into mainLayout's left slot.
			showMenuView();

			// Relies on showMenuView having set menu; an exception here reaches the outer catch
			// and exits with status 1.
			menu.goToHome();

			//Simulation des biostim :
			new Thread(Biostim::simulation).start();

			//Informations systeme : 
			new Thread(() -> {
				try {
					String bootTime = Computer.getBootTime();
					String proc = Computer.getProcName();
					Runtime runtime = Runtime.getRuntime();
					
					// With protocol 0 the line carries the activation and bt keys, otherwise the
					// Biostim id; memory is bytes divided twice by 1024, e.g. 536870912 gives 512
					// Mo.
					Utils.debugInfo("version %s%nprotocole v%d : activation %s (bt %d)%ncode FTDI %06d (%s)%s%njre %s %s bit (%s)%nos : %s (%s %s)%nProc : %s%n%d proc, mem free %d Mo / total %d Mo / max %d Mo%nBoot time : %s%n",
							MenuController.logoName, config.versionProtocole, config.isActivated, config.optionBluetooth, Security.getHardKey(), Security.getBiostimPort() , (config.versionProtocole == 0) ? String.format(" / activation %06d / bt %06d", config.activationKey, config.btKey) : String.format(" / id Biostim %06d", config.idBiostim),
							System.getProperty("java.version"), System.getProperty("sun.arch.data.model"), System.getProperty("java.vendor"), 
							System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version"), 
							proc, runtime.availableProcessors(), runtime.freeMemory() / 1024 / 1024, runtime.totalMemory() / 1024 / 1024, runtime.maxMemory() / 1024 / 1024,
							bootTime);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
			RS232.init();

			//code long qui essaie d'etablir la connection internet ou / et logicielle avec la keyBiostim 2
			new Thread(() -> {
				Security.verifStart();
				configurationMainViewController.verifNewVersion();
				configurationMainViewController.verifOneTimeBackupAndAptitude();
			}).start();


			openVISA();

		} catch (Exception e) {
			// Any failure during start-up prints its trace and ends the JVM with status 1.
			e.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * quitter le programme
	 */
	@Override
	public void stop() {
		if(firstStop) {
			Utils.debugInfo("On quitte le programme");
			int nbComErrors = ComBiostim.nbComErrors;
			if(nbComErrors > 0) {
				Utils.debugInfo("!!!!!!!!!! %d erreur(s) de COM !!!!!!!!!!", nbComErrors);
				if(nbComErrors > 5) {
					CloudManager.sendJdd("%d erreurs de COM", nbComErrors);
				}
			}
			firstStop = false;//evite les sorties multiples
			try {
				// The current view cleans up before the delayed part of shutdown is scheduled.
				currentController.exitAction();
				final Timer timer = new Timer();
				// The remaining steps run on the timer's thread 50 ms later: exit the FX platform,
				// back up the config, stop SondeBT, then exit with status 0.
				timer.schedule(new TimerTask() {

					@Override
					public void run() {
						Platform.exit();
						//BACKUP
						config.createBackup(config.getSauvegarde_auto(), true);
						Utils.debugInfo("Backup OK");
						SondeBT.stop();
						Utils.debugInfo("Exit");
						System.exit(0);
					}
				}, 50);
			}catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * 1ere vue chargee
	 * @throws IOException
	 */
	private void showMainView() throws IOException {
		//On charge le fichier FXML de la fenetre d'accueil
		FXMLLoader loader = new FXMLLoader();
		loader.setResources(TransientConfig.langue);
		loader.setLocation(Main.class.getResource("view/main/MainView.fxml"));
		mainLayout = loader.load();
		Font.loadFont(Main.class.getResource("/res/font/Inter_24pt-Regular.ttf").toExternalForm(), 24);
		Font.loadFont(Main.class.getResource("/res/font/Inter_24pt-Bold.ttf").toExternalForm(), 24);

		setCSS();

		Platform.runLater(() -> {
			primaryStage.getIcons().add(new Image(Main.class.getResource("/res/img/icone.png").toExternalForm()));
		});

		primaryStage.setTitle("BioStim");
		sceneMain = new Scene(mainLayout);
		primaryStage.setScene(sceneMain);
		primaryStage.show();
		primaryStage.setFullScreenExitHint("");
		if(!Version.isSAV()) {
			primaryStage.setFullScreen(true);
		}
		System.out.format("resolution : %.0f*%.0f%n", primaryStage.getWidth(), primaryStage.getHeight());

	}

	/**
	 * CSS
	 */
	public static void setCSS() {
		// setAll replaces every sheet already present, so calling setCSS again also drops any
		// stylesheet added by addDynamicCSS.
		mainLayout.getStylesheets().setAll(Main.class.getResource("/res/style/style_home.css").toExternalForm());
		
		URL skin = Skin.getCss();
		if(skin != null) {
			mainLayout.getStylesheets().add(skin.toExternalForm());
		}
		// adapter si un distri
		if(!config.distributeur.isEmpty()) {
			// The distributor sheet is looked up by name, e.g. "style_distri_" plus the
			// distributor value; if no such resource exists, it is skipped.
			URL skin_distri = Main.class.getResource("/res/style/style_distri_" + config.distributeur + ".css"); 
			if(skin_distri != null) {
				mainLayout.getStylesheets().add(skin_distri.toExternalForm());
			}
		}
		// The scale is 0.55 + 0.15 per tailleChar step, then cut toward zero by the int cast: with
		// a 12 px default, tailleChar 3 gives 12 and tailleChar 1 gives 8 (8.4 truncated).
		int newFontSize = (int)(Font.getDefault().getSize() *(0.55+ config.tailleChar * 0.15));
		mainLayout.setStyle(String.format("-fx-font-size: %d", newFontSize));

	}

	public static void addDynamicCSS(String style) {
		// Removes the earlier dynamic sheet so that only the latest style applies; the match works
		// because the temp file's name starts with "dynamic-style".
		mainLayout.getStylesheets().removeIf(s->s.contains("dynamic-style"));		
		// Créer un fichier CSS temporaire
        try {
			// The temp file prefix must stay "dynamic-style" for the removeIf above to find it on
			// the next call.
			File tempCssFile = File.createTempFile("dynamic-style", ".css");
			tempCssFile.deleteOnExit(); // Pour s'assurer que le fichier est supprimé à la sortie de l'application

			// Écrire le style CSS dans le fichier temporaire
			try (FileWriter writer = new FileWriter(tempCssFile)) {
				writer.write(style);
			}

			// Ajouter le fichier temporaire à la scène
			mainLayout.getStylesheets().add(tempCssFile.toURI().toString());
        } catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * menu
	 */
	private static void showMenuView() {
		try {
			// Charger la vue des menus
			FXMLLoader loader = new FXMLLoader();
			loader.setResources(TransientConfig.langue);
			loader.setLocation(Main.class.getResource("view/main/MenuView.fxml"));
			menuView = loader.load();
			// menu is assigned only when the loaded controller is a MenuController; otherwise it
			// keeps its previous value.
			if(loader.getController() instanceof MenuController) {
				menu = loader.getController();
				menu.setMain();
			}
			// on place la vue a gauche du root
			mainLayout.setLeft(menuView);
		}catch(IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Changer la vue au milieu de la fenetre
	 * @param folder
	 * @param view
	 * @param button
	 */
	public static void changeCenterView(final String folder, final String view, final ToggleButton button) {
		// Builds the path from folder and view, e.g. "seance" and "Reglage" give
		// "seance/ReglageView.fxml", which is then resolved under "view/".
		changeCenterView(folder + "/" + view + "View.fxml", button);
	}
	public static void changeCenterView(final String view, final ToggleButton button) {
		try {
			// The outgoing view's exitAction runs before the new one loads, and the menu is put
			// back on the left.
			currentController.exitAction();
			mainLayout.setLeft(menuView);
			menu.changeVignette();

			FXMLLoader loader = new FXMLLoader();
			loader.setResources(TransientConfig.langue);
			loader.setLocation(Main.class.getResource("view/" + view));
			mainLayout.setCenter(loader.load());

			// The FXML's controller must be a Controller; a mismatch throws, is caught below and
			// shown in a popup, and the old view stays in place.
			currentController = loader.getController();
			currentController.setMain();
			//Mise a jour des autres boutons
			for(ToggleButton but : menu.toggleButtons) {
				// Only the given button stays selected; passing null deselects every menu button.
				but.setSelected(but == button);
			}

		}catch(Exception e) {
			Utils.popupAlert("Erreur lors de l affichage des pages : " + e);
			e.printStackTrace();
		}
	}

	public static Patient getCurrentPatient() {
		return currentPatient;
	}

	public static void setCurrentPatient(final Patient currentPatient) {
		Main.currentPatient = currentPatient;
	}

	public static String getCategorie() {
		return categorie;
	}

	public static void setCategorie(final String categorie) {
		Main.categorie = categorie;
	}

	public static Config getConfig() {
		return config;
	}


	//TELECOMMANDE :
	public static void telecommandeStop() {Platform.runLater(() -> currentController.stopAction());}
	/**
	 * These can be called from any thread; each action is posted to the FX thread and goes to
	 * whichever controller is current when it runs.
	 */
	public static void telecommandePause() {Platform.runLater(() -> currentController.pauseAction());}
	public static void telecommandeAMoins() {Platform.runLater(() -> currentController.aMoinsAction());}
	public static void telecommandeAPlus() {Platform.runLater(() -> currentController.aPlusAction());}
	public static void telecommandeBMoins() {Platform.runLater(() -> currentController.bMoinsAction());}
	public static void telecommandeBPlus() {Platform.runLater(() -> currentController.bPlusAction());}


	/**
	 * verifie si un autre biostim ne tourne pas en même temps
	 */
	private void verifLancementsMultiples() {
		try {
			// see if another biostim is already running : 
			try {
				// Binding loopback port 61976 works as a single-instance lock; setReuseAddress
				// must be called before bind to take effect.
				serverSocket = new ServerSocket();
				serverSocket.setReuseAddress(true);
				serverSocket.bind(new InetSocketAddress("127.0.0.1", 61976));
			} catch (Exception e) {
				try {
					Utils.debugInfo("deja un biostim ouvert, on le reveille (%s)", e);
					// Connecting to the running instance makes its accept loop bring its window to
					// the front; this instance then exits with status 0.
					new Socket("127.0.0.1", 61976);
				} catch (Exception ee) {
					ee.printStackTrace();
				}
				System.exit(0);
			}
			new Thread(()-> {
				try {
					while(true) {
						// Each connection is closed at once and its content ignored; only the fact
						// that it arrived matters.
						Socket pinSocket = serverSocket.accept();
						pinSocket.close();
						
						Utils.debugInfo("connection recue (lancement d'un autre biostim) : reprise du focus");
						
						Platform.runLater(() -> {
							// The window switches back to full screen and to the front even if the
							// user had left full screen.
							primaryStage.setFullScreen(true);
							primaryStage.toFront();
						});
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}).start();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	void openVISA() {
		// Only in the SAV version: the visa view is loaded, given the home stylesheet, and its
		// controller's setMain is called; a failure only prints its trace.
		if(Version.isSAV()) {
			try {
				FXMLLoader loader = new FXMLLoader();
				loader.setLocation(Main.class.getResource("view/_sav/visaView.fxml"));
				Parent visaLayout = loader.load();
				visaLayout.getStylesheets().add(Main.class.getResource("/res/style/style_home.css").toExternalForm());
				Controller visaController = loader.getController();
				visaController.setMain();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
}
