/*
 * Shows a live BioPod channel on screen. On every frame an AnimationTimer plots the channel's
 * latest sample and the last RMS value on a 30-second sliding line chart. When the spectrum box is
 * ticked, the timer also takes a raw buffer, zero-pads it, runs an FFT and computes an RMS above a
 * stored baseline within a frequency band. It then refreshes the bar chart and the heat chart. The
 * buffer length is the static Fft.n, so the local arrays are reallocated whenever changeSizes
 * resizes it. The channel choice decides which raw BLE stream runs.
 */
package com.zalmetix.biostim.view.configuration;

import static com.zalmetix.biostim.comm.SondeBT.biopodA;
import static com.zalmetix.biostim.comm.SondeBT.biopodB;
import static com.zalmetix.biostim.comm.SondeBT.rawBiopodA;
import static com.zalmetix.biostim.comm.SondeBT.rawBiopodB;
import static com.zalmetix.biostim.utils.Fft.n;

import com.zalmetix.biostim.comm.SondeBT;
import com.zalmetix.biostim.comm.SondeBT.ActionBLEConnect;
import com.zalmetix.biostim.comm.SondeBT.RawDataBioPod;
import com.zalmetix.biostim.graph.FxUtils;
import com.zalmetix.biostim.graph.HeatChart;
import com.zalmetix.biostim.utils.Computer;
import com.zalmetix.biostim.utils.Fft;
import com.zalmetix.biostim.utils.Utils;
import com.zalmetix.biostim.view.Controller;

import java.io.FileWriter;

import javafx.animation.AnimationTimer;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.scene.chart.BarChart;
import javafx.scene.chart.LineChart;
import javafx.scene.chart.NumberAxis;
import javafx.scene.chart.XYChart;
import javafx.scene.chart.XYChart.Series;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.layout.HBox;

import jwave.exceptions.JWaveException;
import jwave.transforms.FastWaveletTransform;
import jwave.transforms.wavelets.symlets.Symlet20;

public class BiopodTest extends Controller {
	/**
	 * Width in seconds of the sliding window on the line chart.
	 */
	private static final double dureeVisu = 30;
	AnimationTimer timer;
	@FXML
	private CheckBox actif, checkFFT;
	@FXML
	private ComboBox<String> nbFft, blindage, voie;
	@FXML
	private Button save;
	@FXML
	private CheckBox octetTournant;
	@FXML
	private Label pertes;
	@FXML
	private LineChart<Number, Number> chart;
	@FXML
	private NumberAxis xAxis, yAxis;
	@FXML
	private ImageView ivHeatChart;
	HeatChart heatChart;
	@FXML
	private HBox hboxFft;
	@FXML
	private BarChart<String, Number> fft;
	@FXML
	private NumberAxis yFft;
	@FXML
	private TextField freqMin, freqMax;
	private static final int minFftAff = 10;
	private static final int maxFftAff = 250;
	private Series<Number, Number> series, series2;
	/**
	 * Zero-padding factor, a power of two from 1 to 16; only n / factBlindage samples of each FFT
	 * buffer are real data.
	 */
	int factBlindage = 1;
	int voieFft = 1;
	double rmsCalc = 0.0;
	int minFreq = minFftAff;
	int maxFreq = maxFftAff;

	/**
	 * These arrays have length n and are rebuilt in changeSizes, so a baseline set with setBase is
	 * lost on any size change.
	 */
	double[] base = new double[n];
	double[] r = new double[n];
	private static double[] real = new double[n];
	/**
	 * Largest displayed spectrum magnitude since the last reset; it only grows and sets the bar
	 * chart's upper bound.
	 */
	private double calibre = 0;
	/**
	 * Non-null exactly while a recording is open; enregistrer toggles it.
	 */
	public static FileWriter enregEnCours = null;

	@Override
	public void setMain() {
		initGraph();
		initHeatChart();
		initFft();
		// The listener is added before select(0), so the initial choice goes through changeVoie
		// and starts the matching raw stream.
		voie.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> changeVoie());
		voie.getSelectionModel().select(0);

		// Runs on the FX thread once per frame and does nothing while actif is unchecked.
		timer = new AnimationTimer() {
			public void handle(long now) {
				if (actif.isSelected()) {
					addDataToGraphique(voieFft == 1 ? biopodA : biopodB);
					if (checkFFT.isSelected()) {
						afficheAnalyse();
					}
				}
			}

		};
		timer.start();
	}

	@Override
	public void exitAction() {
		// Both raw streams are stopped because either may be the running one.
		SondeBT.commandeBLEConnect(ActionBLEConnect.stopBioPodRaw);
		SondeBT.commandeBLEConnect(ActionBLEConnect.stopBioPodRaw2);
		// A recording still running is stopped, so its file is closed.
		if (enregEnCours != null)
			enregistrer();
		if (timer != null) {
			timer.stop();
			timer = null;
		}
	}

	private void initGraph() {
		xAxis.setForceZeroInRange(false);
		xAxis.setAutoRanging(false);
		xAxis.setTickLabelsVisible(false);
		xAxis.setTickUnit(1);
		yAxis.setAutoRanging(true);
		yAxis.setForceZeroInRange(true);
		yAxis.setTickLabelsVisible(true);
		chart.setAnimated(false);
		chart.setCreateSymbols(false);
		chart.setLegendVisible(false);
		series = new Series<Number, Number>();
		chart.getData().add(series);
		series2 = new Series<Number, Number>();
		chart.getData().add(series2);
	}

	private void initHeatChart() {
		if (chart.getWidth() > 30) {
			// The heat chart gets the line chart's width and two thirds of its height.
			heatChart = new HeatChart(ivHeatChart, (int) chart.getWidth(), (int) chart.getHeight() * 2 / 3);
		} else {
			// chart pas encore initialisé.
			new Thread(() -> {
				Utils.sleep(50L);
				Platform.runLater(this::initHeatChart);
			}).start();
		}
	}

	private void initFft() {
		blindage.getItems().addAll("Non", "2*", "4*", "8*", "16*");
		blindage.getSelectionModel().select(0);
		blindage.getSelectionModel().selectedIndexProperty()
				.addListener((observable, oldValue, newValue) -> changeSizes());

		for (int i = 0; i < 10; i++) {
			// Offers sizes from 1 << 6 = 64 up to 1 << 15 = 32768.
			nbFft.getItems().add(Integer.toString(1 << (i + 6)));
		}
		nbFft.getSelectionModel().selectedIndexProperty().addListener((observable, oldValue, newValue) -> changeSizes());
		// Index 3 selects 512, and its listener calls changeSizes, which sets n to 512 with
		// padding "Non".
		nbFft.getSelectionModel().select(3);
		yFft.setAutoRanging(false);
		yFft.setForceZeroInRange(true);
		yFft.setTickLabelsVisible(true);
		fft.setAnimated(false);
		fft.setLegendVisible(false);
	}

	private void changeSizes() {
		// A blindage index from 0 to 4 gives a factor of 1 to 16. For example, 512 with "4*"
		// (index 2) gives n = 2048, of which 512 are real samples.
		factBlindage = 1 << blindage.getSelectionModel().getSelectedIndex();
		Fft.resetSize(Integer.parseInt(nbFft.getSelectionModel().getSelectedItem()) * factBlindage);
		base = new double[n];
		r = new double[n];
		real = new double[n];
	}

	private void changeVoie() {
		// Index 0 maps to channel 1 (A) and index 1 to channel 2 (B).
		voieFft = 1 + voie.getSelectionModel().getSelectedIndex();
		if (voieFft == 2) {
			SondeBT.commandeBLEConnect(ActionBLEConnect.stopBioPodRaw);
			SondeBT.commandeBLEConnect(ActionBLEConnect.startBioPodRaw2);
		} else {
			SondeBT.commandeBLEConnect(ActionBLEConnect.stopBioPodRaw2);
			SondeBT.commandeBLEConnect(ActionBLEConnect.startBioPodRaw);
		}
		resetCalibre();
	}

	@FXML
	private void activateFFT() {
		FxUtils.setVisibility(ivHeatChart, checkFFT.isSelected());
		FxUtils.setVisibility(hboxFft, checkFFT.isSelected());
	}

	private void addDataToGraphique(Double data) {
		double maintenant = (double) System.currentTimeMillis() / 1000;
		double debutAffichage = maintenant - dureeVisu;
		xAxis.setLowerBound(debutAffichage);
		xAxis.setUpperBound(maintenant);
		series.getData().add(new XYChart.Data<Number, Number>(maintenant, data));
		// Drops points older than the window, with a 10 ms margin; the point just added is always
		// inside, so the loop stops before the list empties.
		while (series.getData().get(0).getXValue().doubleValue() < debutAffichage - 0.01) {
			series.getData().remove(0);
		}
		// The RMS from the last FFT is drawn at 100000 times its value on the same axis; it stays
		// frozen while the spectrum is off.
		series2.getData().add(new XYChart.Data<Number, Number>(maintenant, rmsCalc * 100000));
		while (series2.getData().get(0).getXValue().doubleValue() < debutAffichage - 0.01) {
			series2.getData().remove(0);
		}
	}

	private void afficheAnalyse() {
		RawDataBioPod raw = voieFft == 1 ? rawBiopodA : rawBiopodB;
		// The spectrum is computed only when getTamponRaw returns true after filling the first n /
		// factBlindage entries.
		if (raw.getTamponRaw(real, n / factBlindage)) {
			// remplissage du reste du tampon avec des zeros
			for (int i = n / factBlindage; i < n; i++) {
				real[i] = 0;
			}
			// The imaginary part starts at zero because the input signal is real.
			double[] img = new double[n];

			chooseFft(real, img);
		}
	}

	void chooseFwt(double[] real) {
		try {
			FastWaveletTransform transform = new FastWaveletTransform(new Symlet20());
			double[] coefficients = transform.forward(real);

			// Rentrée des valeurs affichable dans le graphe.
			XYChart.Series<String, Number> series1 = new XYChart.Series<String, Number>();
			for (int i = 0; i < n; i++) {
				String label = Integer.toString(i);
				series1.getData().add(new XYChart.Data<String, Number>(label, coefficients[i]));
			}
			fft.getData().setAll(series1);
		} catch (JWaveException e) {
			// JWave errors are rethrown unchecked, while any other exception is only printed.
			throw new RuntimeException(e);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Lance la FFT et affiche le graphique
	 */
	void chooseFft(double[] real, double[] img) {
		// Fft.fft transforms in place, so real and img hold the spectrum afterwards.
		Fft.fft(real, img);
		for (int i = 0; i < n; i++) {
			r[i] = module(real[i], img[i]);
		}
		// Calcul du RMS sur la plage de fréquence retenue.
		rmsCalc = 0;
		// A frequency f maps to bin f * n / 2000 in integer arithmetic. With n = 512 the band
		// 10–250 Hz covers bins 2 to 63.
		for (int i = minFreq * n / 2000; i < maxFreq * n / 2000; i++) {
			// Subtracts the baseline and clamps negative differences to zero, so only the energy
			// above the baseline counts.
			double val = Math.max(0, r[i] - base[i]);
			rmsCalc += val * val;
		}
		rmsCalc = Math.sqrt(rmsCalc) / n;

		// Rentrée des valeurs affichable dans le graphe.
		XYChart.Series<String, Number> series1 = new XYChart.Series<String, Number>();
		int minv = minFftAff * n / 2000;
		int maxv = maxFftAff * n / 2000;
		// Above 2048 bins, only every pas-th bin is drawn; for n = 8192 that is one bin in 4.
		int pas = n > 2048 ? n / 2048 : 1;
		double max = 0;
		for (int i = minv; i < maxv; i += pas) {
			// The label is truncated to whole hertz. With n = 512, bin 2 gives 2 * 2000 / 512 = 7.
			int freq = i * 2000 / n;
			String label = Integer.toString(freq);
			max = Math.max(r[i], max);
			series1.getData().add(new XYChart.Data<String, Number>(label, r[i]));
		}
		if (max > calibre) {
			calibre = max;
			yFft.setUpperBound(calibre);
		}

		fft.getData().setAll(series1);
		if (heatChart != null) {
			// The heat chart gets the whole magnitude array together with the displayed bin range.
			heatChart.addLine(r, minv, maxv);
		}
	}

	@FXML
	public void resetCalibre() {
		// Also clears both line series, so a channel change starts the plot afresh.
		calibre = 0;
		if (heatChart != null)
			heatChart.resetCalibre();
		series.getData().clear();
		series2.getData().clear();
	}

	double module(double real, double img) {
		return Math.sqrt(real * real + img * img);
	}

	double phase(double real, double img) {
		return Math.atan2(img, real);
	}

	public void enregistrer() {
		try {
			if (enregEnCours == null) {
				// Opening a new recording replaces any earlier file with the same name.
				enregEnCours = new FileWriter(Computer.absolutePath + "raw_data_biopod.csv");
				save.setText("Stopper Enregistrement");
			} else {
				save.setText("Démarrer Enregistrement");
				enregEnCours.close();
				enregEnCours = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setOctetTournant() {
		// Sets a static flag, so it applies to every RawDataBioPod instance.
		RawDataBioPod.octetTournant = octetTournant.isSelected();
	}

	public void setBase() {
		// Freezes the current magnitudes as the baseline that chooseFft subtracts before its RMS.
		System.arraycopy(r, 0, base, 0, n);
	}

	public void setFreq() {
		// Non-numeric text makes parseInt throw NumberFormatException, leaving the band unchanged.
		minFreq = Integer.parseInt(freqMin.getText());
		// The spectrum ends at bin n, which stands for 2000 Hz.
		maxFreq = Math.min(2000, Integer.parseInt(freqMax.getText()));
	}

	@Override
	public void updateAffPertes(float pertesInst, int tramesParCoupure) {
		// Posted with runLater so the label is changed on the FX thread whatever thread reports
		// the losses.
		Platform.runLater(
				() -> pertes.setText(String.format("Pertes : %.1f%%, coupure toutes les %d trames)", pertesInst * 100, tramesParCoupure)));
	}


}
