/*
 * Tests the patient review screen end to end on the JavaFX thread, from choosing sessions in the
 * summary view to curves, hover values, averaging, markers, repeat buttons, scrolling and PDF
 * printing. A single setup writes one patient with five sessions that share one curve file, then
 * each test opens the review through the menu with the helper ouvre, which stores the controller
 * in rc. The helpers champ and courbe read private controller fields by reflection, so they only
 * work after rc is set. Mouse and scroll events are built by hand and passed straight to the node
 * handlers.
 */
package com.zalmetix.biostim.view.patient;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmetix.biostim.Appli;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.zdata.Patient;
import com.zalmetix.biostim.zdata.Seance;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.canvas.Canvas;
import javafx.scene.control.*;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.ScrollEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.shape.Polyline;
import javafx.stage.Window;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RevoirTest {
	/**
	 * Controller of the screen opened last, set by ouvre or directly by a test; champ reads from
	 * it.
	 */
	static RevoirController rc;

	/** Patient 42 : 5 seances sur la meme courbe de 6 s, sauf la 2e dont le fichier manque ; la 1re a stats, tendance et ruban. */
	@BeforeAll
	static void donnees() throws Exception {
		Appli.demarre();
		Path rep = Path.of(Main.getConfig().getRepPatients());
		Files.createDirectories(rep.resolve("seances"));
		String t = "", a = "", m = "";
		// 60 samples at times 0 to 590 in steps of 10; channel 1 sits at 100, 200 then 600 for 20
		// samples each, while channel 2 and movement stay at 500.
		for (int i = 0; i < 60; i++) {
			t += "," + i * 10;
			a += "," + new int[] {100, 200, 600}[i / 20];
			m += ",500";
		}
		// substring(1) drops the leading comma each string was built with; one event E1 is placed
		// at time 100.
		Files.writeString(rep.resolve("seances/revoir_c.json"), "{temps:[" + t.substring(1) + "],niveauVoie1:[" + a.substring(1)
				+ "],niveauVoie2:[" + m.substring(1) + "],mvt:[" + m.substring(1) + "],tempsEvt:[100],events:['E1']}");
		String s = "";
		// Session 1 points at absente.json, which is never written, so it tests a missing curve;
		// only session 0 gets a deficit of 120, the others -1.
		for (int k = 0; k < 5; k++)
			s += ",{date:'d" + k + "',max:80,max2:60,maxAff:3800,maxAff2:3,intTonus:5,courbeSauvee:'" + (k == 1 ? "absente" : "revoir_c") + ".json',tendance:[1,3],"
					+ "deficitContractionPourMille:" + (k == 0 ? 120 : -1) + ",prog:{voieBFB2:1,pages:[{profil:{temps:[0,1,2],val:[0,1,0],type:2}}]}}";
		Files.writeString(rep.resolve("revoir_test.json"), "{id:42,nom:'Revoir',prenom:'Ana',seances:[" + s.substring(1) + "]}");
	}

	@AfterAll
	static void fin() throws Exception {
		Appli.surFx(() -> {
			// The window list is copied first because hiding a window changes it; every window
			// except the main stage is closed.
			new ArrayList<>(Window.getWindows()).stream().filter(w -> w != Main.primaryStage).forEach(Window::hide);
			Main.menu.goToHome();
			return null;
		});
	}

	static Node n(String id) {
		// lookup searches only the centre of the main layout and returns null when no node has
		// that id.
		return Main.mainLayout.getCenter().lookup("#" + id);
	}

	/**
	 * Reads a private field of rc, so it fails with a NullPointerException if no controller has
	 * been set.
	 */
	static Object champ(String nom) throws Exception {
		Field f = RevoirController.class.getDeclaredField(nom);
		f.setAccessible(true);
		return f.get(rc);
	}

	@SuppressWarnings("unchecked")
	static Polyline courbe(String liste, int i) throws Exception {
		return ((List<Polyline>) champ(liste)).get(i);
	}

	/** Menu > patient, choix du patient 42 et des seances idx, Revoir. */
	static void ouvre(int... idx) throws Exception {
		Appli.surFx(() -> {
			Main.menu.patientButton.fire();
			@SuppressWarnings("unchecked")
			ComboBox<Patient> p = (ComboBox<Patient>) n("patients");
			// Selects every patient whose label contains (42); the setup creates exactly one.
			p.getItems().stream().filter(x -> x.getNameAndId().contains("(42)")).forEach(p.getSelectionModel()::select);
			var sm = ((ListView<?>) n("seances")).getSelectionModel();
			for (int i : idx)
				sm.select(i);
			((Button) n("revoirButton")).fire();
			return null;
		});
		// With five sessions the summary shows a selection popup instead of opening the review, so
		// there is no review controller to wait for.
		if (idx.length > 4)
			return;
		// Waits up to 5000 ms for the controller to change and for the graph to be put into the
		// scroll pane, then reads the controller on the FX thread.
		Appli.attend(() -> Main.currentController instanceof RevoirController && ((ScrollPane) n("scrollPaneRevoir")).getContent() != null, 5000);
		rc = Appli.surFx(() -> (RevoirController) Main.currentController);
	}

	static double x(double t) {
		double w = ((ScrollPane) n("scrollPaneRevoir")).getWidth();
		// Screen x of time t with the scroll at 0: an offset of 20% of the width plus one
		// twentieth of the width per second; with a width of 1000, t = 1 gives 200 + 50 = 250.
		return w * 0.2 + t * w / 20;
	}

	/** Souris sur la zone du graphe a l'instant t (hvalue 0). */
	static void souris(javafx.event.EventType<MouseEvent> type, MouseButton b, double t) throws Exception {
		ScrollPane sp = (ScrollPane) n("scrollPaneRevoir");
		// Scene and screen coordinates are the same, at height 300 inside the graph.
		MouseEvent e = new MouseEvent(type, x(t), 300, x(t), 300, b, 1, false, false, false, false, false, false, false, false, false, true, null);
		Appli.surFx(() -> {
			// The handler is called directly instead of dispatching the event, so the scroll pane
			// must already have its handlers set.
			if (type == MouseEvent.MOUSE_MOVED)
				sp.getOnMouseMoved().handle(e);
			else
				sp.getOnMouseClicked().handle(e);
			return null;
		});
	}

	static void menuContextuel(int item, double t) throws Exception {
		souris(MouseEvent.MOUSE_CLICKED, MouseButton.SECONDARY, t);
		Appli.surFx(() -> {
			// get() throws if the right click did not show a context menu.
			ContextMenu c = (ContextMenu) Window.getWindows().stream().filter(w -> w instanceof ContextMenu && w.isShowing()).findFirst().get();
			c.getItems().get(item).fire();
			c.hide();
			return null;
		});
	}

	@Test
	void bilanChoisitPatientEtSeances() throws Exception {
		// Five sessions are too many for the review, so the popup is logged and the controller
		// does not change.
		ouvre(0, 1, 2, 3, 4);
		assertEquals("Revoir Ana (42)", Main.getCurrentPatient().getNameAndId());
		assertEquals("Revoir Ana (42)", ((Label) Main.mainLayout.getLeft().lookup("#vignette")).getText());
		assertTrue(Appli.log().contains("popup : Choisir de 1"));
		assertFalse(Main.currentController instanceof RevoirController);
		ouvre(2);
		// Opening again replaces the previous choice instead of adding to it.
		assertEquals(1, RevoirController.listSeances.size());
	}

	@Test
	void uneSeanceCourbesStatsTendanceRuban() throws Exception {
		ouvre(0);
		Pane root = (Pane) champ("animRoot");
		assertTrue(Appli.surFx(() -> ((Pane) n("entete")).getChildren().stream().anyMatch(c -> c instanceof GridPane)
				&& ((Pane) n("entete")).getChildren().stream().anyMatch(c -> c instanceof Canvas)));
		assertTrue(root.getChildren().stream().anyMatch(c -> c.getStyleClass().contains("rubanBleu")));
		assertTrue(root.getChildren().stream().anyMatch(c -> c instanceof Label && "E1".equals(((Label) c).getText())));
		// 120 coordinates means 60 points, one x and one y for each sample.
		assertEquals(120, courbe("courbesVoie1", 0).getPoints().size());
		// survol : 100 pour mille de 80, moins le tonus 5
		souris(MouseEvent.MOUSE_MOVED, MouseButton.NONE, 0.5);
		CheckBox cb = ((List<CheckBox>) champ("checkBoxes")).get(0);
		// Channel 2 has no tonus subtracted: 500 per mille of 60 gives 30.
		assertTrue(cb.getText().contains("Val: A=3 / B=30"), cb.getText());
		Appli.surFx(() -> {
			((CheckBox) n("checkA")).fire();
			cb.fire();
			return null;
		});
		// Unticking channel A and then the session's own box hides both of its curves.
		assertFalse(courbe("courbesVoie1", 0).isVisible());
		assertFalse(courbe("courbesVoie2", 0).isVisible());
	}

	@Test
	void plusieursSeancesUneCouleurChacune() throws Exception {
		ouvre(0, 1, 2, 3);
		// With several sessions only channel A stays ticked and the statistics grid is not drawn.
		assertFalse(((CheckBox) n("checkB")).isSelected());
		assertFalse(((CheckBox) n("checkMvt")).isSelected());
		assertFalse(((Pane) n("entete")).getChildren().stream().anyMatch(c -> c instanceof GridPane));
		for (int i = 0; i < 4; i++)
			assertTrue(courbe("courbesVoie1", i).getStyle().contains(RevoirController.couleurs.get(i)));
		// la seance sans fichier garde sa place, sans courbe
		assertEquals(List.of(120, 0, 120), List.of(courbe("courbesVoie1", 0).getPoints().size(), courbe("courbesVoie1", 1).getPoints().size(),
				courbe("courbesVoie1", 2).getPoints().size()));
		assertTrue(((List<CheckBox>) champ("checkBoxes")).get(2).getText().startsWith("d2\n"));
	}

	@Test
	void moyenneSurvolEtMarqueurs() throws Exception {
		ouvre(0);
		// y of the first movement point, kept to check that averaging leaves this curve alone.
		double yMvt = courbe("courbesVoieMvt", 0).getPoints().get(1);
		Appli.surFx(() -> {
			((CheckBox) n("moyenne")).fire();
			return null;
		});
		// chaque case : une valeur par periode, (3 + 11 + 43) / 3
		souris(MouseEvent.MOUSE_MOVED, MouseButton.NONE, 1.2);
		// Levels 100, 200 and 600 per mille of 80, minus tonus 5, give 3, 11 and 43.
		assertTrue(((List<CheckBox>) champ("checkBoxes")).get(0).getText().contains("A=19 /"));
		assertEquals(yMvt, courbe("courbesVoieMvt", 0).getPoints().get(1), 0.01);
		souris(MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 1);
		assertEquals(1.0, (Double) champ("marqueurStartTime"), 0.01);
		// A second left click at the same time clears the start marker.
		souris(MouseEvent.MOUSE_CLICKED, MouseButton.PRIMARY, 1);
		assertNull(champ("marqueurStartTime"));
		// une borne qui croise l'autre l'efface
		menuContextuel(1, 1.5);
		menuContextuel(0, 1.8);
		assertNull(champ("tStopPrint"));
		// A stop at 1.5 before the start at 1.8 clears the start and keeps the new stop.
		menuContextuel(1, 1.5);
		assertNull(champ("tStartPrint"));
		assertEquals(1.5, (Double) champ("tStopPrint"), 0.01);
	}

	@Test
	void boutonsRepetesEtDefilement() throws Exception {
		ouvre(0);
		Label v1 = (Label) n("valLimMax1"), v2 = (Label) n("valLimMax2");
		Button[] b = Appli.surFx(() -> n("hboxLimMax1").lookupAll(".button").toArray(new Button[0]));
		Button[] b2 = Appli.surFx(() -> n("hboxLimMax2").lookupAll(".button").toArray(new Button[0]));
		appuie(b[0], true);
		// Pressing and releasing at once moves the value down by one step from 3800; after 600 ms
		// it has not repeated.
		appuie(b[0], false);
		Thread.sleep(600);
		assertEquals("3700", v1.getText());
		appuie(b[1], true);
		// Holding the button repeats until 4000, and 300 ms more show that 4000 is the upper
		// limit.
		Appli.attend(() -> "4000".equals(v1.getText()), 3000);
		Thread.sleep(300);
		appuie(b[1], false);
		assertEquals("4000", v1.getText());
		appuie(b2[0], true);
		// The channel 2 limit goes down from 3 and stays at 1, its floor.
		Appli.attend(() -> "1".equals(v2.getText()), 3000);
		Thread.sleep(300);
		appuie(b2[0], false);
		assertEquals("1", v2.getText());
		ScrollPane sp = (ScrollPane) n("scrollPaneRevoir");
		ScrollEvent e = new ScrollEvent(ScrollEvent.SCROLL, 0, 0, 0, 0, false, false, false, false, false, false, 0, -40, 0, -40,
				ScrollEvent.HorizontalTextScrollUnits.NONE, 0, ScrollEvent.VerticalTextScrollUnits.NONE, 0, 0, null);
		Appli.surFx(() -> {
			sp.getOnScroll().handle(e);
			return null;
		});
		// A wheel delta of -40 moves the horizontal position to 2.
		assertEquals(2, sp.getHvalue(), 0.01);
		Appli.surFx(() -> {
			sp.setHvalue(4);
			return null;
		});
		double w = sp.getWidth();
		// The formula simplifies to 4w/20 + w/2 - 200; with a width of 1000 the node sits at 200 +
		// 500 - 200 = 500.
		assertEquals(4 / 5.9 * (5.9 * w / 20) + w / 2 - 200, ((Node) champ("waiting")).getLayoutX(), 1);
	}

	static void appuie(Button b, boolean presse) throws Exception {
		// The pressed event reports the primary button as down and the released one reports it as
		// up.
		MouseEvent e = new MouseEvent(b, b, presse ? MouseEvent.MOUSE_PRESSED : MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, MouseButton.PRIMARY,
				1, false, false, false, false, presse, false, false, false, false, false, null);
		Appli.surFx(() -> {
			if (presse)
				b.getOnMousePressed().handle(e);
			else
				b.getOnMouseReleased().handle(e);
			return null;
		});
	}

	@Test
	void imprimeEntreLesBornes() throws Exception {
		ouvre(0);
		menuContextuel(0, 1);
		menuContextuel(1, 4);
		int avant = Appli.log().length();
		Appli.surFx(() -> {
			((Button) n("printButton")).fire();
			return null;
		});
		// Only log text written after the click counts, so a PDF path from an earlier test cannot
		// match; waits up to 10000 ms.
		Appli.attend(() -> Appli.log().substring(avant).contains(".pdf"), 10000);
		String log = Appli.log().substring(avant);
		// The path runs from the patient's pdf folder to the end of the first .pdf in the new log
		// text, including its 4 characters.
		String chemin = log.substring(log.indexOf(Main.getConfig().getRepPatients() + "/pdf/Revoir Ana (42)_"), log.indexOf(".pdf") + 4);
		try (PDDocument doc = Loader.loadPDF(new File(chemin))) {
			var res = doc.getPage(0).getResources();
			List<Integer> largeurs = new ArrayList<>();
			for (var nom : res.getXObjectNames())
				largeurs.add(((PDImageXObject) res.getXObject(nom)).getWidth());
			// The printed range of 3 s at screen scale is 3w/20 pixels; with a width of 1000 the
			// image is expected near 146 pixels, within 2.
			double px = 3 * x(1) - 3 * x(0);
			assertTrue(largeurs.stream().anyMatch(l -> Math.abs(l - (px - 4)) <= 2), largeurs + " / " + px);
		}
	}

	@Test
	void stopRevientAuBilan() throws Exception {
		// The session whose curve file is missing still opens the review.
		ouvre(1);
		Appli.surFx(() -> {
			((Button) n("stopButton")).fire();
			return null;
		});
		assertTrue(Main.currentController instanceof bilanViewController);
		assertNotNull(Main.mainLayout.getLeft());
		// The summary comes back with all five sessions listed.
		assertEquals(5, ((ListView<?>) n("seances")).getItems().size());
	}

	@Test
	void casesDeMoyenneEtGetNivAuxBords() throws Exception {
		rc = new RevoirController();
		Seance s = Patient.getPatients().stream().filter(p -> p.getNameAndId().contains("(42)")).findFirst().get().getSeances().get(0);
		Field f = RevoirController.class.getDeclaredField("profil");
		f.setAccessible(true);
		// decodeJSON needs the profile, whose times 0 to 2 give a 2 s period; it is set by
		// reflection because no screen is opened.
		f.set(rc, s.getProg().getFirstProfil());
		rc.decodeJSON(s, 80, 60);
		double[] m1 = ((List<double[]>) champ("tabMoyenne1")).get(0);
		int[] nb = ((List<int[]>) champ("tabNbVal")).get(0);
		// 6 s sur une periode de 2 s : delta = 5.9 / 60 + 0.03, 15 cases, chacune vue 3 fois
		assertEquals(15, nb.length);
		for (int i = 0; i < 15; i++)
			assertEquals(19, m1[i] / nb[i], 1e-9, "case " + i + " nbVal " + nb[i]);
		Method g = RevoirController.class.getDeclaredMethod("getNiv", double.class, double[].class, double[].class);
		g.setAccessible(true);
		double[] t = {1, 2}, v = {10, 20};
		// Before the first time the first value is returned, and past the last time the last one.
		assertEquals(10, g.invoke(rc, -1., t, v));
		// Between two times the later value is returned, with no interpolation.
		assertEquals(20, g.invoke(rc, 1.5, t, v));
		assertEquals(20, g.invoke(rc, 9., t, v));
		// Empty arrays give 0.
		assertEquals(0, g.invoke(rc, 0., new double[0], new double[0]));
	}
}
