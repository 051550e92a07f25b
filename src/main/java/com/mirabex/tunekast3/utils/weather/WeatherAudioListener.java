package com.mirabex.tunekast3.utils.weather;

/**
 * Hears how a weather audio request goes (AudioServiceController.startWeatherAudio).
 */
public interface WeatherAudioListener {

	/** What was playing before the weather audio, to restore when it stops; null once restored. */
	void setStoredAudioServiceState(Object audioServiceStoreData);

	void onFailReceiveWeather();

	void onFailReceiveLocation();

	void onAudioStopped();

	void onErrorFromService(String errorString);
}
