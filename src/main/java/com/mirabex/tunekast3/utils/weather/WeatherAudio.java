package com.mirabex.tunekast3.utils.weather;

/**
 * The weather service's answer for a location: the lead, forecast and pre-roll audio parts, played
 * in that order, and how far that has got.
 */
public class WeatherAudio {

	private final String leadAudioUrl;
	private final String forecastAudioUrl;
	private final String preRollAudioUrl;
	private boolean leadAudioStarted;
	private boolean forecastAudioStarted;
	private boolean preRollAudioStarted;
	private boolean leadAudioPlayError;
	private boolean forecastAudioPlayError;

	public WeatherAudio(String leadAudioUrl, String forecastAudioUrl, String preRollAudioUrl) {
		this.leadAudioUrl = leadAudioUrl;
		this.forecastAudioUrl = forecastAudioUrl;
		this.preRollAudioUrl = preRollAudioUrl;
	}

	/** Marks the next part that has not started as started and gives its address; null after the last. */
	public String startNextPart() {
		if (!leadAudioStarted) {
			leadAudioStarted = true;
			return leadAudioUrl;
		}
		if (!forecastAudioStarted) {
			forecastAudioStarted = true;
			return forecastAudioUrl;
		}
		if (!preRollAudioStarted) {
			preRollAudioStarted = true;
			return preRollAudioUrl;
		}
		return null;
	}

	public boolean isLeadAudioStarted() {
		return leadAudioStarted;
	}

	public boolean isForecastAudioStarted() {
		return forecastAudioStarted;
	}

	public boolean isPreRollAudioStarted() {
		return preRollAudioStarted;
	}

	public boolean isLeadAudioPlayError() {
		return leadAudioPlayError;
	}

	public void setLeadAudioPlayError(boolean leadAudioPlayError) {
		this.leadAudioPlayError = leadAudioPlayError;
	}

	public boolean isForecastAudioPlayError() {
		return forecastAudioPlayError;
	}

	public void setForecastAudioPlayError(boolean forecastAudioPlayError) {
		this.forecastAudioPlayError = forecastAudioPlayError;
	}
}
