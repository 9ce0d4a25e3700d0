/*
 * Opens the Biopod test view from the menu and swaps SondeBT's private os stream for a byte
 * buffer, so the one-letter commands the view writes can be read back. R1 frames go to SondeBT's
 * private decodeTrame by reflection, numbered by the shared counter. The tests cover channel
 * switching and the 30 s window, the FFT graph and heat map, band RMS and scaling, the loss
 * display, the rotating-byte option, CSV recording and leaving the view. The last test checks
 * Fft.fft on a known signal. Each test starts with the view freshly opened and the buffer empty,
 * and the original stream is restored at the end.
 */
package com.zalmetix.biostim.view.configuration;

import static org.junit.jupiter.api.Assertions.*;

import com.zalmetix.biostim.Appli;
import com.zalmetix.biostim.Main;
import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Fft;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.stream.Stream;

import javafx.geometry.Bounds;
import javafx.scene.Node;
import javafx.scene.chart.*;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.*;
import javafx.scene.image.*;

import org.junit.jupiter.api.*;

/** Menu > configuration > test Biopod, trames R1 remises au decodeur de SondeBT. */
class BiopodTestTest {
	/** Tient lieu de l'entree du programme Bluetooth : n/o = start/stopBioPodRaw, p/q = ...Raw2. */
	static ByteArrayOutputStream cmd = new ByteArrayOutputStream();
	/**
	 * The reflected field and its original value, put back in accueil.
	 */
	static Field os;
	static Object osAvant;
	static BiopodTest vue;
	static int compteur;

	/**
	 * Wraps checked exceptions so the helper can be used inside lambdas and conditions.
	 */
	static <T> T fx(Callable<T> c) {
		try {
			return Appli.surFx(c);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@SuppressWarnings("unchecked")
	static <T> T id(String id) {
		// Looks only in the centre pane; the unchecked cast fails at the caller if the node has
		// another type.
		return (T) Main.mainLayout.getCenter().lookup("#" + id);
	}

	static void clic(String texte) {
		fx(() -> {
			// Every button whose text matches is fired, not only the first.
			for (Node b : Main.mainLayout.getCenter().lookupAll(".button"))
				if (texte.equals(((Button) b).getText()))
					((Button) b).fire();
			return null;
		});
	}

	static String hex(int v) {
		return String.format("%02x%02x%02x%02x", v & 255, v >> 8 & 255, v >> 16 & 255, v >>> 24);
	}

	/** Une trame R1 : echantillons puis compteur. */
	static void r1(double... s) throws Exception {
		String t = "R1;";
		for (double x : s)
			t += hex(Float.floatToIntBits((float) x));
		// Each frame takes the next counter value, so frames look consecutive unless a test resets
		// compteur.
		trame(t + hex(compteur++));
	}

	static void trame(String t) throws Exception {
		Method m = SondeBT.class.getDeclaredMethod("decodeTrame", String.class);
		m.setAccessible(true);
		m.invoke(null, t);
	}

	static void sinus(double amp, int nb) throws Exception {
		double[] s = new double[32];
		for (int k = 0; k < nb; k++) {
			// 50 Hz sampled at 2000 Hz, sent in frames of 32 samples; a remainder shorter than 32
			// is never sent.
			s[k % 32] = amp * Math.sin(2 * Math.PI * 50 * k / 2000);
			if (k % 32 == 31) r1(s);
		}
	}

	static Series<?, ?> serie(String id, int i) {
		return ((XYChart<?, ?>) id(id)).getData().get(i);
	}

	@BeforeAll
	static void demarre() throws Exception {
		Appli.demarre();
		os = SondeBT.class.getDeclaredField("os");
		os.setAccessible(true);
		osAvant = os.get(null);
		// From here on, the commands SondeBT writes land in cmd.
		os.set(null, cmd);
	}

	@BeforeEach
	void ouvre() {
		cmd.reset();
		fx(() -> {
			Main.menu.configButton.fire();
			((Button) id("biopodTestButton")).fire();
			return null;
		});
		vue = (BiopodTest) Main.currentController;
		assertTrue(Main.menu.configButton.isSelected());
		// Opening the view writes q and then n.
		assertTrue(cmd.toString().endsWith("qn"));
		cmd.reset();
	}

	@AfterAll
	static void accueil() throws Exception {
		fx(() -> {
			Main.menu.goToHome();
			return null;
		});
		os.set(null, osAvant);
	}

	@Test
	void voieEtNiveau() {
		SondeBT.biopodA = 12.34;
		// Waits until channel A has been plotted a few times before switching.
		vrai(() -> serie("chart", 0).getData().size() > 2);
		fx(() -> {
			((ComboBox<?>) id("voie")).getSelectionModel().select(1);
			// Switching to channel 1 writes o and p and clears both series; switching back adds q
			// and n.
			assertEquals("op", cmd.toString());
			assertTrue(serie("chart", 0).getData().isEmpty() && serie("chart", 1).getData().isEmpty());
			((ComboBox<?>) id("voie")).getSelectionModel().select(0);
			assertEquals("opqn", cmd.toString());
			// un point vieux de 40 s sort de la fenetre
			NumberAxis x = id("xAxis");
			((Series<Number, Number>) serie("chart", 0)).getData().add(new XYChart.Data<>(x.getUpperBound() - 40, 0));
			return null;
		});
		vrai(() -> serie("chart", 0).getData().size() > 3);
		fx(() -> {
			NumberAxis x = id("xAxis");
			// The window spans 30 s, and every remaining point, including the 40 s-old one just
			// added, must lie inside it.
			assertEquals(30, x.getUpperBound() - x.getLowerBound(), 1e-6);
			for (XYChart.Data<?, ?> d : serie("chart", 0).getData()) {
				assertTrue(((Number) d.getXValue()).doubleValue() > x.getLowerBound() - 0.02);
				assertEquals(12.34, d.getYValue());
			}
			return null;
		});
	}

	@Test
	void fftEtCarteDeChaleur() throws Exception {
		fx(() -> {
			((CheckBox) id("checkFFT")).fire();
			return null;
		});
		// Checking FFT shows the FFT box and brings the heat map into the layout.
		assertTrue(((Node) id("hboxFft")).isVisible() && ((Node) id("ivHeatChart")).isManaged());
		sinus(1, 512);
		vrai(() -> vue.heatChart != null && vue.rmsCalc > 0);
		fx(() -> {
			XYChart.Data<?, ?> pic = null;
			for (XYChart.Data<?, ?> d : serie("fft", 0).getData())
				if (pic == null || ((Number) d.getYValue()).doubleValue() > ((Number) pic.getYValue()).doubleValue()) pic = d;
			// The spectrum's x values are category strings, so the highest point must be at "50".
			assertEquals("50", pic.getXValue());
			((CheckBox) id("actif")).setSelected(false);
			return null;
		});
		// le graphe FFT, une fois place, tient dans la scene sous la carte de chaleur
		Node f = id("fft"), iv = id("ivHeatChart");
		vrai(() -> {
			Bounds carte = iv.localToScene(iv.getBoundsInLocal()), graphe = f.localToScene(f.getBoundsInLocal());
			return carte.getHeight() > 0 && graphe.getMinY() >= carte.getMaxY() && graphe.getHeight() > 100 && graphe.getMaxY() <= f.getScene().getHeight();
		});
		// une colonne de la carte par point de la courbe
		int[] avant = fx(this::colonnesEtPoints);
		// A few new points must appear while updates are on; they are then paused again so both
		// counts are read together.
		fx(() -> { ((CheckBox) id("actif")).setSelected(true); return null; });
		Appli.attend(() -> fx(this::colonnesEtPoints)[1] > avant[1] + 2, 5000);
		fx(() -> { ((CheckBox) id("actif")).setSelected(false); return null; });
		int[] apres = fx(this::colonnesEtPoints);
		// Each new chart point adds exactly one heat-map column.
		assertEquals(apres[1] - avant[1], apres[0] - avant[0]);
		fx(() -> { ((CheckBox) id("actif")).setSelected(true); return null; });

		double tout = fx(() -> vue.rmsCalc);
		// A band of 100..200 Hz leaves out the 50 Hz tone, so the RMS falls below a tenth.
		bande("100", "200");
		vrai(() -> vue.rmsCalc < tout / 10);
		clic("Base");
		// After Base, the same 10..250 Hz signal gives an RMS of exactly 0.
		bande("10", "250");
		vrai(() -> vue.rmsCalc == 0);

		double echelle = fx(() -> ((NumberAxis) id("yFft")).getUpperBound());
		// With n = 512 at 2000 Hz, 50 Hz falls at 50 × 512 / 2000 = 12.8, so bin 13; the axis
		// bound stays until Echelles is clicked.
		sinus(0.1, 512);
		// bin 13 = 50 Hz pour n = 512
		vrai(() -> vue.r[13] < 100);
		assertEquals(echelle, fx(() -> ((NumberAxis) id("yFft")).getUpperBound()));
		clic("Echelles");
		vrai(() -> ((NumberAxis) id("yFft")).getUpperBound() < echelle / 5);

		fx(() -> {
			((ComboBox<?>) id("nbFft")).getSelectionModel().select(4);
			// Item 4 of nbFft gives 1024 points, and the blindage choice then brings Fft.n to
			// 4096.
			assertEquals(1024, Fft.n);
			((ComboBox<?>) id("blindage")).getSelectionModel().select(2);
			return null;
		});
		assertEquals(4096, Fft.n);
		sinus(1, 1024);
		// 20..512 un bin sur 2
		vrai(() -> serie("fft", 0).getData().size() == 246);
	}

	static void bande(String min, String max) throws Exception {
		fx(() -> {
			((TextField) id("freqMin")).setText(min);
			((TextField) id("freqMax")).setText(max);
			return null;
		});
		clic("Bande");
	}

	/**
	 * Re-evaluates the condition on the FX thread for up to 5 s.
	 */
	static void vrai(Callable<Boolean> c) {
		Appli.attend(() -> fx(c), 5000);
	}

	int[] colonnesEtPoints() {
		int c = 0;
		Image im = ((ImageView) id("ivHeatChart")).getImage();
		// Counts the columns whose top pixel is not ARGB 0.
		for (int x = 0; x < im.getWidth(); x++)
			if (im.getPixelReader().getArgb(x, 0) != 0) c++;
		return new int[] { c, serie("chart", 0).getData().size() };
	}

	@Test
	void pertesEtOctetTournant() throws Exception {
		compteur = 0;
		for (int i = 0; i < 100; i++)
			r1();
		compteur = 300;
		// Jumping from counter 99 to 300 must show 60.0 % loss.
		r1();
		vrai(() -> ((Label) id("pertes")).getText().startsWith(String.format("Pertes : %.1f%%", 60.0)));
		// aucun controle des deux lignes n'est retreci une fois le texte des pertes affiche
		vrai(() -> Stream.of("save", "pertes").flatMap(c -> ((Node) id(c)).getParent().getChildrenUnmodifiable().stream())
				.allMatch(n -> n.getLayoutBounds().getWidth() >= n.prefWidth(-1) - 0.5));
		fx(() -> {
			((CheckBox) id("octetTournant")).fire();
			return null;
		});
		// Between the two clicks, this 8-byte frame is read as the two samples 1.5 and 2.5, with
		// no counter.
		trame("R1;0000c03f00002040");
		double[] t = new double[2];
		assertTrue(SondeBT.rawBiopodA.getTamponRaw(t, 2));
		assertArrayEquals(new double[] { 1.5, 2.5 }, t);
		fx(() -> {
			((CheckBox) id("octetTournant")).fire();
			return null;
		});
		// After the second click the static flag must be true.
		assertTrue(SondeBT.RawDataBioPod.octetTournant);
	}

	@Test
	void enregistrement() throws Exception {
		Path csv = Path.of(Computer.absolutePath, "raw_data_biopod.csv");
		Files.deleteIfExists(csv);
		Button save = id("save");
		// Only the frame sent between the two clicks is written, one %f value per line with CRLF
		// endings; the button text then returns to its start label.
		fx(() -> { save.fire(); return null; });
		r1(1.5, -2.25);
		fx(() -> { save.fire(); return null; });
		r1(7);
		assertEquals(String.format("%f\r\n%f\r\n", 1.5, -2.25), Files.readString(csv));
		assertEquals("Démarrer Enregistrement", save.getText());
	}

	@Test
	void sortie() {
		fx(() -> {
			Main.menu.homeButton.fire();
			return null;
		});
		// Leaving for home writes o and q and drops the view's timer.
		assertEquals("oq", cmd.toString());
		assertNull(vue.timer);
	}

	@Test
	void fftSpectreConnu() {
		double[] re = new double[64], im = new double[64];
		for (int i = 0; i < 64; i++)
			re[i] = Math.cos(2 * Math.PI * 5 * i / 64) + 0.5;
		Fft.fft(re, im);
		// Every other bin must have a magnitude of 0 within 1e-9.
		for (int k = 0; k < 64; k++)
			assertEquals(k == 0 || k == 5 || k == 59 ? 32 : 0, Math.hypot(re[k], im[k]), 1e-9);
	}
}
