/*
 * Drives the player widgets for a live radio stream and for on-demand episodes. Taps are forwarded
 * to AudioServiceController, and broadcasts from the playback side switch the play, pause and
 * buffering views in every registered container. Containers are kept in two maps, one for radio
 * and one for episodes, keyed by their root view, and each UI refresh walks those maps while
 * holding this object's monitor. initialize must run before views are added: it sets the
 * application context and the main-thread handlerWrapper, registers the receiver and starts the
 * volume poll, and dispose undoes these steps. Background java.util.Timer threads do not touch
 * views themselves; they post their updates to the main thread through handlerWrapper.
 */
package com.mirabex.tunekast3.controllers;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ScaleDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.mirabex.media.MediaPlayerService;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.StationProfile;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.ViewContainer;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.axhive.cache.atlas.ImageLoader;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * There is one shared instance per injector, so every screen that adds player views shares the
 * same maps, timers and receiver. The injected collaborators below must be in place before
 * configure or initialize runs.
 */
@Singleton
public class AudioUiController implements ClosableEntity, ObjectManager.ManagedObject {

	/**
	 * Hold-to-skip state. While a rewind or forward button is held, countingTimer adds
	 * currentDelta to currentPosition on each tick to preview the target, and releasing the button
	 * seeks to currentPosition.
	 */
	private Timer countingTimer;
	private int currentDelta;
	private int currentPosition;
	/**
	 * Tick interval of the hold-to-skip counter, in milliseconds as Timer expects.
	 */
	private static final int COUNTING_TIMER_PERIOD = 1 * 1000; // second

	/**
	 * Also serves as the milliseconds-per-second divisor when episode times are formatted, so
	 * changing it alters both the position poll rate and the displayed clock.
	 */
	private static final int TIMER_PERIOD = 1 * 1000;
	private Timer positionTimer;
	private Timer audioUpdateTimer;
	private Timer closeVolumeMenuTimer;

	/**
	 * Set while a skip button is held so the position poll does not overwrite the previewed time.
	 * It is read and written only under this object's monitor.
	 */
	private boolean stopAutoRefreshSeekBar = false;
	/**
	 * Guards initialize and dispose so that repeated calls do nothing. isInitialized reports this
	 * flag.
	 */
	private boolean inited = false;

	/**
	 * Broadcast actions received from the playback side. getIntentFilter registers them, and
	 * onReceive dispatches on them, mostly with equalsIgnoreCase.
	 */
	public final static String PLAY_RADIO = "com.mirabex.WTLNAMAudioUiController.PlayRadio";
	public final static String BUFFERING_RADIO = "com.mirabex.WTLNAMAudioUiController.BufferingRadio";
	public final static String BUFFERING_STREAM_PERCENT = "com.mirabex.WTLNAMAudioUiController.BufferingStreamPercent";
	public final static String STREAM_ERROR = "com.mirabex.WTLNAMAudioUiController.StreamError";
	public final static String RECONNECTED_STREAM = "com.mirabex.WTLNAMAudioUiController.ReconnectedStream";
	public final static String EPISODE_INFO = "com.mirabex.WTLNAMAudioUiController.EpisodeInfo";
	public final static String PLAY_EPISODE = "com.mirabex.WTLNAMAudioUiController.PlayEpisode";
	public final static String BUFFERING_EPISODE = "com.mirabex.WTLNAMAudioUiController.BufferingEpisode";
	public final static String BUFFERING_EPISODE_PERCENT = "com.mirabex.WTLNAMAudioUiController.BufferingEpisodePercent";
	public final static String RESUME_EPISODE = "com.mirabex.WTLNAMAudioUiController.ResumeEpisode";
	public final static String PAUSE_RADIO = "com.mirabex.WTLNAMAudioUiController.PauseRadio";
	public final static String PAUSE_EPISODE = "com.mirabex.WTLNAMAudioUiController.PauseEpisode";
	public final static String STOP_EPISODE = "com.mirabex.WTLNAMAudioUiController.StoppedEpisode";
	/**
	 * Boolean extra on pause and stop broadcasts. true hides the episode time labels and disables
	 * seeking; false or absent enables them.
	 */
	public final static String EXTRA_EPISODE_HIDE_TRACK = "EPISODE_HIDE_TRACK";

	/**
	 * Volume saved by a mute tap, or -1 when not muted. A second tap restores this value and puts
	 * -1 back.
	 */
	private int beforeMuteSoundLevel = -1;
	/**
	 * Taken from the most recent addEpisodePlayerView call; tryToSeekOn branches on it.
	 */
	private boolean isLocal = false;
	/**
	 * Adding the same root view again replaces its container. Every UI update loop walks the
	 * values of these maps.
	 */
	private Map<ViewGroup, ViewContainer> radioViewContainers = new HashMap<ViewGroup, ViewContainer>();
	private Map<ViewGroup, ViewContainer> episodeViewContainers = new HashMap<ViewGroup, ViewContainer>();
	/**
	 * Set while an error dialog is queued or visible so that another message is not stacked on
	 * top. It changes only while messageBoxLocker is held.
	 */
	private boolean isMessageShowing = false;
	private Object messageBoxLocker = new Object();
	private Context appContext;
	/**
	 * Posts work onto the main looper; the timer tasks and the logo loader use it to touch views.
	 * It is created in initialize, so it is null before that call.
	 */
	private HandlerWrapper handlerWrapper;
	private boolean isClosed;
	/**
	 * Written by the episode buffering-percent broadcast with the buffered limit, in
	 * episode-position units.
	 */
	private volatile int maxAllowedPosition;

	@Inject
	private AudioServiceController audioServiceController;
	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private ImageLoader imageLoader;

	/**
	 * Only forwards to the audio service controller; no UI state is set here.
	 */
	@Override
	public void configure(Context context, Object params) {
		audioServiceController.configure(context, params);
	}

	@Override
	public void initialize(Context context, int initContext) {
		if (!inited) {
			this.appContext = context.getApplicationContext();
			isClosed = false;
			audioServiceController.initialize(this.appContext, initContext);

			handlerWrapper = new HandlerWrapper(this.appContext, new Handler(Looper.getMainLooper()), this);
			audioServiceReceiver.registerReceiver(this.appContext, getIntentFilter());
			startVolumeUpdateTimer();

			inited = true;
		}
	}
	
	/**
	 * Re-derives the radio button state from the service instead of waiting for a broadcast.
	 * Playing while buffering shows the spinner, playing alone shows the pulsing play view, and
	 * any other state shows the pause view. Episode views are left unchanged.
	 */
	public void updateViewAfterResume()
	{
		if(audioServiceController.isRadioPlaying()) {
			if(audioServiceController.isBuffering()) {
				updateRadioUi(BUFFERING_RADIO);
		     } else {
		    	 updateRadioUi(PLAY_RADIO);
		     }
        } else {
        	updateRadioUi(PAUSE_RADIO);
        }
	}
	
	@Override
	public boolean isInitialized() {
		return inited;
	}

	@Override
	public int getName() {
		return 2;
	}

	@Override
	public void dispose() {
		if (inited) {
			inited = false;
			audioServiceController.dispose();
			isClosed = true;
			handlerWrapper.dispose();
			audioServiceReceiver.unregisterReceiver(appContext);
			radioViewContainers.clear();
			episodeViewContainers.clear();
			cancelVolumeUpdateTimer();
			stopCountingTimer();
			stopPositionTimer();
		}
	}

	public void onPlayRadio() {
		audioServiceController.playRadio();
	}

	public void onPauseRadio() {
		audioServiceController.pauseRadio();
	}

	public void onPlayEpisode() {
		audioServiceController.playEpisode();
	}

	/**
	 * Alarm calls pass straight through; this class keeps no alarm state.
	 */
	public void prepareAlarm(String alarmFileName, boolean soundFromAssets, Runnable onPrepared) {
		audioServiceController.prepareAlarm(alarmFileName, soundFromAssets, onPrepared);
	}

	public void setAlarmVolume(float value) {
		audioServiceController.setAlarmVolume(value);
	}

	public void playAlarmOnce() {
		audioServiceController.playAlarmOnce();
	}

	public void playAlarmLoop() {
		audioServiceController.playAlarmLoop();
	}

	public void stopPlayAlarm() {
		audioServiceController.stopPlayAlarm();
	}

	public void shutdownAlarm() {
		audioServiceController.shutdownAlarm();
	}

	/**
	 * Points the service at the given episode before starting playback, so playEpisode plays the
	 * new source and not the previous one.
	 */
	public void onPlayEpisode(String episodeId, String episodeUrl, String episodePreroll) {
		audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, episodePreroll);
		audioServiceController.playEpisode();
	}

	public void onPauseEpisode() {
		audioServiceController.pauseEpisode();
	}

	/**
	 * Builds the stream container at once: buttons, volume bar and sizes. rootView must contain
	 * the volume bar layout and its clickable background, which the volume menu listeners resize
	 * and show or hide.
	 */
	public void addRadioPlayerView(ViewGroup view, final ViewGroup rootView) {
		synchronized (this) {
			radioViewContainers.put(view, createStreamViewContainer(view, rootView));
		}
	}

	/**
	 * Removing an unknown view only logs an error; nothing else changes.
	 */
	public void removeRadioPlayerView(ViewGroup view) {
		synchronized (this) {
			if (radioViewContainers != null) {
				ViewContainer container = radioViewContainers.get(view);
				if (container != null) {
					radioViewContainers.remove(view);
				} else {
					LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
				}
			}
		}
	}

	/**
	 * Chooses how the new episode view is wired by comparing its URL with what the service is
	 * doing. In episode context with the same URL, the view mirrors live playback. With a
	 * different URL, or when the service is idle, the view gets a placeholder whose button
	 * switches episodes. Outside episode context, the service is pointed at this episode right
	 * away and the full interactive container is built. In every branch, unless
	 * isEpisodeAdComplete returns true, seeking is disabled on all episode containers, not only
	 * the new one. Returns the stored container.
	 */
	public ViewContainer addEpisodePlayerView(ViewGroup viewGroup, String episodeId, String episodeUrl, String prerollUrl, boolean isLocal) {
		this.isLocal = isLocal;
		ViewContainer newContainer = null;

		String currentSourceUrl = audioServiceController.getMediaServiceFacade().getEpisodeAudioUrl();

		int state = audioServiceController.getRawAudioServiceState();
		int context = audioServiceController.getRawAudioServiceContext();

		// state 1 = playing, 2 = buffering, 3 = paused; context 1 = episode
		boolean episodeCurrentPlaying = (state == AudioServiceController.STATE_PLAYING) || (state == AudioServiceController.STATE_BUFFERING);
		boolean episodeCurrentPaused = state == AudioServiceController.STATE_PAUSED;
		boolean currentEpisodeContext = context == AudioServiceController.CONTEXT_EPISODE;
		// True only when both strings are non-empty and the service's current episode audio URL
		// equals episodeUrl, ignoring case.
		boolean currentService = !TextUtils.isEmpty(currentSourceUrl) &&
				!TextUtils.isEmpty(episodeUrl) &&
				currentSourceUrl.equalsIgnoreCase(episodeUrl);

		// Example: episode context, state buffering and the same URL lead to the first branch,
		// which builds a current container and shows the spinner through BUFFERING_EPISODE.
		if (currentEpisodeContext) {
			if (episodeCurrentPlaying) {
				if (currentService) {

					String episodeEventType = PLAY_EPISODE;
					if (state == AudioServiceController.STATE_BUFFERING) {
						episodeEventType = BUFFERING_EPISODE;
					}

					newContainer = createEpisodeViewContainerForCurrent(viewGroup);
					episodeViewContainers.put(viewGroup, newContainer);
					if(!audioServiceController.isEpisodeAdComplete()) {
						episodeChangePlayerTrackState(false);
					}
					updateEpisodeUi(episodeEventType, null);

				} else {

					// true is passed here because another episode is actively playing or
					// buffering.
					newContainer = createEpisodeViewContainerForOther(viewGroup, true, episodeId, episodeUrl, prerollUrl);
					episodeViewContainers.put(viewGroup, newContainer);
					if(!audioServiceController.isEpisodeAdComplete()) {
						episodeChangePlayerTrackState(false);
					}
				}
			} else if (episodeCurrentPaused) {
				if (currentService) {

					newContainer = createEpisodeViewContainerForCurrent(viewGroup);
					episodeViewContainers.put(viewGroup, newContainer);
					updateEpisodeUi(PAUSE_EPISODE, null);
					if(!audioServiceController.isEpisodeAdComplete()) {
						episodeChangePlayerTrackState(false);
					}
				} else {

					newContainer = createEpisodeViewContainerForOther(viewGroup, false, episodeId, episodeUrl, prerollUrl);
					episodeViewContainers.put(viewGroup, newContainer);
					if(!audioServiceController.isEpisodeAdComplete()) {
						episodeChangePlayerTrackState(false);
					}
				}
			} else {
				newContainer = createEpisodeViewContainerForOther(viewGroup, false, episodeId, episodeUrl, prerollUrl);
				episodeViewContainers.put(viewGroup, newContainer);
				if(!audioServiceController.isEpisodeAdComplete()) {
					episodeChangePlayerTrackState(false);
				}
			}
		} else {

			// The service is not in episode context, so this episode's URL is loaded now.
			// createEpisodeViewContainer also zeroes the progress of every episode container.
			audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);
			synchronized (this) {
				newContainer = createEpisodeViewContainer(viewGroup);
				episodeViewContainers.put(viewGroup, newContainer);
				if(!audioServiceController.isEpisodeAdComplete()) {
					episodeChangePlayerTrackState(false);
				}
			}
		}

		return newContainer;
	}

	public void removeEpisodePlayerView(ViewGroup view) {
		synchronized (this) {
			if (episodeViewContainers != null) {
				ViewContainer container = episodeViewContainers.get(view);
				if (container != null) {
					episodeViewContainers.remove(view);
				} else {
					LogFactory.get().e(AudioUiController.class, "ViewContainer not found! " + (view == null ? "null" : view.toString()));
				}
			}
		}
	}
	
	/**
	 * Resumes the radio only when the service reports it as interrupted; otherwise nothing
	 * happens.
	 */
	public void playInterruptedRadio() {
		if(audioServiceController.isRadioInterrupted()) {
			
			onPlayRadio();
		}
	}

	public boolean isRadioStopped() {
		return audioServiceController.isRadioStopped();
	}
	
	public boolean isEpisodeStopped(){
		return audioServiceController.isEpisodeStopped();
	}

	public int getRawAudioServiceState() {
		return audioServiceController.getRawAudioServiceState();
	}
	
	public void stopEpisode() {
		audioServiceController.stopEpisode();
	}

	/**
	 * Changes only the radio widgets; playback itself is left alone.
	 */
	public void displayRadioWaiting()
	{
		updateRadioUi(BUFFERING_RADIO);
	}
	
	public void displayRadioStopped()
	{
		updateRadioUi(PAUSE_RADIO);
	}
	

	/**
	 * Button and menu listeners are set first. The volume seek bar is then bound to the current
	 * service volume.
	 */
	private ViewContainer createStreamViewContainer(View view, ViewGroup layout) {
		ViewContainer container = new ViewContainer(view);

		initializeStreamButton(container, layout);
		initializeVolumeBar(container);

		return container;
	}

	/**
	 * For the episode the service already holds: full listeners, and the seek bar starts at the
	 * service's live duration and position.
	 */
	private ViewContainer createEpisodeViewContainerForCurrent(ViewGroup view) {
		ViewContainer container = new ViewContainer(view);

		initializeEpisodePlayButtonForCurrent(container);
		initializeEpisodeForwardButton(container);
		initializeEpisodeBackButton(container);
		initializeEpisodeProgressBarForCurrent(container);

		return container;
	}

	/**
	 * For an episode just loaded into the service: full listeners, then resetEpisodeProgress
	 * zeroes every episode container until PLAY_EPISODE supplies the real duration.
	 */
	private ViewContainer createEpisodeViewContainer(View view) {
		ViewContainer container = new ViewContainer(view);

		initializeEpisodePlayButton(container);
		initializeEpisodeForwardButton(container);
		initializeEpisodeBackButton(container);
		initializeEpisodeProgressBar(container);
		resetEpisodeProgress();

		return container;
	}

	/**
	 * Placeholder for an episode other than the one the service holds. The skip buttons lose their
	 * touch listeners so that holding them cannot seek the episode that is playing. Failures there
	 * are logged and ignored so the rest of the container is still built.
	 */
	private ViewContainer createEpisodeViewContainerForOther(ViewGroup view,boolean forNewEpisode,String episodeId, String episodeUrl, String prerollUrl) {
		ViewContainer container = new ViewContainer(view);

		initializeEpisodePlayButtonEpisodeOther(view, container, forNewEpisode, episodeId, episodeUrl, prerollUrl);

		try {
			view.findViewById(R.id.episode_rewind_button).setOnTouchListener(null);
		} catch (Throwable t) {
			LogFactory.get().e(AudioUiController.class,"cant clean up onTouchListener", t);
		}

		try {
			view.findViewById(R.id.episode_forward_button).setOnTouchListener(null);
		} catch (Throwable t) {
			LogFactory.get().e(AudioUiController.class,"cant clean up onTouchListener", t);
		}

		initializeEpisodeProgressBarForOther(container);

		return container;
	}

	/**
	 * Wires every tap target in the stream player. The play and pause buttons toggle on the
	 * service's current radio state, not on which button was tapped, and any tap while connecting
	 * or buffering pauses. Menu, share and station taps are sent as app-wide broadcasts for
	 * another receiver to handle.
	 */
	private void initializeStreamButton(final ViewContainer container, final ViewGroup mainVolumeLayout) {

		container.getView(R.id.play_image_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (audioServiceController.isRadioPlaying()) {
					onPauseRadio();
				} else {
					onPlayRadio();
				}
			}
		});

		container.getView(R.id.pause_image_button).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (audioServiceController.isRadioPlaying()) {
					onPauseRadio();
				} else {
					onPlayRadio();
				}
			}
		});
		
		View.OnClickListener bufferingClickListener = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				audioServiceController.pauseRadio();
			}
		};
		
		container.getView(R.id.connect_image_button).setOnClickListener(bufferingClickListener);
		container.getView(R.id.buffering_image_button).setOnClickListener(bufferingClickListener);
		container.getView(R.id.buffering_text_view).setOnClickListener(bufferingClickListener);
		((ImageView) container.getView(R.id.play_image_view_background)).setAlpha(128);

		container.getView(R.id.menu_image_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.WTLNAM.menuItemClicked");
				intent.putExtra("com.mirabex.WTLNAM.menuItemExtras", "Open menu");
				appContext.sendBroadcast(intent);
			}
		});

		container.getView(R.id.volume_bar_mute_image_view).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The first tap saves the volume and mutes; the next tap restores it. Example: at
				// volume 9, a tap saves 9 and sets 0; tapping again sets 9 and stores -1.
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}
				checkSoundMute((ImageView) v);
			}
		});
		
		View.OnClickListener muteMusic = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (beforeMuteSoundLevel == -1) {
					beforeMuteSoundLevel = audioServiceController.getVolume();
					audioServiceController.setVolume(0);
				} else {
					audioServiceController.setVolume(beforeMuteSoundLevel);
					beforeMuteSoundLevel = -1;
				}
				checkSoundMute((ImageView) v);
			}
		};

		// Both mute icons share one listener, so they toggle the same saved level. checkSoundMute
		// updates only the tapped icon. The other icon follows through the volume seek bar
		// listener when the 500 ms poll moves the bar.
		container.getView(R.id.volume_bar_mute_image_view).setOnClickListener(muteMusic);
		container.getView(R.id.bottom_mute_image_view).setOnClickListener(muteMusic);
		
		container.getView(R.id.bottom_share_image_view).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setAction("com.mirabex.WTLNAM.menuItemClicked");
				intent.putExtra("com.mirabex.WTLNAM.menuItemExtras", "Share");
				appContext.sendBroadcast(intent);
			}
		});

		// Volume
		final RelativeLayout volumeMenuLayout = mainVolumeLayout.findViewById(R.id.volume_bar_layout);
		final RelativeLayout volumeMenuBackgroundLayout = mainVolumeLayout.findViewById(R.id.main_volume_menu_clickable);


		// Played when the volume menu opens; when it ends, the five-second auto-close timer
		// starts.
		final Animation showVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_hide);
	    final Animation hideVolumeBarAnim = AnimationUtils.loadAnimation(appContext, R.anim.volume_bar_show);

	    // measure(0, 0) measures the menu unconstrained to get its natural height. The clickable
	    // background is then sized to fill the rest of the layout, so a tap above the menu closes
	    // it. Example: a 1600 px layout with a 400 px menu gives a 1200 px background.
	    View.OnClickListener openVolumeMenu = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeMenuLayout.setVisibility(View.VISIBLE);
				volumeMenuBackgroundLayout.setVisibility(View.VISIBLE);

				volumeMenuLayout.measure(0, 0);
				int volumeHeight = volumeMenuLayout.getMeasuredHeight();
				int screenHeight = mainVolumeLayout.getMeasuredHeight();
				int clickableHeight = screenHeight - volumeHeight;

				ViewGroup.LayoutParams params = volumeMenuBackgroundLayout.getLayoutParams();
				params.height = clickableHeight;
				volumeMenuBackgroundLayout.setLayoutParams(params);

				volumeMenuLayout.startAnimation(showVolumeBarAnim);
			}
		};
		
		container.getView(R.id.bottom_volume_menu_image_view).setOnClickListener(openVolumeMenu);
		container.getView(R.id.bottom_volume_menu_text_view).setOnClickListener(openVolumeMenu);

		// The tag links the menu icon to its background, so the auto-close timer can find the
		// background and close the menu by clicking it.
		container.getView(R.id.bottom_volume_menu_image_view).setTag(volumeMenuBackgroundLayout);
		// Close path shared by outside taps and the auto-close timer. It cancels any pending close
		// before starting the hide animation.
		volumeMenuBackgroundLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				volumeMenuBackgroundLayout.setVisibility(View.GONE);

				cancelCloseVolumeMenuTimer();
				volumeMenuLayout.startAnimation(hideVolumeBarAnim);
				volumeMenuLayout.setVisibility(View.GONE);
			}
		});

		showVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
				startCloseVolumeMenuTimer();
			}
		});

		hideVolumeBarAnim.setAnimationListener(new AnimationEndAdapter() {

			@Override
			public void onAnimationEnd(Animation animation) {
			}
		});

		// The station logo loads asynchronously; the sizes are applied right after, on the calling
		// thread.
		initializeStationButton(container);
		initializePlayerSizes(container);
	}

	/**
	 * Passes uiCalculations either a ui_* size id with a specific view, or a view id with the
	 * whole container.
	 */
	private void initializePlayerSizes(ViewContainer container) {
		uiCalculations.setup(R.id.main_player, container);
		
		// Player
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.player_button_frame_layout));
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.pause_view_layout));
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.loading_view_layout));
		
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_image_view_background));
		
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.play_image_view));
		uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.play_image_button));
		
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.pause_image_button_background));
		uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.pause_image_button));
		
		uiCalculations.setup(R.id.ui_player_button_size, container.getView(R.id.loading_image_view));
		
		uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.connect_image_button));
		
		uiCalculations.setup(R.id.ui_player_button_label_size, container.getView(R.id.buffering_image_button));
		uiCalculations.setup(R.id.ui_player_top_buffering_margin, container.getView(R.id.buffering_text_view));
				

		uiCalculations.setup(R.id.menu_image_view, container);
		
		uiCalculations.setup(R.id.bottom_share_image_view, container);
		uiCalculations.setup(R.id.volume_bar_mute_image_view, container);
		uiCalculations.setup(R.id.bottom_mute_image_view, container);
		uiCalculations.setup(R.id.bottom_mute_image_view, container.getView(R.id.volume_bar_mute_image_view));
		
		uiCalculations.setup(R.id.volume_bar_player_seekbar, container);

		uiCalculations.setup(R.id.bottom_volume_controls_layout, container);
		uiCalculations.setup(R.id.bottom_volume_menu_image_view, container);
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, container.getView(R.id.volume_bar_layout));
		uiCalculations.setup(R.id.ui_player_bottom_layout_size, container.getView(R.id.bottom_controls_layout));
		
		uiCalculations.setup(R.id.station_image_view, container);
	}

	/**
	 * Reads the stored station profile on a new thread, then loads its logo and posts the click
	 * listener to the main thread. With no stored profile, the logo and the click both stay unset.
	 */
	private void initializeStationButton(final ViewContainer container) {
		new Thread(new Runnable() {

			@Override
			public void run() {
				final StationProfile stationProfile = (StationProfile)storageDAO. restoreDataWithParam(StationProfile.class, false);
				if(stationProfile != null) {
					loadLogoImage(container, stationProfile.getLogoUrl(), stationProfile.getLogoMd5());

					// The listener captures this profile object, so the site URL it broadcasts is
					// the one read here.
					handlerWrapper.post(new Runnable() {

						public void run() {
							container.getView(R.id.station_image_view).setOnClickListener(new View.OnClickListener() {

								@Override
								public void onClick(View v) {
									Intent intent =new Intent();
									intent.setAction("com.mirabex.WTLNAM.sliderOrCurrentMasterItemClicked");
									intent.putExtra("action_type", "web1");
									intent.putExtra("action_url", stationProfile.getWebSiteUrl());
									appContext.sendBroadcast(intent);
								}
							});
						}
					});


				}
			}
		}).start();
	}

	/**
	 * The loader callback is not assumed to run on the main thread: the decoded bitmap is posted
	 * through handlerWrapper before it is set. A null result or an undecodable image leaves the
	 * current image in place.
	 */
	private void loadLogoImage(final ViewContainer container, final String logoUrl, final String logoMd5) {
		final ImageView stationImageView = container.getImageView(R.id.station_image_view);
		LogFactory.get().i(AudioUiController.class, "Loading logo image, url=" + logoUrl);
		LogFactory.get().i(AudioUiController.class, "Loading logo image 2, url=" + logoUrl);
		imageLoader.asyncLoadImage(logoUrl, "logo-icon", logoMd5, true, new ImageLoader.LoadedCallback() {

			@Override
			public void loaded(ImageLoader.ImageLoaderResult result) {
				LogFactory.get().i(AudioUiController.class, "Loading logo image 3, url=" + logoUrl);
				if (result != null) {
					LogFactory.get().i(AudioUiController.class, "Loading logo image 4, url=" + logoUrl);
					final Bitmap bitmap =  MirabexAppUtils.loadNonPurgeableBitmap(result.getRawImage());
					
					if(bitmap != null) {
						handlerWrapper.post(new Runnable() {

							@Override
							public void run() {
								LogFactory.get().i(AudioUiController.class, "Loading logo image 5, url=" + logoUrl);
								stationImageView.setImageBitmap(bitmap);
							}
						});
					}
				}
			}
		}, null);
	}

	/**
	 * The icon reflects the service volume at call time, not the saved mute level, so a volume
	 * dragged down to 0 also shows the mute icon.
	 */
	private void checkSoundMute(ImageView imageView) {
		int currentVolume = audioServiceController.getVolume();
		if (currentVolume == 0) {
			imageView.setImageResource(R.drawable.speaker_mute);
		} else {
			imageView.setImageResource(R.drawable.speaker);
		}
	}

	/**
	 * Pauses only while the service is playing this same episode; in every other state, including
	 * another episode playing, it plays.
	 */
	private void initializeEpisodePlayButton(final ViewContainer container) {
		container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					onPauseEpisode();
				} else {
					onPlayEpisode();
				}
			}
		});
	}

	private void initializeEpisodePlayButtonForCurrent(final ViewContainer container) {
		container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					onPauseEpisode();
				} else {
					onPlayEpisode();
				}
			}
		});
	}
	
	/**
	 * Applies to every registered episode container at once. Labels become INVISIBLE rather than
	 * GONE, so the layout keeps their space.
	 */
	public void episodeChangePlayerTrackState(boolean canTrack){
		for (ViewContainer container : episodeViewContainers.values()) {
			if(canTrack){
				container.getView(R.id.episode_start_time_textview).setVisibility(View.VISIBLE);
				container.getView(R.id.episode_end_time_textview).setVisibility(View.VISIBLE);
				container.getView(R.id.episode_seekbar).setEnabled(true);
				container.getView(R.id.episode_rewind_button).setEnabled(true);
				container.getView(R.id.episode_forward_button).setEnabled(true);
			}else{
				container.getView(R.id.episode_start_time_textview).setVisibility(View.INVISIBLE);
				container.getView(R.id.episode_end_time_textview).setVisibility(View.INVISIBLE);
				container.getView(R.id.episode_seekbar).setEnabled(false);
				container.getView(R.id.episode_rewind_button).setEnabled(false);
				container.getView(R.id.episode_forward_button).setEnabled(false);
			}
		}
	}

	/**
	 * A tap turns this placeholder into a real player. The old container is dropped, the service
	 * is switched to this episode, and a full container is built, which zeroes all episode
	 * progress. The spinner is then shown at once and playback starts.
	 */
	private void initializeEpisodePlayButtonEpisodeOther(final ViewGroup view,final ViewContainer container,boolean newCallNecessary, final String episodeId, final String episodeUrl, final String prerollUrl) {
		container.setOnClickListener(R.id.episode_button_frame_layout, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				removeEpisodePlayerView(view);
				audioServiceController.changeEpisodeUrl(episodeId, episodeUrl, prerollUrl);
				synchronized (this) {
					ViewContainer newContainer = createEpisodeViewContainer(view);
					episodeViewContainers.put(view, newContainer);
				}

				updateEpisodeUi(AudioUiController.BUFFERING_EPISODE, null);
				onPlayEpisode();
			}
		});
	}

	/**
	 * Holding forward previews +30 s per tick and seeks on release. Touches are not consumed
	 * unless the same episode is playing.
	 */
	private void initializeEpisodeForwardButton(final ViewContainer container) {
		LogFactory.get().i(AudioUiController.class,"Setting up onTouchListener for forward button");
		container.firstTimeSetOnTouchListener(R.id.episode_forward_button, new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					ret = handleRewindForward(event, 30 * 1000);
				}
				return ret;
			}
		});
	}

	private void initializeEpisodeBackButton(final ViewContainer container) {
		LogFactory.get().i(AudioUiController.class,"Setting up onTouchListener for backward button");
		container.firstTimeSetOnTouchListener(R.id.episode_rewind_button, new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				
				LogFactory.get().i(AudioUiController.class,"backward is touched");
				boolean ret = false;
				if (audioServiceController.isEpisodeSame() && audioServiceController.isEpisodePlaying()) {
					ret = handleRewindForward(event, -30 * 1000);
				}
				return ret;
			}
		});
	}
	
	/**
	 * Called on PLAY_EPISODE so that all episode containers show the duration and elapsed time
	 * reported by the service.
	 */
	private void initializeEpisodeInfoIndicators() {
		final int episodePosition = audioServiceController.getEpisodePosition();
		final int episodeDuration = audioServiceController.getEpisodeDuration();
		
		updateProgressTime(episodePosition, episodeDuration);
		updateProgressMaxPosition(episodeDuration);
	}

	/**
	 * Placeholder bar: with no listener and a max of 0 it shows empty and drags do nothing. The
	 * time labels are hidden and their background placeholders are shown.
	 */
	private void initializeEpisodeProgressBarForOther(ViewContainer container) {
		SeekBar progressBar = (SeekBar) container.getView(R.id.episode_seekbar);
		progressBar.setOnSeekBarChangeListener(null);
		progressBar.setSecondaryProgress(0);
		progressBar.setMax(0);
		progressBar.setProgress(0);
		container.setVisibility(R.id.episode_start_time_textview, View.INVISIBLE);
		container.setVisibility(R.id.episode_end_time_textview, View.INVISIBLE);
		container.setVisibility(R.id.episode_start_time_textview_background, View.VISIBLE);
		container.setVisibility(R.id.episode_end_time_textview_background, View.VISIBLE);
	}

	/**
	 * onProgressChanged fires both for drags and for the poll's setProgress, so the labels follow
	 * either source. A seek is sent only when a drag ends, and only while the episode is playing.
	 */
	private void initializeEpisodeProgressBar(ViewContainer container) {
		container.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		container.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

		((SeekBar) container.getView(R.id.episode_seekbar)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {									
				if (audioServiceController.isEpisodePlaying()) {			

					audioServiceController.seekPlayingPosition(seekBar.getProgress());
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
			
		});
	}

	private void initializeEpisodeProgressBarForCurrent(ViewContainer container) {
		container.setVisibility(R.id.episode_start_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_end_time_textview, View.VISIBLE);
		container.setVisibility(R.id.episode_start_time_textview_background, View.GONE);
		container.setVisibility(R.id.episode_end_time_textview_background, View.GONE);

		SeekBar progressBar = (SeekBar) container.getView(R.id.episode_seekbar);
		// Max is set before progress because SeekBar clamps progress to the current max.
		progressBar.setMax(audioServiceController.getEpisodeDuration());
		progressBar.setProgress(audioServiceController.getEpisodePosition());

		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {									
				if (audioServiceController.isEpisodePlaying()) {					
					audioServiceController.seekPlayingPosition(seekBar.getProgress());					
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				updateProgressTime(seekBar.getProgress(), seekBar.getMax());
			}
		});
	}

	/**
	 * Returns true for down, up and cancel so the view keeps receiving the gesture after
	 * ACTION_DOWN. Other actions, and any touch while not playing, return false. On up the
	 * accumulated preview position is sought; cancel drops it without seeking.
	 */
	private boolean handleRewindForward(MotionEvent event, int delta) {
		boolean ret = false;
		if (audioServiceController.isEpisodePlaying()) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				synchronized (this) {
					stopAutoRefreshSeekBar = true;
				}
				
				// Example: at position 60 000 with a forward delta of 30 000, the counter's first
				// tick runs at once and shows 90 000. After two more seconds held it shows 150
				// 000, and release seeks there.
				currentDelta = delta;
				currentPosition = audioServiceController.getEpisodePosition();
				startCountingTimer();
				
				ret = true;
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				stopCountingTimer();	
				
				tryToSeekOn(currentPosition);
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				
				ret = true;
			} else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
				stopCountingTimer();
				
				synchronized (this) {
					stopAutoRefreshSeekBar = false;
				}
				
				ret = true;
			}
		}
		
		return ret;
	}
	
	/**
	 * Keeps radio and episode views mutually exclusive: a radio event shows episodes as paused,
	 * and an episode event shows the radio as paused.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {

		public void onReceive(Context context, final Intent intent) {
			final String action = intent.getAction();

			if (BUFFERING_RADIO.equals(action)) {
				updateRadioUi(BUFFERING_RADIO);
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (BUFFERING_EPISODE.equalsIgnoreCase(action)) {
				updateEpisodeUi(BUFFERING_EPISODE, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(action)) {
				if (audioServiceController.isEpisodePlaying()) {
					Bundle bundle = intent.getExtras();
					if(bundle != null) {
						int bufferPercent = bundle.getInt(MediaPlayerService.BUFFER_PERCENT);
						// The integer division runs first. Example: a duration of 125 050 at 40 %
						// gives 1250 × 40 = 50 000, shown as the seek bar's secondary progress.
						maxAllowedPosition = audioServiceController.getEpisodeDuration() / 100 * bufferPercent;
						updateProgressBuffer(maxAllowedPosition);	
					}
					
				}
				
			} else if (BUFFERING_STREAM_PERCENT.equalsIgnoreCase(action)) { 
				// A missing extra falls back to 0; updateStreamProgress clamps the value to
				// 0..100.
				int bufferSize = intent.getIntExtra(MediaPlayerService.BUFFER_PERCENT, 0); 
				updateStreamProgress(bufferSize); 
			} else if (PLAY_RADIO.equalsIgnoreCase(action)) {
				updateRadioUi(PLAY_RADIO);
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (PAUSE_RADIO.equalsIgnoreCase(action)) { 
				// resetEpisodeProgress zeroes the bars and labels of every episode container.
				resetEpisodeProgress();
				updateRadioUi(PAUSE_RADIO); 
			} else if (PLAY_EPISODE.equalsIgnoreCase(action) || RESUME_EPISODE.equalsIgnoreCase(action)) {
				// Only a fresh play starts the position poll and reloads the duration. A resume
				// relies on the poll left running through the pause, since only STOP_EPISODE stops
				// it.
				if(PLAY_EPISODE.equalsIgnoreCase(action)){
					startPositionTimer();
					initializeEpisodeInfoIndicators();	
				}
				
				updateEpisodeUi(action, intent.getExtras());
				updateRadioUi(PAUSE_RADIO);
			} else if (PAUSE_EPISODE.equalsIgnoreCase(action)) {
				updateEpisodeUi(PAUSE_EPISODE, intent.getExtras());
			} else if (STOP_EPISODE.equalsIgnoreCase(action)) {
				stopPositionTimer();
				resetEpisodeProgress();
				updateEpisodeUi(STOP_EPISODE, intent.getExtras());
			} else if (RECONNECTED_STREAM.equalsIgnoreCase(action)) {
				// Shown as a dialog from each radio container, provided no other message is
				// already up.
				showErrorMessage(appContext.getString(R.string.stream_reconnected));		
			}
		}
	};

	/**
	 * STREAM_ERROR is registered, but no onReceive branch matches it, so it is ignored.
	 * EPISODE_INFO is not registered.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter result = new IntentFilter();
		result.addAction(BUFFERING_EPISODE);
		result.addAction(BUFFERING_EPISODE_PERCENT);
		result.addAction(BUFFERING_STREAM_PERCENT);
		result.addAction(BUFFERING_RADIO);
		
		result.addAction(PLAY_EPISODE);
		result.addAction(PLAY_RADIO);
		
		result.addAction(PAUSE_EPISODE);
		result.addAction(PAUSE_RADIO);
				
		result.addAction(RESUME_EPISODE);
		result.addAction(STOP_EPISODE);
		result.addAction(RECONNECTED_STREAM);
		result.addAction(STREAM_ERROR);
				
		return result;
	}

	/**
	 * Replaces any running poll, since a cancelled java.util.Timer cannot be scheduled again. Each
	 * second, starting with an immediate tick, the service position is posted to the main thread
	 * and applied to every episode seek bar, unless a skip button is held.
	 */
	private synchronized void startPositionTimer() {
		if(positionTimer != null) {
			stopPositionTimer();
		}

		positionTimer = new Timer("UpdateProgressUpdateTimer");
		
		positionTimer.schedule(new TimerTask() {				

			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						int playerPosition = audioServiceController.getEpisodePosition();
						boolean localStopAutoRefreshSeekBar; 
						
						synchronized (AudioUiController.this) {
							 localStopAutoRefreshSeekBar = stopAutoRefreshSeekBar;
						}
						
						if(!localStopAutoRefreshSeekBar) {
							updateProgressPosition(playerPosition);
						}
					}
				});
			}
		}, 0, TIMER_PERIOD);
	}

	private synchronized void stopPositionTimer() {
		if(positionTimer != null) {						
			positionTimer.cancel();
			positionTimer = null;
		}
	}

	/**
	 * Same replace-then-schedule pattern. The counter moves only currentPosition and the time
	 * labels; the seek bar itself changes only after the release seek.
	 */
	protected synchronized void startCountingTimer() {
		
		if(countingTimer != null) {
			stopCountingTimer();
		}
		
		countingTimer = new Timer("SetProgressUpdateTimer");
		countingTimer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {					

					@Override
					public void run() {
						// Runs on the main thread, so currentPosition is changed only there and in
						// the touch handler.
						currentPosition += currentDelta;
						
						// Clamped to 0 .. duration − 1000. Example: duration 200 000, position 190
						// 000 and delta +30 000 give 220 000, which becomes 199 000.
						if (currentPosition < 0) {
							currentPosition = 0;
						}
						
						final int duration = audioServiceController.getEpisodeDuration();
						if (currentPosition > duration - TIMER_PERIOD) {
							currentPosition = duration - TIMER_PERIOD;
						}
						
						updateProgressTime(currentPosition, duration);
					}
				});
			}
		}, 0, COUNTING_TIMER_PERIOD);
	}

	
	private synchronized void stopCountingTimer() {
		if(countingTimer != null) {
			countingTimer.cancel();
			countingTimer = null;
		}
	}
	
	/**
	 * Sends nothing unless the episode is playing. Both branches issue the same seek.
	 */
	public void tryToSeekOn(int targetPosition) {
		LogFactory.get().i(AudioUiController.class, "Trying to seek to " + targetPosition);
		if (audioServiceController.isEpisodePlaying()) {
			
			if(isLocal) {
				audioServiceController.seekPlayingPosition(targetPosition);
			} else {
				
				audioServiceController.seekPlayingPosition(targetPosition);
			}
		}
	}

	/**
	 * Binds the volume bar to the service volume. The label first shows getVolumePercent; later
	 * updates show the percent computed in updateVolumeSeekbar.
	 */
	private void initializeVolumeBar(final ViewContainer container) {
		final ImageView muteButton = (ImageView)container.getView(R.id.volume_bar_mute_image_view);
		final ImageView bottomMuteButton = (ImageView)container.getView(R.id.bottom_mute_image_view);
		SeekBar seekBar = (SeekBar)container.getView(R.id.volume_bar_player_seekbar);
		final TextView volumeMenuVolumeLabel = (TextView)container.getView(R.id.bottom_volume_menu_text_view); 

		if (seekBar != null) {
			// A ScaleDrawable at level 0 draws nothing, so level 1 is set to make the thumb
			// visible.
			ScaleDrawable drawable = (ScaleDrawable) appContext.getResources().getDrawable(R.drawable.volume_button);
			drawable.setLevel(1);
			seekBar.setThumb(drawable);

			seekBar.setMax(audioServiceController.getMaxVolume());
			seekBar.setProgress(audioServiceController.getVolume());
			volumeMenuVolumeLabel.setText(audioServiceController.getVolumePercent() + "%");
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {

					// On release, the volume is applied again, the label is refreshed, and the
					// menu closes after five seconds without a touch.
					audioServiceController.setVolume(seekBar.getProgress());

					int maxVolume = audioServiceController.getMaxVolume();
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
					startCloseVolumeMenuTimer();

				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					cancelCloseVolumeMenuTimer();
				}

				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					int maxVolume = audioServiceController.getMaxVolume();
					
					// The service volume follows every progress change, including the poll's own
					// setProgress, which writes back the same value.
					audioServiceController.setVolume(progress);
					updateVolumeSeekbar(seekBar.getProgress(), maxVolume);
					
					// Only user drags clear the saved mute level. The poll's programmatic updates
					// arrive with fromUser false and leave the level in place, so unmute still
					// restores it.
					if (fromUser) {
						beforeMuteSoundLevel = -1;
					}

					checkSoundMute(muteButton);
					checkSoundMute(bottomMuteButton);
				}
			});
		}
	}

	/**
	 * One-shot five-second timer. Any running one is cancelled first, so each touch end restarts
	 * the countdown. On expiry it clicks every tagged volume menu background, running the same
	 * close path as an outside tap. Exceptions are swallowed per container so one bad view does
	 * not stop the rest.
	 */
	public void startCloseVolumeMenuTimer() {
		cancelCloseVolumeMenuTimer();

		closeVolumeMenuTimer = new Timer("CancelVolumeMenuTimer");
		closeVolumeMenuTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				handlerWrapper.post(new Runnable() {

					@Override
					public void run() {
						for (ViewContainer container : radioViewContainers.values()) {
							try {
								View volumeMenuImageView = container.getView(R.id.bottom_volume_menu_image_view);
								if(volumeMenuImageView != null && volumeMenuImageView.getTag() != null &&
										volumeMenuImageView.getTag() instanceof View) {
									((View)volumeMenuImageView.getTag()).performClick();	
								}
							} catch (Exception e) {
								
							}
						}
					}
				});
			}
		}, 5 * 1000);
	}

	public void cancelCloseVolumeMenuTimer() {
		if(closeVolumeMenuTimer != null) {
			closeVolumeMenuTimer.cancel();
			closeVolumeMenuTimer = null;
		}
	}

	/**
	 * Always starts a fresh poll, because the field is null after cancelVolumeUpdateTimer. Every
	 * 500 ms, at a fixed rate, the service volume is copied into each volume bar and label, so
	 * volume changes made outside this view show up.
	 */
	public void startVolumeUpdateTimer() {
		cancelVolumeUpdateTimer();

		if(audioUpdateTimer == null) {
			audioUpdateTimer = new Timer("UpdateVolumeTimer");
			audioUpdateTimer.scheduleAtFixedRate(new TimerTask() {

				@Override
				public void run() {
					handlerWrapper.post(new Runnable() {

						@Override
						public void run() {
							int maxVolume = audioServiceController.getMaxVolume();
							int currentVolume = audioServiceController.getVolume();
							updateVolumeSeekbar(currentVolume, maxVolume);
						}
					});
				}
			}, 0, 500);
		}
	}

	public void cancelVolumeUpdateTimer() {
		if(audioUpdateTimer != null) {
			audioUpdateTimer.cancel();
			audioUpdateTimer = null;
		}
	}

	public String getCurrentServiceUrl()
	{
		return audioServiceController.getCurrentServiceUrl();
	}

	/**
	 * PLAY hides the loading and pause layouts and starts the pulsing fade on the play image.
	 * BUFFERING shows the rotating loader and hides the percent views until the next
	 * BUFFERING_STREAM_PERCENT. PAUSE clears both animations and shows the pause layout. The check
	 * uses equals, so the event must exactly match one of these constants; any other value changes
	 * nothing.
	 */
	private synchronized void updateRadioUi(String streamEventType) {
		for (ViewContainer container : radioViewContainers.values()) {

			if (PLAY_RADIO.equals(streamEventType)) {
				View view = container.getView(R.id.loading_image_view);
				view.clearAnimation();

				container.getView(R.id.loading_view_layout).setVisibility(View.GONE);
				container.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				container.getView(R.id.play_view_layout).setVisibility(View.VISIBLE);

				view = container.getView(R.id.play_image_view);
				setAnimationsForView(view);
			} else if (BUFFERING_RADIO.equals(streamEventType)) {
				View view = container.getView(R.id.play_image_view);
				view.clearAnimation();

				container.getView(R.id.play_view_layout).setVisibility(View.GONE);
				container.getView(R.id.pause_view_layout).setVisibility(View.GONE);
				container.getView(R.id.loading_view_layout).setVisibility(View.VISIBLE);

				view = container.getView(R.id.loading_image_view);
				view.startAnimation(getEndlessRotation(2000));
				
				container.getView(R.id.buffering_image_button).setVisibility(View.GONE);
				container.getView(R.id.buffering_text_view).setVisibility(View.GONE);
				
			} else if (PAUSE_RADIO.equals(streamEventType)) {
				View view = container.getView(R.id.play_image_view);
				view.clearAnimation();

				container.getView(R.id.play_view_layout).setVisibility(View.GONE);
				container.getView(R.id.loading_image_view).clearAnimation();
				container.getView(R.id.loading_view_layout).setVisibility(View.GONE);

				container.getView(R.id.pause_view_layout).setVisibility(View.VISIBLE);
				
			}
		}
	}

	/**
	 * The track state changes only when a Bundle is supplied. Calls from addEpisodePlayerView pass
	 * null and leave seeking as it was.
	 */
	private synchronized void updateEpisodeUi(String streamEventType, Bundle data) {
		for (ViewContainer container : episodeViewContainers.values()) {
			if (PLAY_EPISODE.equals(streamEventType) || RESUME_EPISODE.equals(streamEventType)) {
				stopAnimation(container, R.id.episode_loading_image_view);
				container.setVisibility(R.id.episode_play_image_view, View.GONE);
				container.setVisibility(R.id.episode_pause_image_view, View.VISIBLE);
			} else if (BUFFERING_EPISODE.equals(streamEventType)) {
				container.setVisibility(R.id.episode_play_image_view, View.GONE);
				container.setVisibility(R.id.episode_pause_image_view, View.GONE);
				startAnimation(container, R.id.episode_loading_image_view);
			} else if (PAUSE_EPISODE.equals(streamEventType) || STOP_EPISODE.equals(streamEventType)) {
				stopAnimation(container, R.id.episode_loading_image_view);
				container.setVisibility(R.id.episode_play_image_view, View.VISIBLE);
				container.setVisibility(R.id.episode_pause_image_view, View.GONE);
				if(data != null) {
					if(data.getBoolean(AudioUiController.EXTRA_EPISODE_HIDE_TRACK, false)){
						episodeChangePlayerTrackState(false);
					}else{
						episodeChangePlayerTrackState(true);
					}
				}
			}
		}
	}

	private synchronized void updateVolumeSeekbar(int currentVolume, int maxVolume) {
		// Float division, then truncation. Example: 7 out of a max of 15 gives 46.67, shown as
		// "46%". The bar gets the raw level and the label gets the percent.
		float volumeInPercent = ((float) currentVolume / (float) maxVolume) * 100;
		String volumeValue = (int) volumeInPercent + "%";

		for (ViewContainer container : radioViewContainers.values()) {
			SeekBar volumeSeekBar = (SeekBar)container.getView(R.id.volume_bar_player_seekbar);
			TextView volumeMenuTextView = (TextView) container.getView(R.id.bottom_volume_menu_text_view);

			if (volumeSeekBar != null) {
				volumeSeekBar.setProgress(currentVolume);
			}
			
			if (volumeMenuTextView != null) {
				volumeMenuTextView.setText(volumeValue);
			}
		}
	}

	private synchronized void updateStreamProgress(int bufferSize) {
		// Example: 130 shows "100%" and -5 shows "0%".
		if (bufferSize < 0) {
			bufferSize = 0;
		} else if (bufferSize > 100) {
			bufferSize = 100;
		}

		String valueToDisplay = bufferSize + "%";

		// Each radio container shows both the percent text and the buffering button, which
		// BUFFERING_RADIO had hidden.
		for (ViewContainer container : radioViewContainers.values()) {
			TextView textProgress = (TextView) container.getView(R.id.buffering_text_view);
			textProgress.setText(valueToDisplay);
			textProgress.setVisibility(View.VISIBLE);
			
			container.getView(R.id.buffering_image_button).setVisibility(View.VISIBLE);
		}
	}
	

	private synchronized void updateProgressBuffer(int bufferSize) {
        SeekBar progressBar;
		for(ViewContainer container : episodeViewContainers.values()) {
			progressBar = (SeekBar) container.getView(R.id.episode_seekbar);
			progressBar.setSecondaryProgress(bufferSize);
		}
	}

	private synchronized void updateProgressMaxPosition(int duration) {
		SeekBar progressBar;
		
		for(ViewContainer container : episodeViewContainers.values()) {
			
			progressBar = (SeekBar)container.getView(R.id.episode_seekbar);
			progressBar.setMax(duration);
		}
	}

	private synchronized void updateProgressTime(int currentTime, int totalTime) {

		// Positions are formatted as milliseconds. Example: current 75 500 and total 200 000 give
		// a start label of "1:15". The remaining 124 500 is 124 s, so the end label shows "2:04".
		int currentSeconds = (currentTime / TIMER_PERIOD);
		int currentMinutes = (currentSeconds / 60);

		int remainingTimeOfEpisode = (totalTime - currentTime);
		int remainingTimeMinutes = remainingTimeOfEpisode / TIMER_PERIOD / 60;
		int remainingTimeSeconds = remainingTimeOfEpisode / TIMER_PERIOD % 60;

		for (ViewContainer container : episodeViewContainers.values()) {
			container.setText(R.id.episode_start_time_textview, String.format("%d:%02d", currentMinutes, currentSeconds % 60));

			container.setText(R.id.episode_end_time_textview, String.format("%d:%02d", remainingTimeMinutes, remainingTimeSeconds));
		}
	}

	private synchronized void updateProgressPosition(int currentProgress) {

		SeekBar progressBar;
		for (ViewContainer container : episodeViewContainers.values()) {
			progressBar  = (SeekBar) container.getView(R.id.episode_seekbar);
			progressBar.setProgress(currentProgress);
		}
	}

	/**
	 * Writes "00:00" rather than the "%d:%02d" form used by updateProgressTime, and sets max to 0
	 * so the bar stays empty until a duration arrives.
	 */
	private synchronized void resetEpisodeProgress() {
		SeekBar progressBar;
		
		for (final ViewContainer container : episodeViewContainers.values()) {
			container.setText(R.id.episode_start_time_textview, "00:00");
			
			container.setText(R.id.episode_end_time_textview, "00:00");

			progressBar = (SeekBar) container.getView(R.id.episode_seekbar);
			progressBar.setProgress(0);
			progressBar.setSecondaryProgress(0);
			progressBar.setMax(0);
		}
	}

	/**
	 * Starts the spin only if none is running, so repeated buffering events do not restart it. An
	 * alpha of 150 dims the image.
	 */
	private void startAnimation(ViewContainer container, int resourceId) {
		container.setVisibility(resourceId, View.VISIBLE);

		View bufferingView = container.getView(resourceId);
		if (bufferingView != null && bufferingView.getAnimation() == null) {
			
			((ImageView)bufferingView).setAlpha(150);
			bufferingView.startAnimation(getEndlessRotation(2000));
		}
	}

	private void stopAnimation(ViewContainer container, int resourceId) {
		container.setVisibility(resourceId, View.GONE);

		View bufferingView = container.getView(resourceId);
		if (bufferingView != null && bufferingView.getAnimation() != null) {
			bufferingView.clearAnimation();
		}
	}

	/**
	 * One full turn about the view's centre every duration ms, repeating until the animation is
	 * cleared.
	 */
	private Animation getEndlessRotation(int duration) {
		RotateAnimation rotation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotation.setDuration(duration);
		rotation.setRepeatCount(RotateAnimation.INFINITE);

		return rotation;
	}

	/**
	 * Endless pulse: a fade-out and a fade-in of 2 s each, each starting the other when it ends.
	 * The cycle begins with the fade-out.
	 */
	private void setAnimationsForView(final View view) {
		final Animation animationIn = new AlphaAnimation(0.0f, 1.0f);
		final Animation animationOut = new AlphaAnimation(1.0f, 0.0f);
		animationIn.setDuration(2000);
		animationOut.setDuration(2000);

		animationIn.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				view.startAnimation(animationOut);
			}
		});

		animationOut.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.startAnimation(animationIn);
			}
		});
		
		view.startAnimation(animationOut);
	}

	public void isReadyAsync(Runnable readyListener, Handler handler) {
		audioServiceController.isReadyAsync(readyListener, handler);
	}

	/**
	 * At most one batch of dialogs at a time: the flag is set under messageBoxLocker and cleared
	 * by the dialog's cancel listener, which the OK button also triggers through dialog.cancel.
	 * Each radio container's button frame posts its own dialog with the view's context, since an
	 * AlertDialog needs an activity window rather than the application context.
	 */
	private void showErrorMessage(final String message) {
		synchronized (messageBoxLocker) {
			if(!isMessageShowing) {
				isMessageShowing = true;
				for (ViewContainer container : radioViewContainers.values()) {
					final View v = container.getView(R.id.player_button_frame_layout);
					
					if(v != null) {
						v.post(
							new Runnable() {
								
								@Override
								public void run() {
									AlertDialog.Builder adBuilder = new AlertDialog.Builder(v.getContext());
									adBuilder.setMessage(message);
									adBuilder.setCancelable(true);
									adBuilder.setPositiveButton(R.string.ok_button,
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int id) {
													dialog.cancel();
												}
											});        	
									
									adBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
										
										@Override
										public void onCancel(DialogInterface dialog) {
											synchronized (messageBoxLocker) {
												isMessageShowing = false;
											}
											
										}
									});
									
									AlertDialog alertDialog = adBuilder.create();
									alertDialog.setCanceledOnTouchOutside(true);
									alertDialog.show();
								}
							}
						);
					}
				}				
			}
		}		
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}
	
	/**
	 * Gives callers direct access to the service controller, bypassing the UI updates made here.
	 */
	public AudioServiceController getController() {		
		return audioServiceController;
	}
	
}
