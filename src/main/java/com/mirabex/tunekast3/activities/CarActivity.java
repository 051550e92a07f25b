/*
 * Runs a full-screen car mode where gestures on the background image control audio. A single tap
 * toggles radio play and pause, a horizontal drag changes the volume, and a double tap starts
 * spoken weather once GPS use is allowed and a location is known. A status label starts from the
 * controller's current UI state and then follows audio broadcasts from a receiver registered
 * during onCreate and unregistered in onDestroy. Opening and closing use sliding animation chains.
 * When the open animation ends, the sizes are recomputed from the measured layout width. When the
 * close animation ends, the parent activity pops this one. A car-mode-closed broadcast goes out
 * once the activity is finishing.
 */
package com.mirabex.tunekast3.activities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.controllers.AudioServiceController;
import com.mirabex.tunekast3.controllers.AudioUiController;
import com.mirabex.tunekast3.location.LocationPair;
import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.DialogUtils;
import com.mirabex.tunekast3.utils.StorageDAO;
import com.mirabex.tunekast3.utils.TunekastReceiver;
import com.mirabex.tunekast3.utils.animation.AnimationEndAdapter;
import com.mirabex.tunekast3.utils.animation.AnimationsChain;
import com.mirabex.tunekast3.utils.calculations.UiCalculations;
import com.mirabex.tunekast3.utils.weather.WeatherAudioListener;
import com.axhive.logging.LogFactory;
import com.google.inject.Inject;

import roboguice.inject.InjectView;

public class CarActivity extends AnimatedOpenActivity implements ResponsibleForClose {

	@InjectView(R.id.car_mode_background)
	private View backgroundImage;
	@InjectView(R.id.car_mode_exit)
	private View exitButton;
	@InjectView(R.id.car_mode_status_label)
	private TextView playStatusLabel;

	@Inject
	private AudioServiceController controller;

	@Inject
	private UiCalculations uiCalculations;
	@Inject
	private StorageDAO storageDAO;
	@Inject
	private TestingHelper testingHelper;

	/**
	 * Built in onCreate and fed every touch event delivered to the background image.
	 */
	private GestureDetector detector;

	/**
	 * Set on the first close request and never reset, so each instance runs its close animation at
	 * most once.
	 */
	private boolean closePressed;
	private RelativeLayout rootLayout;

	/**
	 * Written by setupSizes. onScroll divides drag distances by it, so a full-width drag maps to
	 * the full volume range.
	 */
	private float screenWidth;
	/**
	 * The fractional part of the last volume change, carried into the next scroll event. Its
	 * magnitude is always below one volume step.
	 */
	private float volumeRemainder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_mode_activity);

		// This width is used only until the open animation ends, at which point setupSizes runs
		// again with the layout's measured width.
		int intentWidth = getIntent().getIntExtra("ScreenWidth",
				getResources().getDisplayMetrics().widthPixels);

		exitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				closeActivity();
			}
		});
		detector = new GestureDetector(new CustomGestureDetector());
		backgroundImage.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Returning false leaves the event unconsumed, so the view's own touch handling
				// still runs after the detector has seen it.
				detector.onTouchEvent(event);
				return false;
			}
		});

		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				// The open animation is posted rather than started inline here.
				getShareOpenAnimationChain().startAnimation();
			}
		});
		
		// Sets the initial label and also registers audioServiceReceiver, which onDestroy
		// unregisters.
		setupAudioStatusBar();

		setupSizes(intentWidth);
	}

	/**
	 * Maps audio actions to three labels: connecting, playing and stopped. RESUME_EPISODE counts
	 * as connecting. RECONNECTED_STREAM only shows a toast and leaves the label unchanged.
	 */
	private TunekastReceiver audioServiceReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String intentAction = intent.getAction();
			// Only BUFFERING_RADIO is compared with case; every other action is compared ignoring
			// case.
			if (AudioUiController.BUFFERING_RADIO.equals(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			}else if (AudioUiController.BUFFERING_EPISODE.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			}else if (AudioUiController.BUFFERING_EPISODE_PERCENT.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			}else if (AudioUiController.PLAY_RADIO.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if (AudioUiController.PAUSE_RADIO.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if (AudioUiController.PLAY_EPISODE.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_playing);
			} else if (AudioUiController.RESUME_EPISODE.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_connecting);
			} else if (AudioUiController.PAUSE_EPISODE.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if (AudioUiController.STOP_EPISODE.equalsIgnoreCase(intentAction)) {
				changeStatus(R.string.car_mode_status_stopped);
			} else if (AudioUiController.RECONNECTED_STREAM.equalsIgnoreCase(intentAction)) {				
				CustomToast.showBigToast(context, getString(R.string.stream_reconnected));
			}
		}
	};

	/**
	 * Lists the same ten actions that audioServiceReceiver checks.
	 */
	private IntentFilter getIntentFilter() {
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(AudioUiController.BUFFERING_EPISODE);
		intentFilter.addAction(AudioUiController.BUFFERING_EPISODE_PERCENT);
		intentFilter.addAction(AudioUiController.BUFFERING_RADIO);
		intentFilter.addAction(AudioUiController.PLAY_EPISODE);
		intentFilter.addAction(AudioUiController.PLAY_RADIO);
		intentFilter.addAction(AudioUiController.PAUSE_EPISODE);
		intentFilter.addAction(AudioUiController.PAUSE_RADIO);
		intentFilter.addAction(AudioUiController.RESUME_EPISODE);
		intentFilter.addAction(AudioUiController.STOP_EPISODE);
		intentFilter.addAction(AudioUiController.RECONNECTED_STREAM);
		return intentFilter;
	}

	/**
	 * Every label change goes through this post, both from the receiver and from
	 * setupAudioStatusBar.
	 */
	private void changeStatus(final int stringId) {
		handlerWrapper.post(new Runnable() {
			@Override
			public void run() {
				playStatusLabel.setText(stringId);
			}
		});
	}
	
	private void setupAudioStatusBar() {
		// With no media service the label is stopped. With an empty state string it is connecting.
		// Any state the branches below do not name falls to stopped.
		if (!controller.getRawIsMediaServiceAvailable()) {
			changeStatus(R.string.car_mode_status_stopped);
		} else {
			String state = controller.getCurrentUiState();
			if(TextUtils.isEmpty(state)){
				changeStatus(R.string.car_mode_status_connecting);				
			}else{
				if(AudioUiController.BUFFERING_RADIO.equals(state)
				|| AudioUiController.BUFFERING_EPISODE.equals(state)
				|| AudioUiController.BUFFERING_EPISODE_PERCENT.equals(state)){
					changeStatus(R.string.car_mode_status_connecting);
				}else if(AudioUiController.PLAY_RADIO.equals(state)
					||AudioUiController.PLAY_EPISODE.equals(state)){
					changeStatus(R.string.car_mode_status_playing);
				}else if(AudioUiController.PAUSE_RADIO.equals(state) 
						|| AudioUiController.RESUME_EPISODE.equals(state)
						|| AudioUiController.PAUSE_EPISODE.equals(state)
						||AudioUiController.STOP_EPISODE.equals(state)
						|| AudioUiController.RECONNECTED_STREAM.equals(state)){
					changeStatus(R.string.car_mode_status_stopped);
				}else{
					changeStatus(R.string.car_mode_status_stopped);
				}
				
			}
		}
		// Registered only after the initial label is set, so later broadcasts overwrite that first
		// guess.
		audioServiceReceiver.registerReceiver(this, getIntentFilter());
	}

	/**
	 * Looked up lazily and cleared in onDestroy.
	 */
	private RelativeLayout getLayout() {
		if (rootLayout == null)
			rootLayout = findViewById(R.id.car_mode_root);
		return rootLayout;
	}

	private AnimationsChain getShareOpenAnimationChain() {
		return getSlidingOpenAnimationChain(getLayout(),
				new AnimationEndAdapter() {
					@Override
					public void onAnimationEnd(Animation animation) {
						getLayout().setVisibility(View.VISIBLE);
						// The measured width replaces the intent width, so the exit button size
						// and the scroll divisor follow the real layout.
						setupSizes(getLayout().getMeasuredWidth());
					}
				});
	}

	/**
	 * Scales the exit button with the width and keeps its aspect ratio. For example, a default
	 * width of 320 and an exit size of 64x32 give widthRatio=0.2 and aspect=0.5, so a width of 720 yields
	 * 144x72. The width is also stored as the divisor for scroll volume.
	 */
	private void setupSizes(float width) {
		float defaultWidth = getResources().getDimension(
				R.dimen.car_mode_default_width);
		
		screenWidth = width;

		float exitWidth = getResources().getDimension(
				R.dimen.car_mode_exit_width);
		float exitHeight = getResources().getDimension(
				R.dimen.car_mode_exit_height);
		float aspect = exitHeight / exitWidth;
		float widthRatio = exitWidth / defaultWidth;

		{
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) exitButton.getLayoutParams();

			float w = widthRatio * width;
			float h = w * aspect;

			params.width = (int) w;
			params.height = (int) h;

			exitButton.setLayoutParams(params);
		}
		
		// setupSizes runs twice per opening (onCreate and the animation end), so these three
		// setups are repeated each time.
		uiCalculations.setup(R.id.car_mode_background_play, this);
		uiCalculations.setup(R.id.car_mode_background_volume, this);
		uiCalculations.setup(R.id.car_mode_background_weather, this);
	}

	@Override
	protected void onPause() {
		// isFinishing() is true only when the activity is going away for good, so ordinary pauses
		// send no closed broadcast.
		if(isFinishing()){
			// notify that the car mode activity was closed
			Intent intent = new Intent();
			intent.setAction("com.mirabex.WTLNAM.actionCarModeClosed");
			intent.putExtra("EXTRA_CAR_MODE_TYPE", "CarMode");
			getApplicationContext().sendBroadcast(intent);
		}
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	private AnimationsChain getShareCloseAnimationChain() {
		return getSlidingCloseAnimationChain(getLayout(),
				new AnimationEndAdapter() {
		
		@Override
	  		  public void onAnimationStart(Animation animation){
					super.onAnimationStart(animation);
				}
					@Override
					public void onAnimationEnd(Animation animation) {
						((BaseExtendedActivity) getParent()).popActivity();
					}
				});
	}

	@Override
	public void closeActivity() {
		// Repeated taps on exit or repeated calls from outside start only one close animation.
		if (!closePressed) {
			closePressed = true;
			getShareCloseAnimationChain().startAnimation();
		}
	}

	@Override
	protected void onDestroy() {
		// Clears the cached layout so getLayout would look it up again.
		rootLayout = null;
		audioServiceReceiver.unregisterReceiver(this);
		super.onDestroy();
	}

	/**
	 * The positive button carries the don't-allow label: it stores gps_enabled=false and runs
	 * onDialogNo. The negative button stores true and runs onDialogYes. Cancelling counts as a no.
	 * Either runnable may be null and is then skipped.
	 */
	public void showEnableGPSDialog(final Runnable onDialogYes,
			final Runnable onDialogNo) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.use_your_current_location_message)
				.setPositiveButton(
						R.string.use_your_current_location_dont_allow_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								preferences
										.edit()
										.putBoolean(
												"gps_enabled",
												false).commit();
								if (onDialogNo != null) {
									onDialogNo.run();
								}
							}
						})
				.setNegativeButton(R.string.use_your_current_location_ok_button,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								preferences
										.edit()
										.putBoolean(
												"gps_enabled",
												true).commit();
								if (onDialogYes != null) {
									onDialogYes.run();
								}
							}
						})
				.setCancelable(true)
				.setOnCancelListener(	new DialogInterface.OnCancelListener() {
										
											public void onCancel(DialogInterface dialog) {
												preferences.
															edit().
															putBoolean("gps_enabled", false).
															commit();											
												if (onDialogNo != null) {
													onDialogNo.run();
												}
											}								
				});
			AlertDialog alertDialog = alertDialogBuilder.create();			
			alertDialog.show();
		}

	/**
	 * Cannot be dismissed with back. The open-settings button shows an error box when
	 * launchGPSOptions returns false, and cancel closes the dialog.
	 */
	public void showGPSSettingsDialog() {
		new AlertDialog.Builder(this)
				.setMessage(R.string.gps_disabled_all_providers)
				.setCancelable(false)
				.setPositiveButton(R.string.gps_open_settings_button,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								if(!locationProvider.launchGPSOptions())
									DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_fail_to_open_settings)); 
							}
						})
				.setNegativeButton(R.string.cancel_button,
						new DialogInterface.OnClickListener() {
							public void onClick(final DialogInterface dialog,
									final int id) {
								dialog.cancel();
							}
						})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					
					@Override
					public void onCancel(DialogInterface dialog) {
						dialog.dismiss();						
					}
				})
				.create()
				.show();
	}

	/**
	 * Every callback returns false. Only single tap, double tap and scroll act.
	 */
	private class CustomGestureDetector 
	extends GestureDetector.SimpleOnGestureListener
	implements GestureDetector.OnGestureListener
	{

		@Override
		public boolean onDown(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// The checks run in order: the gps_enabled preference (default false), any enabled
			// location provider, then a non-null latest location. Each failure shows its own
			// message box. If weather audio is already playing, a double tap does nothing.
			if (preferences.getBoolean(
					"gps_enabled", false)) {				
				if (locationProvider.isAnyLocationProviderEnabled()) {
					LocationPair location = locationProvider.getLatestLocationPair();
					if (location != null) {
						final AudioServiceController audioController = audioUiController.getController();
						if (!audioController.isWeatherAudioPlay()) {							
							audioController.startWeatherAudio(new WeatherAudioListener() {										
								// Holds whatever setStoredAudioServiceState receives and hands it
								// to restoreCurrent when the weather audio stops. It stays null if
								// the setter is never called.
								private Object audioServiceStoreData;
								
								@Override
								public void setStoredAudioServiceState(Object audioServiceStoreData) {
									this.audioServiceStoreData = audioServiceStoreData;									
								}
								
								@Override
								public void onFailReceiveWeather() {
									DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_service_unavalable));								
								}
								
								@Override
								public void onFailReceiveLocation() {
									DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));									
								}							
								
								@Override
								public void onAudioStopped() {									
									audioController.restoreCurrent(audioServiceStoreData);
								}
								
								@Override
								public void onErrorFromService(String errorString) {
									DialogUtils.showMessageBox(CarActivity.this, getString(R.string.weather_incorrect_location));
								}
							});						
						}
					} else {
						DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_get_location_problems));
					}
				} else{
					DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disabled_all_providers));
					
				}
			} else {
				DialogUtils.showMessageBox(CarActivity.this, getString(R.string.gps_disallowed));
			}
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e) {
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A single confirmed tap toggles the radio by its current playing state.
			if (controller.isRadioPlaying()) {
				controller.pauseRadio();
				LogFactory.get().i(CarActivity.class, "Pause");
			} else  {
				controller.playRadio();
				LogFactory.get().i(CarActivity.class, "Play");
			}
			return false;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			// horizontal scroll changes the volume in proportion to the screen width
			float val = -(distanceX / screenWidth);
			// The fraction of a step that an event leaves is kept for the next one, so a slow drag
			// of many small events moves the volume as much as one long event.
			float change = controller.getMaxVolume() * val + volumeRemainder;
			// Example: with screenWidth 720 and maxVolume 15, a drag event of distanceX -36 gives
			// val 0.05 and change 0.75, so the volume is unchanged and 0.75 is kept. The next
			// identical event gives change 1.5, so the volume rises by 1 and 0.5 is kept. Negative
			// changes truncate toward zero in the same way: -0.75 adds 0 and keeps -0.75.
			int newVolume = controller.getVolume() + (int) change;
			volumeRemainder = change - (int) change;
			
			LogFactory.get().i(CarActivity.class,"Volume changed, on: " + val + ", now:" + newVolume);
			controller.setVolume(newVolume);
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e) {
		}

	}
}
