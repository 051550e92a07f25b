/*
 * Shows a countdown screen that closes itself, for tests that need the app to sit in the
 * background for a while. The EXTRA_STOP_TYPE intent extra picks how it stops: when a
 * BROADCAST_ACTION_STOP broadcast arrives, after a delay given in EXTRA_STOP_TIMEOUT, or after the
 * 30-second default. In the timed modes, a Timer thread ticks once a second and lowers the shared
 * timeout field. Each tick posts a label update or the final finish() to the UI thread. onDestroy
 * unregisters the receiver and cancels the timer.
 */
package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.utils.CustomToast;
import com.mirabex.tunekast3.utils.TunekastReceiver;

import java.util.Timer;
import java.util.TimerTask;

public class BlankActivityForBackgroundTests extends Activity {
	//0 - default timeout 30 sec.
	public final static int STOP_TYPE_BY_DEFAULT_TIMEOUT=0;	
	//1- by timeout from Extra
	public final static int STOP_TYPE_BY_TIMEOUT=1;	
	//2 - by broadcast action (BlankActivityForBackgroundTests.BROADCAST_ACTION_STOP) 
	public final static int STOP_TYPE_BY_BROADCAST=2;	
	
	public final static String EXTRA_STOP_TYPE = "EXTRA_STOP_TYPE";
	public final static String EXTRA_STOP_TIMEOUT = "EXTRA_STOP_TIMEOUT";
	
	public static final String BROADCAST_ACTION_STOP = "com.mirabex.WTLNAM.BROADCAST_ACTION_STOP";
	
	public static final int DEFAULT_STOP_TIMEOUT = 30000;
	
	private TextView titleTextView; 
	private TextView callTypeTextView;
	private TextView additionalTextView;
	
	private Timer timer;
	/**
	 * Remaining milliseconds. The timer thread writes it, and the UI runnables read it when they
	 * run.
	 */
	private long timeout;

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.blank_for_background_tests);
		
		titleTextView = findViewById(R.id.title_text);
		callTypeTextView = findViewById(R.id.call_type_text);
		additionalTextView = findViewById(R.id.additional_text_view);
		
	
		// A missing extra or an unrecognised value both fall through to the default 30-second
		// mode.
		int stopType = getIntent().getIntExtra(EXTRA_STOP_TYPE, STOP_TYPE_BY_DEFAULT_TIMEOUT);
		switch(stopType){
			case STOP_TYPE_BY_BROADCAST: 
				// Broadcast mode starts no timer and sets no countdown text, so the activity stays
				// open until the action arrives.
				stopReceiver.registerReceiver(this, new IntentFilter(BROADCAST_ACTION_STOP));
				break;
			case STOP_TYPE_BY_TIMEOUT:
				// Without the extra this is -1: the label shows 0 sec and the first tick takes
				// timeout to -1001, so the activity finishes after about one second.
				int stopTimeout = getIntent().getIntExtra(EXTRA_STOP_TIMEOUT, -1);
				callTypeTextView.setText("Called for timer ("+(stopTimeout/1000)+")");
				additionalTextView.setText("Activity will stop after : "+(stopTimeout/1000)+" sec");
				createStopTimer(stopTimeout);
				break;
			case STOP_TYPE_BY_DEFAULT_TIMEOUT:
			default:
				callTypeTextView.setText("Called for default timer ("+(DEFAULT_STOP_TIMEOUT/1000)+")");
				additionalTextView.setText("Activity will stop after : "+(DEFAULT_STOP_TIMEOUT/1000)+" sec");
				createStopTimer(DEFAULT_STOP_TIMEOUT);
				break;
				
		}
	
	}	
	
	private TunekastReceiver stopReceiver = new TunekastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			finish();
		}
	};

	@Override
	protected void onDestroy() {
		stopReceiver.unregisterReceiver(this);
		// The timer is cancelled here so that no later tick can post updates to a destroyed
		// activity.
		cancelTimer();
		super.onDestroy();
	}

	  private void cancelTimer(){
			if(timer!=null){
				 timer.cancel();
				 timer = null;
			}
	  }
	  
	  private void createStopTimer(long timeBeforeStop){
		  // Any previous timer is dropped first, so at most one countdown runs.
		  cancelTimer();
		  timeout = timeBeforeStop;
		  timer = new Timer("BlankActivityForBackgroundTimer");
		  timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Trace for 30000: tick 29 leaves 1000 and shows "1 sec", and tick 30 leaves 0,
				// which is <= 500, so the activity finishes about 30 s after start.
				timeout-=1000;	
				if(timeout<=500){
					// This cancels only the task. The Timer object and its thread are released by
					// cancelTimer in onDestroy.
					cancel();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							CustomToast.showToast(getApplicationContext(), "Stop blank activity -> go foraground");
							finish();
						}
					});
				}else {
					runOnUiThread(new Runnable() {		      
				      @Override
						public void run() {
				    	  additionalTextView.setText("Activity will stop after : "+timeout/1000+" sec");
				      }
				    });
				}
			}
		}, 1000, 1000);
	  }
	  
	
}
