package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.SparseArray;

import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAdBeforeStreamFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceAlarmIntroFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceBreakingNewsFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceEpisodeFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceRadioFilter;
import com.mirabex.tunekast3.broadcastfilters.MediaServiceWeatherAudioFilter;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.location.LocationProvider;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.modules.NielsenHelper;
import com.mirabex.tunekast3.utils.weather.WeatherAudio;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Plays all the app's audio on one MediaPlayer. The loaded audio has a context (radio stream,
 * episode, ad before stream, breaking news, weather, alarm intro) and a state, and every player event
 * goes to the filter of the loaded context, which tells the UI through updateUi.
 */
@Singleton
public class AudioServiceController {

	// audio contexts: each filter's getFilterContext()
	public static final int CONTEXT_RADIO = 0;
	public static final int CONTEXT_EPISODE = 1;
	public static final int CONTEXT_AD_BEFORE_STREAM = 2;
	public static final int CONTEXT_BREAKING_NEWS = 4;
	public static final int CONTEXT_WEATHER = 6;
	public static final int CONTEXT_ALARM_INTRO = 7;

	// states
	public static final int STATE_STOPPED = 0;
	public static final int STATE_PLAYING = 1;
	public static final int STATE_BUFFERING = 2;
	public static final int STATE_PAUSED = 3;

	// stop contexts
	public static final int STOP_BY_USER = 0;
	public static final int STOP_BY_END = 1;
	public static final int STOP_BY_INTERRUPT = 2;
	public static final int STOP_BY_ERROR = 3;

	// preroll requests of an episode
	public static final int PREROLL_NONE = 0;
	public static final int PREROLL_IN_PROGRESS = 4;

	// steps of a radio play: the ad before stream, the breaking news, the stream
	private static final int STEP_AD_BEFORE_STREAM = 0;
	private static final int STEP_BREAKING_NEWS = 1;
	private static final int STEP_STREAM = 2;

	private static final int BREAKING_NEWS_UI_UPDATE_PERIOD = 1000;

	/** Whether the ad before stream or the breaking news of a radio play are being processed. */
	public static class StateController {
		private boolean audioAdPlayed;
		private boolean breakingNewsPlaying;

		public boolean isProcessingPreRollAudio() {
			return audioAdPlayed;
		}

		public void setAudioAdPlayed(boolean audioAdPlayed) {
			this.audioAdPlayed = audioAdPlayed;
		}

		public boolean isProcessingBreakingNews() {
			return breakingNewsPlaying;
		}
	}

	/** An episode to play, with its preroll: prerollRequest 4 until the preroll has played, then 5; 0 without one. */
	public static class EpisodeInfo {
		private final String episodeId;
		private final String episodeUrl;
		private final String prerollUrl;
		private int prerollRequest;

		EpisodeInfo(String episodeId, String episodeUrl, String prerollUrl) {
			this.episodeId = episodeId;
			this.episodeUrl = episodeUrl;
			this.prerollUrl = prerollUrl;
			this.prerollRequest = TextUtils.isEmpty(prerollUrl) ? PREROLL_NONE : PREROLL_IN_PROGRESS;
		}

		public String getEpisodeId() {
			return episodeId;
		}

		public int getPrerollRequest() {
			return prerollRequest;
		}

		public void setPrerollRequest(int prerollRequest) {
			this.prerollRequest = prerollRequest;
		}
	}

	/** The episode audio that the player has, empty when none. */
	public static class MediaServiceFacade {
		private String episodeAudioUrl = "";

		public String getEpisodeAudioUrl() {
			return episodeAudioUrl;
		}

		public void setEpisodeAudioUrl(String episodeAudioUrl) {
			this.episodeAudioUrl = episodeAudioUrl;
		}
	}

	@Inject
	private LocationProvider locationProvider;
	@Inject
	private NielsenHelper nielsenHelper;

	private Context appContext;
	private Handler handler;
	private AudioManager audioManager;
	private MediaPlayer mediaPlayer;
	private final SparseArray<MediaServiceFilter> filters = new SparseArray<MediaServiceFilter>();
	private final List<Runnable> readyListeners = new ArrayList<Runnable>();

	private StationProfile stationProfile;
	private int audioContext;
	private int state = STATE_STOPPED;
	private String currentUrl;
	private int startPosition;
	private boolean startWhenPrepared;
	private Runnable onAlarmPrepared;
	private boolean pausedByCall;
	private boolean reconnecting;
	private String currentUiState;

	private boolean streamInterrupt;
	private int sequenceStep = STEP_AD_BEFORE_STREAM;
	private int breakingNewsIndex;
	private final StateController stateController = new StateController();

	private EpisodeInfo episodeInfo = new EpisodeInfo(null, null, null);
	private EpisodeInfo previousEpisodeInfo = episodeInfo;
	private final MediaServiceFacade mediaServiceFacade = new MediaServiceFacade();
	/** Where each episode audio was left, by its address. */
	private final Map<String, Integer> episodePositions = new HashMap<String, Integer>();

	private WeatherAudio weatherAudio;
	private WeatherAudioListener weatherAudioListener;

	/** params: the station profile to play, null when none is stored. */
	public void configure(Context context, Object params) {
		stationProfile = (StationProfile) params;
	}

	/** initContext: the audio context that the player starts in. */
	public void initialize(Context context, int initContext) {
		appContext = context.getApplicationContext();
		audioContext = initContext;
		handler = new Handler(Looper.getMainLooper());
		audioManager = (AudioManager) appContext.getSystemService(Context.AUDIO_SERVICE);

		MediaServiceRadioFilter radioFilter = new MediaServiceRadioFilter(this);
		radioFilter.setNielsenHelper(nielsenHelper);
		for (MediaServiceFilter filter : new MediaServiceFilter[] { radioFilter, new MediaServiceEpisodeFilter(this),
				new MediaServiceAdBeforeStreamFilter(this), new MediaServiceBreakingNewsFilter(this),
				new MediaServiceWeatherAudioFilter(this), new MediaServiceAlarmIntroFilter(this) }) {
			filters.put(filter.getFilterContext(), filter);
		}

		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (startPosition > 0) {
					mp.seekTo(startPosition);
				}
				if (startWhenPrepared) {
					startPlayer();
				} else {
					state = STATE_PAUSED;
					onAlarmPrepared.run();
				}
			}
		});
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				state = STATE_STOPPED;
				onStop(STOP_BY_END, mp.getCurrentPosition());
			}
		});
		mediaPlayer.setOnErrorListener(errorListener);
		mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {
			@Override
			public void onBufferingUpdate(MediaPlayer mp, int percent) {
				if (audioContext == CONTEXT_RADIO) {
					getFilter().onStreamBuffering(percent);
				} else {
					getFilter().onBufferingPercentNative(percent);
				}
			}
		});

		for (Runnable readyListener : readyListeners) {
			readyListener.run();
		}
		readyListeners.clear();
	}

	/** A stream that fails while it plays is reconnected once. */
	private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			boolean reconnect = audioContext == CONTEXT_RADIO && state == STATE_PLAYING;
			log("Player error " + what + "/" + extra + " in context " + audioContext);
			state = STATE_STOPPED;
			onStop(STOP_BY_ERROR, 0);
			reconnecting = reconnect;
			if (reconnect) {
				play(CONTEXT_RADIO, currentUrl, 0);
			}
			return true;
		}
	};

	/** A call (focus lost for a while) pauses what plays, and focus regained resumes it. */
	private final AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {
		@Override
		public void onAudioFocusChange(int focusChange) {
			if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT && state == STATE_PLAYING) {
				pausedByCall = true;
				if (audioContext == CONTEXT_RADIO) {
					stopPlayer(STOP_BY_INTERRUPT);
				} else {
					pausePlayer();
				}
			} else if (focusChange == AudioManager.AUDIOFOCUS_GAIN && pausedByCall) {
				pausedByCall = false;
				if (audioContext == CONTEXT_RADIO) {
					runNextPlay();
				} else if (isPlayingNotRadio()) {
					// the ad and news filters go on with the next play
					getFilter().onResumeNative();
				} else {
					resumePlayer();
				}
			}
		}
	};

	public void dispose() {
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		stopPlayer(STOP_BY_USER);
		audioManager.abandonAudioFocus(focusListener);
		mediaPlayer.release();
		mediaPlayer = null;
	}

	private MediaServiceFilter getFilter() {
		return filters.get(audioContext);
	}

	private void play(int context, String url, int position) {
		load(context, url, false, position, true);
	}

	/** Stops what is loaded (interrupted), then loads the source in the context and prepares it. */
	private void load(int context, String source, boolean fromAssets, int position, boolean start) {
		stopPlayer(STOP_BY_INTERRUPT);
		audioContext = context;
		currentUrl = source;
		startPosition = position;
		startWhenPrepared = start;
		pausedByCall = false;
		state = STATE_BUFFERING;
		if (context == CONTEXT_RADIO) {
			getFilter().onBufferingClib();
		} else {
			getFilter().onBufferingNative();
		}
		audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		try {
			mediaPlayer.reset();
			if (fromAssets) {
				AssetFileDescriptor asset = appContext.getAssets().openFd(source);
				mediaPlayer.setDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
				asset.close();
			} else {
				mediaPlayer.setDataSource(source);
			}
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			LogFactory.get().e(AudioServiceController.class, "Can't load " + source, e);
			errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		}
	}

	private void startPlayer() {
		mediaPlayer.start();
		state = STATE_PLAYING;
		if (audioContext == CONTEXT_RADIO) {
			getFilter().onStartClib();
			if (reconnecting) {
				reconnecting = false;
				updateUi(AudioUiController.RECONNECTED_STREAM, null);
			}
		} else {
			getFilter().onStartNative();
		}
	}

	private void pausePlayer() {
		mediaPlayer.pause();
		state = STATE_PAUSED;
		getFilter().onPauseNative(mediaPlayer.getCurrentPosition());
	}

	private void resumePlayer() {
		mediaPlayer.start();
		state = STATE_PLAYING;
		getFilter().onResumeNative();
	}

	private void stopPlayer(int stopContext) {
		if (state != STATE_STOPPED) {
			int position = state == STATE_BUFFERING ? 0 : mediaPlayer.getCurrentPosition();
			mediaPlayer.reset();
			state = STATE_STOPPED;
			onStop(stopContext, position);
		}
	}

	private void onStop(int stopContext, int position) {
		if (audioContext == CONTEXT_RADIO) {
			getFilter().onStopClib(stopContext);
		} else {
			getFilter().onStopNative(stopContext, position);
		}
	}

	/** Broadcasts the action with the bundle as extras, and remembers it as the current UI state. */
	public void updateUi(String action, Bundle bundle) {
		currentUiState = action;
		Intent intent = new Intent(action);
		if (bundle != null) {
			intent.putExtras(bundle);
		}
		appContext.sendBroadcast(intent);
	}

	public String getCurrentUiState() {
		return currentUiState;
	}

	public void log(String message) {
		LogFactory.get().i(AudioServiceController.class, message);
	}

	public Context getAppContext() {
		return appContext;
	}

	public boolean getRawIsMediaServiceAvailable() {
		return mediaPlayer != null;
	}

	/** Runs the listener on the handler once the controller is ready. */
	public void isReadyAsync(final Runnable readyListener, final Handler readyHandler) {
		Runnable post = new Runnable() {
			@Override
			public void run() {
				readyHandler.post(readyListener);
			}
		};
		if (getRawIsMediaServiceAvailable()) {
			post.run();
		} else {
			readyListeners.add(post);
		}
	}

	public int getRawAudioServiceState() {
		return state;
	}

	public int getRawAudioServiceContext() {
		return audioContext;
	}

	public String getCurrentServiceUrl() {
		return currentUrl;
	}

	public boolean isBuffering() {
		return state == STATE_BUFFERING;
	}

	// Radio

	/** Plays the station: its ad before stream, then its breaking news, then the stream. */
	public void playRadio() {
		if (stationProfile == null) {
			updateUi(AudioUiController.PAUSE_RADIO, null);
			return;
		}
		runNextPlay();
	}

	public void pauseRadio() {
		if (isRadioPlaying()) {
			stopPlayer(STOP_BY_USER);
		}
		resetStartSequence();
	}

	/** Goes on with the radio play; after an interruption the stream plays again. */
	public void runNextPlay() {
		if (streamInterrupt || sequenceStep == STEP_STREAM) {
			play(CONTEXT_RADIO, stationProfile.getStreamUrl(), 0);
		} else if (sequenceStep == STEP_AD_BEFORE_STREAM) {
			sequenceStep = STEP_BREAKING_NEWS;
			if (TextUtils.isEmpty(stationProfile.getAdBeforeStreamUrl())) {
				playBreakingNews();
			} else {
				stateController.setAudioAdPlayed(true);
				play(CONTEXT_AD_BEFORE_STREAM, stationProfile.getAdBeforeStreamUrl(), 0);
			}
		} else {
			playBreakingNews();
		}
	}

	/** The next radio play starts from the top: the ad before stream. */
	public void resetStartSequence() {
		sequenceStep = STEP_AD_BEFORE_STREAM;
		breakingNewsIndex = 0;
	}

	/** audioAdPlayed: whether the ad is still processed; playNext: go on with the radio play. */
	public void onPreRollAudioFinished(long finishTime, boolean audioAdPlayed, boolean playNext) {
		log("Ad before stream finished at " + finishTime);
		stateController.setAudioAdPlayed(audioAdPlayed);
		if (playNext) {
			runNextPlay();
		}
	}

	/** Plays the next breaking news item, or finishes the news when none is left. */
	public void playBreakingNews() {
		List<String> news = stationProfile.getBreakingNewsUrls();
		if (news != null && breakingNewsIndex < news.size()) {
			setBreakingNewsPlaying(true);
			startTimerForPeriodicallyBreakingNewsUIUpdate();
			play(CONTEXT_BREAKING_NEWS, news.get(breakingNewsIndex++), 0);
		} else {
			onBreakingNewsFinishPlaying(SystemClock.elapsedRealtime(), false, true);
		}
	}

	/** breakingNewsPlaying: whether the news are still processed; playNext: go on with the stream. */
	public void onBreakingNewsFinishPlaying(long finishTime, boolean breakingNewsPlaying, boolean playNext) {
		log("Breaking news finished at " + finishTime);
		setBreakingNewsPlaying(breakingNewsPlaying);
		sequenceStep = STEP_STREAM;
		if (playNext) {
			runNextPlay();
		}
	}

	public void setBreakingNewsPlaying(boolean breakingNewsPlaying) {
		stateController.breakingNewsPlaying = breakingNewsPlaying;
	}

	/** While news play, the current UI state is sent again every second. */
	private final Runnable breakingNewsUiUpdate = new Runnable() {
		@Override
		public void run() {
			updateUi(currentUiState, null);
			handler.postDelayed(this, BREAKING_NEWS_UI_UPDATE_PERIOD);
		}
	};

	private void startTimerForPeriodicallyBreakingNewsUIUpdate() {
		stopTimerForPeriodicallyBreakingNewsUIUpdate();
		handler.postDelayed(breakingNewsUiUpdate, BREAKING_NEWS_UI_UPDATE_PERIOD);
	}

	public void stopTimerForPeriodicallyBreakingNewsUIUpdate() {
		handler.removeCallbacks(breakingNewsUiUpdate);
	}

	public StateController getStateController() {
		return stateController;
	}

	public void setStreamInterrupt(boolean streamInterrupt) {
		this.streamInterrupt = streamInterrupt;
	}

	public boolean isStreamInterrupt() {
		return streamInterrupt;
	}

	public boolean isRadioInterrupted() {
		return streamInterrupt;
	}

	private static boolean isRadioContext(int context) {
		return context == CONTEXT_RADIO || context == CONTEXT_AD_BEFORE_STREAM || context == CONTEXT_BREAKING_NEWS;
	}

	/** The radio plays or buffers: its stream, its ad before stream or its news. */
	public boolean isRadioPlaying() {
		return isRadioContext(audioContext) && (state == STATE_PLAYING || state == STATE_BUFFERING);
	}

	public boolean isRadioStopped() {
		return !isRadioPlaying();
	}

	/** The radio play is at what comes before the stream: the ad or the news. */
	public boolean isPlayingNotRadio() {
		return audioContext == CONTEXT_AD_BEFORE_STREAM || audioContext == CONTEXT_BREAKING_NEWS;
	}

	// Episodes

	/** The previous episode info becomes the old current one. */
	public void changeEpisodeUrl(String episodeId, String episodeUrl, String prerollUrl) {
		previousEpisodeInfo = episodeInfo;
		episodeInfo = new EpisodeInfo(episodeId, episodeUrl, prerollUrl);
	}

	/** Resumes the paused episode, or plays its preroll, or plays it from where it was left. */
	public void playEpisode() {
		if (audioContext == CONTEXT_EPISODE && state == STATE_PAUSED && isEpisodeSame()) {
			resumePlayer();
		} else if (episodeInfo.prerollRequest == PREROLL_IN_PROGRESS) {
			play(CONTEXT_EPISODE, episodeInfo.prerollUrl, 0);
		} else {
			Integer position = episodePositions.get(episodeInfo.episodeUrl);
			play(CONTEXT_EPISODE, episodeInfo.episodeUrl, position == null ? 0 : position);
		}
		mediaServiceFacade.setEpisodeAudioUrl(episodeInfo.episodeUrl);
	}

	public void pauseEpisode() {
		if (isEpisodePlaying()) {
			pausePlayer();
		}
	}

	public void stopEpisode() {
		if (audioContext == CONTEXT_EPISODE) {
			stopPlayer(STOP_BY_USER);
		}
	}

	/** Remembers the position of the loaded episode audio, where playEpisode resumes it. */
	public void saveLastEpisodePosition(int position) {
		episodePositions.put(currentUrl, position);
	}

	public void seekPlayingPosition(int position) {
		mediaPlayer.seekTo(position);
	}

	private boolean isEpisodeLoaded() {
		return audioContext == CONTEXT_EPISODE && (state == STATE_PLAYING || state == STATE_PAUSED);
	}

	public int getEpisodePosition() {
		return isEpisodeLoaded() ? mediaPlayer.getCurrentPosition() : 0;
	}

	public int getEpisodeDuration() {
		return isEpisodeLoaded() ? mediaPlayer.getDuration() : 0;
	}

	public boolean isEpisodePlaying() {
		return audioContext == CONTEXT_EPISODE && state == STATE_PLAYING;
	}

	public boolean isEpisodeStopped() {
		return audioContext != CONTEXT_EPISODE || state == STATE_STOPPED;
	}

	/** The player has the current episode's audio. */
	public boolean isEpisodeSame() {
		return audioContext == CONTEXT_EPISODE && episodeInfo.episodeUrl != null
				&& episodeInfo.episodeUrl.equals(mediaServiceFacade.getEpisodeAudioUrl());
	}

	public boolean isEpisodeAdComplete() {
		return episodeInfo.prerollRequest != PREROLL_IN_PROGRESS;
	}

	public EpisodeInfo getEpisodeInfo() {
		return episodeInfo;
	}

	public EpisodeInfo getPreviousEpisodeInfo() {
		return previousEpisodeInfo;
	}

	public MediaServiceFacade getMediaServiceFacade() {
		return mediaServiceFacade;
	}

	// Weather

	/**
	 * Asks the weather service for the audio of the device's location; the listener hears a
	 * failure, or gets what was playing, and then the lead, forecast and pre-roll parts play.
	 */
	public void startWeatherAudio(final WeatherAudioListener listener) {
		weatherAudioListener = listener;
		LocationPair location = locationProvider.getLatestLocationPair();
		if (location == null) {
			listener.onFailReceiveLocation();
			return;
		}
		final String address = appContext.getString(R.string.weather_service_url) + "?lat=" + location.getLatitude()
				+ "&lon=" + location.getLongitude();
		new Thread(new Runnable() {
			@Override
			public void run() {
				Properties answer = new Properties();
				try {
					InputStream in = new URL(address).openStream();
					answer.load(in);
					in.close();
				} catch (IOException e) {
					answer = null;
				}
				final Properties weather = answer;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (weather == null) {
							listener.onFailReceiveWeather();
						} else if (weather.getProperty("error") != null) {
							listener.onErrorFromService(weather.getProperty("error"));
						} else {
							listener.setStoredAudioServiceState(
									state == STATE_PLAYING || state == STATE_BUFFERING ? Integer.valueOf(audioContext) : null);
							weatherAudio = new WeatherAudio(weather.getProperty("lead"), weather.getProperty("forecast"),
									weather.getProperty("preroll"));
							continuePlayAudioWeather();
						}
					}
				});
			}
		}, "WeatherRequest").start();
	}

	/** Plays the next weather part. */
	public void continuePlayAudioWeather() {
		if (weatherAudio.isLeadAudioPlayError()) {
			log("Weather lead audio failed, going on");
		}
		play(CONTEXT_WEATHER, weatherAudio.startNextPart(), 0);
	}

	/**
	 * Plays again what was playing before the weather audio (the context that
	 * setStoredAudioServiceState handed over). It runs after the stop that called it, and only when
	 * nothing else has started meanwhile.
	 */
	public void restoreCurrent(final Object audioServiceStoreData) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (audioServiceStoreData == null || state != STATE_STOPPED) {
					return;
				}
				int context = (Integer) audioServiceStoreData;
				if (context == CONTEXT_EPISODE) {
					playEpisode();
				} else if (isRadioContext(context)) {
					playRadio();
				}
			}
		});
	}

	public boolean isWeatherAudioPlay() {
		return audioContext == CONTEXT_WEATHER && state != STATE_STOPPED;
	}

	public WeatherAudio getWeatherAudio() {
		return weatherAudio;
	}

	public WeatherAudioListener getWeatherAudioListener() {
		return weatherAudioListener;
	}

	// Alarm

	/** Loads the alarm sound, from the app's assets or a file path; onPrepared runs when it is ready. */
	public void prepareAlarm(String alarmFileName, boolean soundFromAssets, Runnable onPrepared) {
		onAlarmPrepared = onPrepared;
		load(CONTEXT_ALARM_INTRO, alarmFileName, soundFromAssets, 0, false);
	}

	public void setAlarmVolume(float value) {
		mediaPlayer.setVolume(value, value);
	}

	/** Plays the alarm intro once; at its end the radio goes on. */
	public void playAlarmOnce() {
		startAlarm(false);
	}

	public void playAlarmLoop() {
		startAlarm(true);
	}

	private void startAlarm(boolean looping) {
		if (audioContext == CONTEXT_ALARM_INTRO && state == STATE_PAUSED) {
			mediaPlayer.setLooping(looping);
			startPlayer();
		}
	}

	/** Stops the alarm, ready to play again. */
	public void stopPlayAlarm() {
		if (audioContext == CONTEXT_ALARM_INTRO && state == STATE_PLAYING) {
			mediaPlayer.pause();
			mediaPlayer.seekTo(0);
			state = STATE_PAUSED;
			onStop(STOP_BY_USER, 0);
		}
	}

	/** Stops the alarm and unloads it. */
	public void shutdownAlarm() {
		if (audioContext == CONTEXT_ALARM_INTRO) {
			stopPlayer(STOP_BY_USER);
		}
	}

	/** After the alarm intro the radio plays; afterError: the intro failed. */
	public void continueAlarmIntro(boolean afterError) {
		log(afterError ? "Alarm intro failed, radio goes on" : "Alarm intro ended, radio goes on");
		playRadio();
	}

	// Volume of the music stream

	public int getVolume() {
		return audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	public void setVolume(int volume) {
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volume, 0);
	}

	public int getMaxVolume() {
		return audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
	}

	public int getVolumePercent() {
		return getVolume() * 100 / getMaxVolume();
	}
}
