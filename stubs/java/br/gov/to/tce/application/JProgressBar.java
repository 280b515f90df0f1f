/*
 * Maps value/maximum to the bar's fraction, and hands the update to the JavaFX thread when called
 * from another thread.
 */
package br.gov.to.tce.application;

import javafx.application.Platform;
import javafx.scene.control.ProgressBar;

/**
 * Stand-in for the core library's JProgressBar: a JavaFX ProgressBar driven by a value out of a
 * maximum, from any thread. A negative value shows the bar as indeterminate.
 */
public class JProgressBar {

	private final ProgressBar progressBar;
	int maximum = 100;

	public JProgressBar(ProgressBar progressBar) {
		this.progressBar = progressBar;
	}

	public void setMaximum(int maximum) {
		this.maximum = maximum;
	}

	public void setValue(double value) {
		double progresso = value < 0 ? ProgressBar.INDETERMINATE_PROGRESS : value / maximum;
		if (Platform.isFxApplicationThread()) {
			progressBar.setProgress(progresso);
		} else {
			Platform.runLater(() -> progressBar.setProgress(progresso));
		}
	}
}
