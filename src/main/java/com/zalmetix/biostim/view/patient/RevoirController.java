/*
 * Replays one or more recorded sessions as scrollable curves over time, with optional averaging
 * over one period of the programme's profile. setMain defers init, and init builds one header
 * checkbox per session. It then decodes each session's saved JSON curve into parallel per-session
 * lists and calls drawPane. drawPane rebuilds every curve, the profile ribbon, time labels and
 * markers from those lists, and updateSelection then sets visibility from the checkboxes. The
 * scroll pane's hvalue is measured in seconds, so mouse, print and scroll code all convert through
 * pixOfTime and nbPixelParSeconde.
 */
package com.zalmetix.biostim.view.patient;

import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.utils.Biostim;
import com.zalmetix.biostim.utils.Pdf;
import com.zalmetix.biostim.utils.TransientConfig;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;
import com.zalmetix.biostim.view.main.MenuController;
import com.zalmetix.biostim.view.programme.bfb.BiofeedbackAnimation;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Profil;
import com.zalmetix.biostim.zdata.Programme;
import com.zalmetix.biostim.zdata.Seance;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.ScrollPane;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Polyline;
import javafx.util.Duration;

import org.json.JSONArray;
import org.json.JSONObject;

public class RevoirController extends Controller {

	/**
	 * Sessions to show, read by init; a session's index here is its index in checkBoxes,
	 * checkTexts and every tab* and courbes* list.
	 */
	static ArrayList<Seance> listSeances;
	/**
	 * Per-session colours by index, applied only when more than one session is shown.
	 */
	static final ArrayList<String> couleurs = new ArrayList<String>(Arrays.asList("limegreen", "orchid", "blue",  "orange"));	

	@FXML
	private HBox entete;
	@FXML
	private HBox hboxLimMax1;
	@FXML
	private VBox vboxLimMax2;
	@FXML
	private HBox hboxLimMax2;
	@FXML
	private CheckBox checkA;
	@FXML
	private CheckBox checkB;
	@FXML
	private CheckBox checkMvt;
	@FXML
	public Label valLimMax1;
	@FXML
	public Label valLimMax2;
	@FXML
	private ScrollPane scrollPaneRevoir;
	@FXML
	private Label logoMenuBasBiostim;
	@FXML
	private CheckBox moyenne;
	@FXML
	private CheckBox profilBox;

	private Pane animRoot;
	/**
	 * Horizontal scale, set in init as width * scroll speed / 200; for example a 1000 px pane at
	 * speed 20 gives 100 px per second.
	 */
	private double nbPixelParSeconde;
	/**
	 * Height kept free for the horizontal scrollbar; it is also the divisor for wheel deltas in
	 * deplaceScroll.
	 */
	private final double hauteurScroll = 20;
	private final double positionCursor = 0.2; // 0.5 : centré ; 1.0 : à droite
	
	private Profil profil;
	/**
	 * Stroke width of the profile ribbon, as a percentage of the plot height.
	 */
	private static final int epaisseurProfil = 7;	
	
	/**
	 * End time in seconds of the longest decoded session, used as the display length when not
	 * averaging.
	 */
	private double maxDuree = 0.;
	/**
	 * Per-session samples, one array per session in decode order, with times in seconds.
	 */
	private final ArrayList<double[]> tabTemps = new ArrayList<>();
	private final ArrayList<double[]> tabNiveauVoie1 = new ArrayList<>();
	/**
	 * Entries are null for sessions without a second channel; tabMvt entries are likewise null
	 * without movement data.
	 */
	private final ArrayList<double[]> tabNiveauVoie2 = new ArrayList<>();
	private final ArrayList<double[]> tabMvt = new ArrayList<>();
	private final ArrayList<double[]> tabTempsEvt = new ArrayList<>();
	private final ArrayList<String[]> tabEvents = new ArrayList<>();
	private boolean hasVoie2 = false;
	private boolean hasMvt = false;
	/**
	 * Filled only when profil is set before decoding: sums per profile bucket, with tabNbVal
	 * holding how many samples went into each bucket.
	 */
	private final ArrayList<double[]> tabMoyenne1 = new ArrayList<>();
	private final ArrayList<double[]> tabMoyenne2 = new ArrayList<>();
	private final ArrayList<double[]> tabMoyenneMvt = new ArrayList<>();
	private final ArrayList<int[]> tabNbVal = new ArrayList<>();
	/**
	 * Full-scale values for channels 1 and 2; init takes the largest display max across sessions,
	 * and the +/- buttons keep them between 1 and 4000.
	 */
	private int max1;
	private int max2;

	/**
	 * Rebuilt by every drawPane call, one polyline per session even when it has no points, so
	 * indexes match checkBoxes.
	 */
	private ArrayList<Polyline> courbesVoie1;
	private ArrayList<Polyline> courbesVoie2;
	private ArrayList<Polyline> courbesVoieMvt;
	/**
	 * Event line and label nodes per session; left empty in averaging mode, which is why
	 * updateSelection checks its size.
	 */
	private ArrayList<ArrayList<Node>> events;
	
	private final ArrayList<CheckBox> checkBoxes = new ArrayList<>();
	/**
	 * Base description per session (date, name, max, score), to which channel names or hovered
	 * values are appended.
	 */
	private final ArrayList<String> checkTexts = new ArrayList<> ();	
	
	private final Polyline marqueurSouris = new Polyline();
	private final Label labelSouris = new Label();	
	private final Polyline marqueurStart = new Polyline();
	/**
	 * Time of the left-click reference marker; while set, the hover label shows time relative to
	 * it.
	 */
	private Double marqueurStartTime = null;
	private final Polyline startPrint = new Polyline();
	private final Polyline stopPrint = new Polyline();
	/**
	 * Print range bounds in seconds, set from the right-click menu; printHistory falls back to the
	 * full range when they are null.
	 */
	private Double tStartPrint, tStopPrint;

	/**
	 * True while the right-click menu is shown, so mouse moves and exits do not change the marker
	 * or texts.
	 */
	private boolean menuOuvert = false;
	/**
	 * Seconds shown: the profile duration when averaging, otherwise maxDuree; also used as the
	 * scroll pane's hmax.
	 */
	private double dureeAffichage;
	/**
	 * Content width: the duration in pixels plus one viewport width, so the first and last
	 * instants can both reach the cursor column.
	 */
	private double totalWidthGame;
	private ProgressIndicator waiting;	

	private boolean isMoyenne = false;
	private boolean showProfil = false;

	/**
	 * Repeat timer for the held +/- buttons; compteurTemp counts its ticks to delay the
	 * repetition.
	 */
	private Timeline holdBouton;
	private int compteurTemp;

	@Override
	public void setMain() {
		try {
			Main.mainLayout.setLeft(null);
			FxUtils.setBackGroundInJar(logoMenuBasBiostim, MenuController.logoName, 150, false);
			// Runs init later on the FX application thread; init sizes header columns, scale and
			// grid from the scroll pane's current width and height.
			Platform.runLater(this::init);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void init() {
		try {		
			FxUtils.adjustHboxReglageStyle(hboxLimMax1, "0000", 1.2, null);		

			FxUtils.adjustHboxReglageStyle(hboxLimMax2, "0000", 1.2, null);		

			int nbCompar = listSeances.size();
			// Header column width per session: for 2 sessions on a 1000 px pane, (1000 - 40 - 20)
			// / 3 = 313.3; 4 sessions divide by 4 instead.
			double size = (scrollPaneRevoir.getWidth() - nbCompar * 20 - 20) / (nbCompar == 4 ? 4 : 3);
			for (int i = 0; i < nbCompar; i++) {	
				CheckBox checkBox = new CheckBox();
				checkBoxes.add(checkBox);
				checkBox.setSelected(true);
				checkBox.selectedProperty().addListener((observable, oldValue, newValue) -> {
					updateSelection();
				});
				StackPane.setAlignment(checkBox, Pos.CENTER_LEFT);
				StackPane stackPane = new StackPane(checkBox);
				stackPane.setPrefWidth(size);
				stackPane.setMaxWidth(size);
				stackPane.setMinWidth(size);
				entete.getChildren().add(stackPane);
			}
			// Channel B and movement start checked only when a single session is shown.
			checkB.setSelected(nbCompar == 1);
			checkMvt.setSelected(nbCompar == 1);
			
			if (listSeances.size() == 1) {
				Seance seance = listSeances.get(0);
				// Stats are skipped when the per-mille deficit is negative; stats and trend appear
				// only for a single session.
				if (seance.deficitContractionPourMille >= 0)
					showStats(seance);
				if (seance.hasTendance())
					afficheTendance();
			}

			// The profile comes from the first session's programme and only if it has exactly one
			// BFB page; it must be set before decoding, since decodeJSON builds the averages only
			// when profil is non-null.
			Programme prog = listSeances.get(0).getProg();
			if (prog != null && prog.countBFBPages() == 1)
				profil = prog.getFirstProfil();

			for (Seance seance : listSeances) {
				max1 = Math.max(max1, seance.getMaxAff());
				max2 = Math.max(max2, seance.getMaxAff2());
				// decodeSeance takes tabTemps.size() - 1 as this session's index, which holds
				// because decodeJSON adds one tabTemps entry even on failure.
				decodeSeance(seance);
			}
			// Fills the checkbox texts with channel names now that checkTexts is complete.
			exitMouse();	
			
			// Run after all sessions are decoded, because hasVoie2 and hasMvt become true if any
			// session has that data.
			FxUtils.setVisibility(checkB, hasVoie2);
			FxUtils.setVisibility(vboxLimMax2, hasVoie2);
			FxUtils.setVisibility(checkMvt, hasMvt);
	
			scrollPaneRevoir.setOnScroll(this::deplaceScroll);
			// Scrollbar drags also go through deplaceScroll, so the value is clamped and the
			// floating controls follow.
			scrollPaneRevoir.hvalueProperty().addListener(observable -> deplaceScroll(null));
			scrollPaneRevoir.setHbarPolicy(ScrollPane.ScrollBarPolicy.ALWAYS);

            scrollPaneRevoir.setOnMouseMoved(this::moveMouse);
            scrollPaneRevoir.setOnMouseExited(e -> exitMouse());
						
			nbPixelParSeconde = scrollPaneRevoir.getWidth() * Main.getConfig().getVitesseDefilement() / 200;		

			animRoot = new Pane();
			// The grid is given the plot height, the cursor's x offset and the pixel width of five
			// seconds.
			animRoot.setBackground(FxUtils.getBackGroundQuadrille(false, 0, (int)(scrollPaneRevoir.getHeight() - hauteurScroll), positionCursor * scrollPaneRevoir.getWidth(), 5 * nbPixelParSeconde)); 
			scrollPaneRevoir.setContent(animRoot);

			waiting = new ProgressIndicator();
			waiting.getStyleClass().add("waiting");
			// Vertical position is fixed here; deplaceScroll sets x so the indicator stays in the
			// visible part.
			waiting.setLayoutY(scrollPaneRevoir.getHeight() / 2 - 200);
			waiting.setVisible(false);

			moyenne.setVisible(profil != null);
			moyenne.selectedProperty().addListener(observable -> {
				isMoyenne = moyenne.isSelected();
				drawPane();
			});
			profilBox.setVisible(profil != null);
			// The profile ribbon is shown by default only for profile type 2.
			showProfil = (profil != null && profil.typeProfil() == 2);
			profilBox.setSelected(showProfil);
			profilBox.selectedProperty().addListener(observable -> {
				showProfil = profilBox.isSelected();
				drawPane();
			});
					        
			// Markers are styled once and reused; drawPane re-adds them after clearing the pane.
			marqueurStart.getStyleClass().add("courbeZeroSouris");
			startPrint.getStyleClass().add("courbeSeuil");
			stopPrint.getStyleClass().add("courbeSeuil");

			drawPane();

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	private void moveMouse(MouseEvent e) {
		if (!menuOuvert) {
			double post = setMarqueur(marqueurSouris, e);
			// Label shows seconds under the mouse, or the offset from the reference marker:
			// hovering at 12.3 s with a marker at 10.0 s shows 2.3.
			labelSouris.setText(String.format("%.1f", marqueurStartTime == null ? post : post - marqueurStartTime));
			labelSouris.setLayoutX(pixOfTime(post) - labelSouris.getHeight() / 2);
			labelSouris.setLayoutY(scrollPaneRevoir.getHeight()  - hauteurScroll - labelSouris.getHeight());
			labelSouris.setVisible(true);

			for (int i = 0; i < checkTexts.size(); i++) {
				String text = checkTexts.get(i);
				Programme prog = listSeances.get(i).getProg();
				if (isMoyenne) {
					int nbval[] = tabNbVal.get(i);
					// Bucket under the mouse: with 50 buckets over 10 s, t = 3.0 gives 14.5,
					// truncated to 14; t = 0 gives -0.5, truncated to 0, and t = 10 gives 49, so
					// the index stays in range and matches the bucket centres drawn by
					// dessineCourbe.
					int posi = (int) (post * nbval.length / dureeAffichage - 0.5);
					text += "Val: " + Biostim.nomOfVoie(prog.getVoieBFB1()) + "=" + (int)(tabMoyenne1.get(i)[posi] / nbval[posi]);
					if (checkB.isSelected() && tabNiveauVoie2.get(i) != null)
						text += " / " + Biostim.nomOfVoie(prog.getVoieBFB2()) + "=" + (int)(tabMoyenne2.get(i)[posi] / nbval[posi]);
				} else {
					// Raw mode shows the sample at or after the hovered time, via getNiv.
					text += "Val: " + Biostim.nomOfVoie(prog.getVoieBFB1()) + "=" + getNiv(post, tabTemps.get(i), tabNiveauVoie1.get(i));
					if (checkB.isSelected() && tabNiveauVoie2.get(i) != null)
						text += " / " + Biostim.nomOfVoie(prog.getVoieBFB2()) + "=" + getNiv(post, tabTemps.get(i), tabNiveauVoie2.get(i));
				}
				checkBoxes.get(i).setText(text);
			}
		}
	}

	/**
	 * Linear scan returning, truncated to int, the level of the first sample whose time is at or
	 * after t. It returns the last sample when t is beyond the end and 0 for an empty array; with
	 * times 0.1, 0.2, 0.3 and t = 0.15 it returns the second level.
	 */
	private int getNiv(double t, double[] tabt, double[] tabNiv) {
		double res = 0;
		for (int i = 0; i < tabNiv.length; i++) {
			res = tabNiv[i];
			if (tabt[i] >= t)
				return (int) res;
		}
		return (int) res;
	}

	private void exitMouse() {
		if (!menuOuvert) {
			marqueurSouris.setVisible(false);
			labelSouris.setVisible(false);	
			
			for (int i = 0; i < checkTexts.size(); i++) {
				Programme prog = listSeances.get(i).getProg();
				// Channel 2's name is appended only for sessions that have channel 2 data.
				String text = checkTexts.get(i) + Biostim.nomOfVoie(prog.getVoieBFB1());
				if (tabNiveauVoie2.get(i) != null)
					text += " / " + Biostim.nomOfVoie(prog.getVoieBFB2());
				checkBoxes.get(i).setText(text);
			}
		}
	}

	@FXML
	private void setMarqueurSouris(MouseEvent event) {
		try {			
			if (event.getButton() == MouseButton.SECONDARY) {
				ContextMenu contextMenu = new ContextMenu();
				MenuItem item1 = new MenuItem(TransientConfig.translate("debut_impr"));
				item1.setOnAction(ae -> {
					tStartPrint = setMarqueur(startPrint, event);					
					if (tStopPrint != null && tStopPrint < tStartPrint) {
						tStopPrint = null;
						stopPrint.setVisible(false);
					}
				});
				MenuItem item2 = new MenuItem(TransientConfig.translate("fin_impr"));
				item2.setOnAction(ae -> {
					tStopPrint = setMarqueur(stopPrint, event);
					if (tStartPrint != null && tStopPrint < tStartPrint) {
						tStartPrint = null;
						startPrint.setVisible(false);
					}
				});					
				contextMenu.getItems().addAll(item1, item2);
				menuOuvert = true;
				contextMenu.setOnHiding(e -> menuOuvert = false); 
				contextMenu.show(Main.sceneMain.getWindow(), event.getScreenX(), event.getScreenY());
			} else {
				double post = setMarqueur(marqueurStart, event);
				if (marqueurStartTime != null && post == marqueurStartTime) {
					marqueurStartTime = null;
					marqueurStart.setVisible(false);
				} else
					marqueurStartTime = post;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private double setMarqueur(Polyline marqueur, MouseEvent e) {
		marqueur.getPoints().clear();
		// hvalue is the time under the cursor column at positionCursor * width. With hvalue 12,
		// width 1000, x 300 and 100 px/s: 12 + (300 - 200) / 100 = 13 s, then clamped to [0,
		// dureeAffichage].
		double post = scrollPaneRevoir.getHvalue() + (e.getX() - positionCursor * scrollPaneRevoir.getWidth()) / nbPixelParSeconde;
		post = post < 0 ? 0. : Math.min(post, dureeAffichage);				
		double posx = pixOfTime(post);		
		// The vertical line runs from profile level 0 to 100, that is from 96% to 4% of the plot
		// height.
		marqueur.getPoints().addAll(posx, pixOfProfil(0.));
		marqueur.getPoints().addAll(posx, pixOfProfil(100.));
		marqueur.setVisible(true);
		return post;
	}

	private void decodeSeance(Seance seance) {
		try {
			decodeJSON(seance, seance.getMax(), seance.getMax2());
			// The Max line is shown net of the session's tonus; the score line depends on the
			// configured score type, 1 for percent and 2 for points.
			String desc = seance.getDate() + "\n" + 
					seance.getNom() + "\n" + 
					"Max: " + (seance.getMax() - seance.getIntTonus()) + "\n";
			if (seance.getPourcentage() != null && Main.getConfig().typeScore == 1)
				desc += TransientConfig.translate("Reussite") + ": " + seance.getPourcentage() + "%\n";
			if (seance.getPoints() != null && Main.getConfig().typeScore == 2)
				desc += TransientConfig.translate("Reussite") + ": " + seance.getPoints() + "\n";

			CheckBox checkBox = checkBoxes.get(tabTemps.size() - 1);
			checkBox.getStyleClass().add("labelVoie");
			if (listSeances.size() > 1)
				checkBox.setStyle("-fx-text-fill:" + couleurs.get(tabTemps.size() - 1));
			checkTexts.add(desc);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void decodeJSON(Seance seance, Integer maxSeanceVoie1, Integer maxSeanceVoie2) {
		// Index this session's entries will take; the catch pads only the lists that had not yet
		// reached it.
		int indice = tabTemps.size();
		try {
			File file = Utils.findFileWhateverEncoded(Main.getConfig().getRepPatients() + "/seances/", seance.getCourbeSauvee());
			String contents = new String(Files.readAllBytes(file.toPath()));
			JSONObject obj = new JSONObject(contents);				

			int tonus1 = seance.getIntTonus();
			int tonus2 = seance.getIntTonus2();
			JSONArray tempsJSON = (JSONArray) obj.get("temps");
			JSONArray voie1JSON = (JSONArray) obj.get("niveauVoie1");
			JSONArray voie2JSON = (JSONArray) obj.get("niveauVoie2");			

			int nbTotal = tempsJSON.length();
			double[] temps = new double[nbTotal];
			double[] niveauVoie1 = new double[nbTotal];
			double[] niveauVoie2 = null;
			// A second-channel array exists only when niveauVoie2 is non-empty.
			if (!voie2JSON.isEmpty()) {
				niveauVoie2 = new double[nbTotal];
				hasVoie2 = true;
			}

			// temps en centièmes de seconde, niveaux en pour mille du max de la séance
			for (int i = 0; i < nbTotal; i++) {
				temps[i] = ((int)tempsJSON.get(i)) / 100.f;
				// Example: raw 500 with a session max of 200 and tonus 10 gives 500 * 200 / 1000 -
				// 10 = 90; a raw time of 1234 gives 12.34 s.
				niveauVoie1[i] = ((int)voie1JSON.get(i)) * maxSeanceVoie1 / 1000. - tonus1;
				if (niveauVoie2 != null)
					niveauVoie2[i] = ((int)voie2JSON.get(i)) * maxSeanceVoie2 / 1000. - tonus2;
			}
			tabTemps.add(temps);
			tabNiveauVoie1.add(niveauVoie1);
			tabNiveauVoie2.add(niveauVoie2);

			// Reads the last sample as the end time; an empty "temps" array throws here, and the
			// catch pads the lists not yet filled.
			if (temps[temps.length - 1] > maxDuree)
				maxDuree = temps[temps.length - 1];

			double[] mvt = new double[nbTotal];
			// A missing or unreadable "mvt" field leaves a null entry for this session instead of
			// failing it.
			try {
				JSONArray mvtJSON = (JSONArray) obj.get("mvt");
				for (int i = 0; i < nbTotal; i++)
					mvt[i] = (int) mvtJSON.get(i);
				hasMvt = true;
				tabMvt.add(mvt);
			} catch (Exception e) {
				tabMvt.add(null);
				mvt = null;
			}

			JSONArray tempsEvtJSON = new JSONArray();
			try {
			 tempsEvtJSON = (JSONArray) obj.get("tempsEvt");
			} catch (Exception e) {
				// champ optionnel
			}
			JSONArray eventsJSON = new JSONArray();
			try {
			eventsJSON = (JSONArray) obj.get("events");
			} catch (Exception e) {
				// champ optionnel
			}
			// The event count comes from "tempsEvt"; each index is also read from "events", and a
			// shorter "events" array sends the session to the outer catch.
			int nbEvents = tempsEvtJSON.length();
			double[] tempsEvt = new double[nbEvents];
			String[] events = new String[nbEvents];
			for (int i = 0; i < nbEvents; i++) {
				tempsEvt[i] = (int)tempsEvtJSON.get(i) / 100.f;
				events[i] = (String)eventsJSON.get(i);
			}
			tabTempsEvt.add(tempsEvt);
			tabEvents.add(events);

			if (profil != null) {
				// Bucket width is the mean sample interval plus 0.03 s. For 3000 samples ending at
				// 60 s with a 10 s profile: delta = 0.05, nb = 200, and a sample at 12.34 s lands
				// in (int)(246.8) % 200 = 46.
				double delta = temps[nbTotal - 1] / nbTotal + 0.03;
				double dureeProf = profil.getDuree();
				int nb = (int) (dureeProf / delta);
				double[] moyenne1 = new double[nb];
				double[] moyenne2 = new double[nb];
				double[] moyenneMvt = new double[nb];
				int[] nbVal = new int[nb];
				int lastPos = -1;
				for (int i = 0; i < nbTotal; i++) {
					int pos = (int) (temps[i] / dureeProf * nb) % nb;
					// Only the first sample of each consecutive run in a bucket is added, so nbVal
					// counts passes through the bucket per profile period rather than samples.
					if (pos != lastPos) {
						lastPos = pos;
						moyenne1[pos] += niveauVoie1[i];
						if (niveauVoie2 != null)
							moyenne2[pos] += niveauVoie2[i];
						if (mvt != null)
							moyenneMvt[pos] += mvt[i];
						nbVal[pos]++;
					}
				}
				tabMoyenne1.add(moyenne1);
				tabMoyenne2.add(moyenne2);
				tabMoyenneMvt.add(moyenneMvt);
				tabNbVal.add(nbVal);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// A session that can't be read keeps its index in every list, with no samples. Its
			// single average bucket has no value, so hovering in averaging mode reads bucket 0.
			if (tabTemps.size() == indice) {
				tabTemps.add(new double[0]);
				tabNiveauVoie1.add(new double[0]);
				tabNiveauVoie2.add(null);
			}
			if (tabMvt.size() == indice)
				tabMvt.add(null);
			if (tabEvents.size() == indice) {
				tabTempsEvt.add(new double[0]);
				tabEvents.add(new String[0]);
			}
			if (profil != null && tabNbVal.size() == indice) {
				tabMoyenne1.add(new double[1]);
				tabMoyenne2.add(new double[1]);
				tabMoyenneMvt.add(new double[1]);
				tabNbVal.add(new int[1]);
			}
		}
	}

	private void drawPane() {
		valLimMax1.setText(Integer.toString(max1));
		valLimMax2.setText(Integer.toString(max2));
		animRoot.getChildren().clear();
		animRoot.getChildren().add(waiting);
		
		// Averaging needs a profile; without one isMoyenne is forced off and the full longest
		// session is shown.
		if (isMoyenne && profil != null)
			dureeAffichage = profil.getDuree();
		else {
			isMoyenne = false;
			dureeAffichage = maxDuree; 
		}
		// hvalue is reset before hmax changes, so the view starts at time 0 in both modes.
		scrollPaneRevoir.setHvalue(0.);
		scrollPaneRevoir.setHmax(dureeAffichage);
		// Example: 60 s at 100 px/s on a 1000 px pane gives 7000 px.
		totalWidthGame = dureeAffichage * nbPixelParSeconde + scrollPaneRevoir.getWidth();
		animRoot.setPrefSize(totalWidthGame, scrollPaneRevoir.getHeight() - hauteurScroll);

		if (profil != null && showProfil) {
			Polyline profilLine = new Polyline();
			// Integer arithmetic: a 500 px pane leaves 480 px, and 480 * 7 / 100 = 33 px.
			int profilWidth = (int)(scrollPaneRevoir.getHeight() - hauteurScroll) * epaisseurProfil / 100;
			profilLine.setStrokeWidth(profilWidth);
			profilLine.getStyleClass().add("rubanBleu");
			// Repeats the profile points once per profile period, shifted by the period start, and
			// stops a period at the first point past dureeAffichage; a final point at
			// dureeAffichage closes the ribbon.
			for (double time = 0.; time < dureeAffichage; time += profil.getDuree()) {
				for (int indice = 0; indice <= profil.temps.size() - 1; indice++) {
					if (time + profil.temps.get(indice) > dureeAffichage)
						break;
					double posX = pixOfTime(profil.temps.get(indice)+ time);
					double posY = pixOfProfil(profil.val.get(indice) * 93. + 3.5);
					profilLine.getPoints().addAll(posX, posY);	
				}
			}	
			double posX = pixOfTime(dureeAffichage);
			double posY = pixOfProfil(profil.getVal(dureeAffichage) * 93. / 100. + 3.5);
			profilLine.getPoints().addAll(posX, posY);
			animRoot.getChildren().add(profilLine);
		}

		courbesVoie1 = new ArrayList<>();
		courbesVoie2 = new ArrayList<>();
		courbesVoieMvt = new ArrayList<>();
		events = new ArrayList<> ();
		// Every session index is drawn, including padded failed sessions, so the curve lists stay
		// aligned with checkBoxes.
		for (int i = 0; i < tabTemps.size(); i++) 
			dessineCourbe(i);

		FxUtils.addLabelTemps(animRoot, 
				dureeAffichage,
				pixOfTime(0), 
				nbPixelParSeconde, 
				scrollPaneRevoir.getHeight() - hauteurScroll);
		// The reference marker is cleared on each redraw, while the print markers keep their times
		// and points.
		marqueurSouris.setVisible(false);
		labelSouris.setVisible(false);
		marqueurStart.setVisible(false);
		marqueurStartTime = null;
		// Added last so markers draw above the curves; the clear at the start of drawPane had
		// removed them.
		animRoot.getChildren().addAll(marqueurSouris, labelSouris, marqueurStart, startPrint, stopPrint);

		deplaceScroll(null);	
		// New curves are created visible, so the current checkbox state must be reapplied.
		updateSelection();		
	}

	/**
	 * Creates the three polylines for one session (channel 1, channel 2 at 0.6 width, dashed
	 * movement) and fills them. In averaging mode there is one point per non-empty bucket at its
	 * centre time. In raw mode there is one point per sample, plus a vertical line and label for
	 * each recorded event.
	 */
	private void dessineCourbe(int pos) {
		Polyline courbeVoie1 = new Polyline();
		animRoot.getChildren().add(courbeVoie1);
		courbesVoie1.add(courbeVoie1);
		courbeVoie1.getStyleClass().add("courbeVoie");
		courbeVoie1.setStrokeWidth(Main.getConfig().epaisseurVoie);
		courbeVoie1.setStyle("-fx-stroke:" + (listSeances.size() > 1 ? couleurs.get(pos) : Main.getConfig().couleurVoie1));
		Polyline courbeVoie2 = new Polyline();
		animRoot.getChildren().add(courbeVoie2);
		courbesVoie2.add(courbeVoie2);
		courbeVoie2.getStyleClass().add("courbeVoie");
		courbeVoie2.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.6);
		courbeVoie2.setStyle("-fx-stroke:" + (listSeances.size() > 1 ? couleurs.get(pos) : Main.getConfig().couleurVoie2));		
		Polyline courbeVoieMvt = new Polyline();
		animRoot.getChildren().add(courbeVoieMvt);
		courbesVoieMvt.add(courbeVoieMvt);
		courbeVoieMvt.getStyleClass().add("courbeVoie");
		courbeVoieMvt.setStrokeWidth(Main.getConfig().epaisseurVoie * 0.6);
		courbeVoieMvt.setStyle("-fx-stroke:" + (listSeances.size() > 1 ? couleurs.get(pos) : "black"));			
		courbeVoieMvt.getStrokeDashArray().addAll(20d, 10d, 5d, 10d);

		double[] niveauVoie2 = tabNiveauVoie2.get(pos);
		double[] mvt = tabMvt.get(pos);
		if (isMoyenne) {
			double[] moyenne1 = tabMoyenne1.get(pos);
			double[] moyenne2 = tabMoyenne2.get(pos);
			double[] moyenneMvt = tabMoyenneMvt.get(pos);
			int[] nbVal = tabNbVal.get(pos);
			for (int i = 0; i < moyenne1.length; i++) {
				if (nbVal[i] > 0) {
					double posX = pixOfTime((i + 0.5) * dureeAffichage / moyenne1.length);
					double posY = pixOfNiv1(moyenne1[i] / nbVal[i]);
					courbeVoie1.getPoints().addAll(posX, posY);	
					if (niveauVoie2 != null) {
						posY = pixOfNiv2(moyenne2[i] / nbVal[i]);
						courbeVoie2.getPoints().addAll(posX, posY);	
					}
					if (mvt != null) {
						posY = pixOfMvt(moyenneMvt[i] / nbVal[i]);
						courbeVoieMvt.getPoints().addAll(posX, posY);	
					}
				}
			}
		} else {
			double[] temps = tabTemps.get(pos);
			double[] niveauVoie1 = tabNiveauVoie1.get(pos);
			for (int i = 0; i < temps.length; i++) {
				double posX = pixOfTime(temps[i]);
				double posY = pixOfNiv1(niveauVoie1[i]);
				courbeVoie1.getPoints().addAll(posX, posY);	
				if (niveauVoie2 != null) {
					posY = pixOfNiv2(niveauVoie2[i]);
					courbeVoie2.getPoints().addAll(posX, posY);	
				}
				if (mvt != null) {
					posY = pixOfMvt(mvt[i]);
					courbeVoieMvt.getPoints().addAll(posX, posY);	
				}
			}

			double[] tempsEvent = tabTempsEvt.get(pos);
			String[] events = tabEvents.get(pos);
			ArrayList<Node> objs = new ArrayList<> ();
			this.events.add(objs);
			for (int i = 0; i < tempsEvent.length; i++) {
				double labelX = pixOfTime(tempsEvent[i]);			
				double labelY = scrollPaneRevoir.getHeight() - hauteurScroll;
				// Event line spans from 96% to 4% of the plot height, the same band as the level
				// scales.
				Polyline p = new Polyline(labelX, labelY * 0.96, labelX, labelY * 0.04);
				if (listSeances.size() > 1)
					p.setStyle("-fx-stroke:" + couleurs.get(pos));
				Label event = new Label(events[i]);
				if (listSeances.size() > 1)
					event.setStyle("-fx-text-fill:" + couleurs.get(pos));				
				event.getStyleClass().add("event");	
				animRoot.getChildren().addAll(p, event);
				objs.add(p);
				objs.add(event);
				BiofeedbackAnimation.postPositionneEvent(event, labelX, labelY);
			}
		}
	}

	@FXML
	private void printHistory() {	
		Patient patient = Main.getCurrentPatient();
		String titre = patient.getNameAndId();
		int deltaDeb;
		// Left crop in pixels for the PDF: at 100 px/s on a 1000 px pane, a start of 5 s gives 5 *
		// 100 + 200 + 2 = 702; without a start marker it keeps time 0 with a 10 px margin.
		if (tStartPrint != null)
			deltaDeb = (int) pixOfTime(tStartPrint) + 2;
		else
			deltaDeb = (int) (positionCursor * scrollPaneRevoir.getWidth()) - 10;
		int deltaFin;
		if (tStopPrint != null)
			deltaFin = (int) (animRoot.getWidth() - pixOfTime(tStopPrint)) + 2;
		else
			deltaFin = (int) ((1 - positionCursor) * scrollPaneRevoir.getWidth()) - 10;		
		// Channel 2's scale is passed only when channel B is checked; otherwise 0.
		Pdf.createHistPDF(animRoot, isMoyenne, waiting, deltaDeb, deltaFin, titre, null, entete, max1, checkB.isSelected() ? max2 : 0);
	}

	private void deplaceScroll(ScrollEvent e) {			
		double posScroll = scrollPaneRevoir.getHvalue();
		if (e != null)
			posScroll -= e.getDeltaY() / hauteurScroll;
		if (posScroll < 0)
			posScroll = 0;
		if (posScroll > dureeAffichage)
			posScroll = dureeAffichage;
		scrollPaneRevoir.setHvalue(posScroll);
		if (profil != null)
			moyenne.setLayoutX(10 + posScroll / dureeAffichage * (totalWidthGame - scrollPaneRevoir.getWidth()));
		waiting.setLayoutX(posScroll / dureeAffichage * (totalWidthGame - scrollPaneRevoir.getWidth()) + scrollPaneRevoir.getWidth() / 2 - 200);
		marqueurSouris.setVisible(false);
	}

	@FXML
	private void clicStop() {
		Main.changeCenterView("patient", "bilan", Main.menu.patientButton);
	}

	@FXML
	private void updateSelection() {
		boolean voieA = checkA.isSelected();
		boolean voieB = checkB.isSelected();
		boolean voieMvt = checkMvt.isSelected();

		for (int i = 0; i < courbesVoie1.size(); i++) {
			boolean courbei = checkBoxes.get(i).isSelected();
			courbesVoie1.get(i).setVisible(voieA && courbei);
			courbesVoie2.get(i).setVisible(voieB && courbei);
			courbesVoieMvt.get(i).setVisible(voieMvt && courbei);
			if (events.size() > i)
				for (Node n : events.get(i))
					n.setVisible(courbei);
		}
	}
	
	@FXML
	private void updateProfil() {
	}	

	@FXML
	private void mouseReleased() {
		if (holdBouton != null) {
			holdBouton.stop();
			holdBouton = null;
		}
	}

	@FXML
	private void mousePressed(MouseEvent event) {
		Button targetObject = (Button) event.getSource();
		String action = (String)targetObject.getUserData();		
		compteurTemp = 0;
		if (holdBouton != null)
			holdBouton.stop();

		// répétition après un court délai tant que le bouton reste enfoncé
		holdBouton = new Timeline(new KeyFrame(Duration.millis(40), ae -> {
			if (compteurTemp >= 8)
				methodeHoldMouse(action);
			compteurTemp++;


		}));
		holdBouton.setCycleCount(Animation.INDEFINITE);
		holdBouton.playFromStart();
		methodeHoldMouse(action);		
	}

	/**
	 * Steps the full scale by Utils.getIntDelta, clamps it to 1..4000 and redraws the whole pane
	 * each step; an unknown action only dumps the stack before the redraw.
	 */
	private synchronized void methodeHoldMouse(String action) {
		try {
			switch (action) {

			case "-1":
				max1 -= Utils.getIntDelta(max1);
				if (max1 < 1)
					max1 = 1;
				break;
			case "+1":
				max1 += Utils.getIntDelta(max1);
				if (max1 > 4000)
					max1 = 4000;
				break;

			case "-2":
				max2 -= Utils.getIntDelta(max2);
				if (max2 < 1)
					max2 = 1;
				break;
			case "+2":
				max2 += Utils.getIntDelta(max2);
				if (max2 > 4000)
					max2 = 4000;
				break;

			default:
				Thread.dumpStack();
			}
			drawPane();

		} catch (Exception e) {
			e.printStackTrace();
		}		
	}

	/**
	 * Time 0 sits at the cursor column; for example 3 s at 100 px/s on a 1000 px pane gives 500
	 * px.
	 */
	private double pixOfTime(double temps) {
		return nbPixelParSeconde * temps + positionCursor * scrollPaneRevoir.getWidth();
	}
	private double pixOfNiv1(double niv) {
		// Level 0 maps to 96% of the plot height and full scale to 4%: with 480 px and max1 200, a
		// level of 100 gives 480 * 0.5 = 240.
		return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / max1);
	}
	private double pixOfNiv2(double niv) {
		return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / max2);
	}
	private double pixOfMvt(double niv) {
		// Movement uses a fixed full scale of 1000, and the profile below uses 100.
		return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / 1000);
	}	
	private double pixOfProfil(double niv) {
		return (scrollPaneRevoir.getHeight() - hauteurScroll) * (0.96 - 0.92 * niv / 100);
	}

	/**
	 * Two-column grid of translated names and values, one third of the pane wide. Contraction and
	 * rest means are shown net of tonus, and the per-mille deficit is divided by 10, so 125 shows
	 * 12.5%.
	 */
	private void showStats(Seance seance) {
		GridPane stats = new GridPane();
		entete.getChildren().add(stats);
		stats.setAlignment(Pos.CENTER);
		stats.setMinWidth(scrollPaneRevoir.getWidth() * 0.33);
		stats.setPrefWidth(scrollPaneRevoir.getWidth() * 0.33);
		stats.setMaxWidth(scrollPaneRevoir.getWidth() * 0.33);		
		stats.setStyle("-fx-grid-lines-visible: true; -fx-grid-line-color: black;");

		int tonus = seance.getIntTonus();
		addInfoStat(stats, "contractionMoyenne", 0, 0);
		addInfoStat(stats, String.format("%.1f", seance.contractionMoyenne - tonus), 1, 0);
		addInfoStat(stats, "reposMoyen", 0, 1);
		addInfoStat(stats, String.format("%.1f", seance.reposMoyen - tonus), 1, 1);
		addInfoStat(stats, "deficitContraction", 0, 2);
		addInfoStat(stats, String.format("%.1f", seance.deficitContraction), 1, 2);
		addInfoStat(stats, "deficitContractionPourcent", 0, 3);
		addInfoStat(stats, String.format("%.1f%%", seance.deficitContractionPourMille / 10.), 1, 3);
		addInfoStat(stats, "nbContractionsCompletes", 0, 4);
		addInfoStat(stats, String.format("%d", seance.nbContractionsCompletes), 1, 4);
	}
	private void addInfoStat(GridPane stats, String text, int col, int row) {
		// Column 0 holds translation keys; values in column 1 are shown as given.
		if (col == 0)
			text = TransientConfig.translate(text);
		Label label = new Label(text);
		label.getStyleClass().add("labelConfiguration");
		label.setPadding(new Insets(3,20,3,10));
		stats.add(label, col, row);
	}

	private void afficheTendance() {
		// The trend canvas is sized to 30% of the header's width and 80% of its height.
		Canvas canvas = listSeances.get(0).getCanvasTendance(entete.getWidth() * 0.3, entete.getHeight() * 0.8);			
		entete.getChildren().add(canvas);
	}

	@FXML
	private void setFullScreen() {
		MenuController.setFullScreen();
	}
}
