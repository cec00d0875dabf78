/*
 * Turns typed text into Morse symbols as the user types, and on a button tap plays them on a
 * worker thread by flashing the camera torch, playing a clip and vibrating, each as the persisted
 * settings allow. The UI thread and the worker share presed, operations, cam, mpPunto and the
 * timing fields. A worker acts only while presed is set and operations still points to it, so a
 * stop takes effect at the next symbol boundary. When it finishes, it posts message 0 to reset the
 * button. Settings dialog changes are staged, applied 1000 ms after confirm and saved to
 * SharedPreferences. The camera is released 1000 ms after a pause and reopened on resume.
 */
package it.alnerel.nick.morse;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;

import java.io.IOException;
import java.util.HashMap;

public class MainActivity extends Activity implements View.OnClickListener {

	Bundle savedInstanceState;
	/**
	 * Open camera, or null when none could be opened or after stopLed released it; every use
	 * checks for null first.
	 */
	private Camera cam = null;
	/**
	 * Two separate parameter sets from the same camera, one with torch mode and one with flash
	 * off; punto and linea switch between them per symbol.
	 */
	Parameters pon;
	Parameters poff;
	/**
	 * Current player; punto and linea release and replace it for each symbol, and it is released
	 * and nulled when sound is turned off.
	 */
	MediaPlayer mpPunto;
	private SurfaceHolder mHolder;
	private EditText et;
	private TextView tv;
	private ImageButton b;
	/**
	 * Current worker; replacing it or setting it to null makes an older worker stop acting and
	 * skip its finished message.
	 */
	Thread operations;
	/**
	 * Staged switch values the settings dialog edits; they reach the switchOn fields only on
	 * confirm, so cancel discards them.
	 */
	private boolean onLed;
	/**
	 * True while playback is requested; tapping sets it, and a stop, a pause, a confirm or the end
	 * of the worker's text clears it.
	 */
	private boolean presed = false;
	/**
	 * Set only in onCreate when no camera could be opened, so onResume never tries again.
	 */
	private boolean notCamera = false;
	private Vibrator vibration;
	Context appContext;
	private boolean onSound;
	private boolean onVibrate;
	private boolean isInfo = false;
	/**
	 * Dash length in ms; a dot lasts half of it. timeSlipEnd is the gap after each symbol. Both
	 * arrays are indexed by speedIndex, e.g. index 0 gives dash 400, dot 200, gap 100.
	 */
	private int timeSlipCenter = 600;
	private int[] timeSlipCenterArray = {400, 600, 800};
	private int timeSlipEnd = 150;
	private int[] timeSlipEndArray = {100, 150, 200};

	SharedPreferences.Editor editor;

	int speedIndex;
	/**
	 * -1 means the spinner has reported no selection, in which case confirm leaves the speed as
	 * is.
	 */
	private int itemSpinner = -1;
	private static final String SPEED = "SPEED";
	private static final String SWITCH_ON_LED = "SWITCH_ON_LED";
	private static final String SWITCH_ON_SOUND = "SWITCH_ON_SOUND";
	private static final String SWITCH_ON_VIBRATE = "SWITCH_ON_VIBRATE";
	private Bundle bun;
	/**
	 * Created while the activity is built on the main thread, so the UI updates in handleMessage
	 * run there even when a worker sends the message.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			b.setImageResource(R.drawable.play);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		}
	};

public static int GENERAL_TRACKER = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bun = savedInstanceState;
		// Preferences private to this activity; the editor is kept for the settings confirm to
		// write through.
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		editor = sharedPref.edit();
		// The stored index is used directly on the timing arrays, so a value outside 0..2 would
		// throw here.
		speedIndex = sharedPref.getInt(SPEED, 0);
		switchOnLed = sharedPref.getBoolean(SWITCH_ON_LED, true);
		switchOnSound = sharedPref.getBoolean(SWITCH_ON_SOUND, true);
		switchOnVibrate = sharedPref.getBoolean(SWITCH_ON_VIBRATE, false);
		Log.d("MAinActivity","onCreate: " + speedIndex);
		timeSlipCenter = timeSlipCenterArray[speedIndex];
		timeSlipEnd = timeSlipEndArray[speedIndex];
		setContentView(R.layout.activity_main2);

		// Each call creates a fresh tracker (see getTracker).
		Tracker t = getTracker(TrackerName.APP_TRACKER);

		// Set screen name.
		t.setScreenName("ML&S_Main");
		
		// Send a screen view.
		t.send(new HitBuilders.AppViewBuilder().build());

		t.enableAutoActivityTracking(true);


		et = findViewById(R.id.et);
		tv = findViewById(R.id.tv);
		b = findViewById(R.id.but);


		// Must follow setContentView, because it looks up the ad view in the layout.
		startAds();


		// camera
		if (cam == null) {
			// Camera.open returns null when there is no back-facing camera and throws when another
			// app holds it. Either way notCamera is set below.
			try {
				cam = Camera.open();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		b.setOnClickListener(this);
		if (cam == null) {
			notCamera = true;
		}
		// Runs after the camera open so prepareLed can read parameters from it; with no camera it
		// does nothing.
		prepareLed();
		prepareSound();
		et.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence arg0, int arg1, int arg2,
									  int arg3) {
				// The whole text is re-translated on every change; the worker reads this Morse
				// string from tv when it starts.
				tv.setText(new Morse().getMorseCode(et.getText().toString()));
			}

			@Override
			public void beforeTextChanged(CharSequence arg0, int arg1, int arg2,
										  int arg3) {

			}

			@Override
			public void afterTextChanged(Editable arg0) {

			}
		});
		vibration = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * Creates a player only when none exists and sound is on; exceptions from prepare are printed
	 * and the player is kept.
	 */
	public void prepareSound() {
		if (mpPunto == null && switchOnSound) {
			mpPunto = MediaPlayer.create(this, R.raw.punto);
			mpPunto.setAudioStreamType(AudioManager.STREAM_MUSIC);
			try {
				mpPunto.prepare();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Skipped when there is no camera or the LED is off, leaving pon and poff as they were.
	 */
	public void prepareLed() {
		if (cam != null && switchOnLed) {
			pon = cam.getParameters();
			poff = cam.getParameters();
			pon.setFlashMode(Parameters.FLASH_MODE_TORCH);
			poff.setFlashMode(Parameters.FLASH_MODE_OFF);
		}
	}

	@Override
	protected void onDestroy() {
		adMobView.destroy();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		if (messageHandler != null){
			// Drops any queued "finished" message (what 0) sent by a worker before the pause, and
			// the camera release that onPause posts, since a posted Runnable has what 0 too.
			messageHandler.removeMessages(0);
		}
		// Reopens the camera that stopLed released after the pause, but only if a camera was found
		// at start and the LED is on. It stays closed while another app holds it.
		if (cam == null && !notCamera && switchOnLed) {
			try {
				cam = Camera.open();
				cam.setPreviewDisplay(mHolder);
				cam.getParameters();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onPause() {
		Log.d("MAIN","onPause: "+messageHandler+operations);

			// Clearing presed makes a running worker stop at its next symbol; operations is left
			// set, so that worker still posts its finished message.
			presed = false;
				adMobView.pause();
			b.setImageResource(R.drawable.play);
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Releasing the camera waits 1000 ms, which covers the longest symbol at top speed: an 800
		// ms dash plus a 200 ms gap. A resume within that time cancels it.
		messageHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stopLed();
			}
		}, 1000);
		super.onPause();
	}

	/**
	 * Nulling cam lets onResume and the settings confirm detect that the camera needs reopening.
	 */
	public void stopLed() {
		if (cam != null) {
			cam.setPreviewCallback(null);
			cam.stopPreview();
			cam.release();
			cam = null;
		}
	}



	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {


		// Chosen by the item's title text; every other item opens the settings dialog.
		if (item.getTitle().equals("information")) {

			View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.info, null, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(v);
			AlertDialog a = builder.create();
			a.show();

		} else {
			final View v = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.settings, null, false);
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(v);

			Spinner spinnerSpeed = v.findViewById(R.id.spinner_speed);
			ArrayAdapter<CharSequence> speedAdapter = ArrayAdapter.createFromResource(getApplicationContext(),
					R.array.speed_array, R.layout.spinner_item);
			spinnerSpeed.setAdapter(speedAdapter);
			// Preselects the saved speed so the dialog shows the current setting.
			spinnerSpeed.setSelection(speedIndex);
			spinnerSpeed.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				@Override
				public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
					itemSpinner = position;
				}

				@Override
				public void onNothingSelected(AdapterView<?> parent) {

				}
			});
			final ImageView ivSwitchLed = v.findViewById(R.id.iv_switch_led);
			final ImageView ivSwitchSound = v.findViewById(R.id.iv_switch_sound);
			final ImageView ivSwitchVibrate = v.findViewById(R.id.iv_switch_vibrate);
			Button btnConfirm = v.findViewById(R.id.btn_confirm);
			Button btnCancel = v.findViewById(R.id.btn_cancel);
			if (switchOnLed) {
				ivSwitchLed.setImageResource(R.drawable.switch_on_yellow);
			} else
				ivSwitchLed.setImageResource(R.drawable.switch_off);
			if (switchOnSound) {
				ivSwitchSound.setImageResource(R.drawable.switch_on_yellow);
			} else
				ivSwitchSound.setImageResource(R.drawable.switch_off);
			if (switchOnVibrate) {
				ivSwitchVibrate.setImageResource(R.drawable.switch_on_yellow);
			} else
				ivSwitchVibrate.setImageResource(R.drawable.switch_off);
			// Copies the live switches into the staged ones, so each dialog starts from the
			// current state.
			onLed = switchOnLed;
			onSound = switchOnSound;
			onVibrate = switchOnVibrate;
			ivSwitchLed.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onLed) {
						ivSwitchLed.setImageResource(R.drawable.switch_off);
						onLed = false;
					} else {
						onLed = true;
						ivSwitchLed.setImageResource(R.drawable.switch_on_yellow);
					}
				}
			});
			ivSwitchSound.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onSound) {
						onSound = false;
						ivSwitchSound.setImageResource(R.drawable.switch_off);
					} else {
						onSound = true;
						ivSwitchSound.setImageResource(R.drawable.switch_on_yellow);
					}
				}
			});
			ivSwitchVibrate.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (onVibrate) {
						onVibrate = false;
						ivSwitchVibrate.setImageResource(R.drawable.switch_off);
					} else {
						onVibrate = true;
						ivSwitchVibrate.setImageResource(R.drawable.switch_on_yellow);
					}
				}
			});
			final AlertDialog a = builder.create();
			btnConfirm.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Stops playback first, so the worker is not using the camera or player while
					// the delayed step below changes them.
					if (presed) {
						b.setImageResource(R.drawable.play);
						operations = null;
						presed = false;
						getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					}
					// Vibration holds no device resource, so it applies at once. LED, sound and
					// speed changes wait 1000 ms, as onPause does, for the worker's last symbol.
					switchOnVibrate = onVibrate;
					final Handler handler = new Handler();

					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							// Only a changed switch acts: turning LED off releases the camera,
							// turning it on reopens it and rebuilds pon and poff.
							if (switchOnLed != onLed) {
								switchOnLed = onLed;
								if (!onLed) {
									stopLed();
								} else {
									try {
										// Camera.open can throw when the camera is in use. The
										// exception is only printed, and prepareLed skips a null cam.
										cam = Camera.open();
									} catch (Exception e) {
										e.printStackTrace();
									}
									prepareLed();
								}

							}
							if (switchOnSound != onSound) {
								switchOnSound = onSound;
								// Turning sound off releases and nulls the player; turning it on
								// builds a new one through prepareSound.
								if (!onSound) {
									if (mpPunto != null) {
										mpPunto.release();
										mpPunto = null;
									}
								} else {
									prepareSound();
								}
							}
							// Example: choosing position 2 sets dash 800 ms and gap 200 ms, and
							// saves 2 under SPEED.
							if (itemSpinner != -1 && itemSpinner != speedIndex) {
								speedIndex = itemSpinner;
								timeSlipCenter = timeSlipCenterArray[itemSpinner];
								timeSlipEnd = timeSlipEndArray[itemSpinner];
								editor.putInt(SPEED, itemSpinner);
							}
							// All three switches are written on every confirm, changed or not;
							// commit writes synchronously.
							editor.putBoolean(SWITCH_ON_LED, switchOnLed);
							editor.putBoolean(SWITCH_ON_SOUND, switchOnSound);
							editor.putBoolean(SWITCH_ON_VIBRATE, switchOnVibrate);
							editor.commit();
						}
					}, 1000);
					a.dismiss();
				}
			});
			btnCancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					a.dismiss();
				}
			});
			a.show();
		}
		return super.onOptionsItemSelected(item);
	}

	protected boolean switchOnLed;
	protected boolean switchOnSound;
	protected boolean switchOnVibrate;


	/**
	 * Plays one dot on the worker thread: starts the clip, turns the torch on, vibrates and waits
	 * half a dash, turns the torch off, waits the gap, then releases the player. At speed 0 that
	 * is 200 + 100 = 300 ms. Any exception ends the symbol with no message.
	 */
	public void punto() {
		try {
			if (presed) {
				if(switchOnSound){
					// A new player is made per symbol and released at the end. It replaces
					// whatever mpPunto held, which is released first.
					mpPunto.release();
					mpPunto = new MediaPlayer();
					mpPunto.setAudioStreamType(AudioManager.STREAM_MUSIC);
					AssetFileDescriptor afd = getAssets().openFd("punto.mp3");
					mpPunto.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mpPunto.prepare();
					mpPunto.start();
				}
				if (cam != null && switchOnLed) {
					cam.setParameters(pon);
					cam.startPreview();
				}
				if (switchOnVibrate) {
					vibration.vibrate(timeSlipCenter / 2);
				}
				// Waiting on the current thread's own monitor serves as a timed pause of
				// timeSlipCenter / 2 ms.
				synchronized (Thread.currentThread()) {
					try {
						Thread.currentThread().wait(timeSlipCenter / 2);

					} catch (InterruptedException e) {
						Log.e("Attractivometer",
								"Main Thread interrupted while waiting");
						e.printStackTrace();
					}
				}

				if (cam != null && switchOnLed) {

					// Only the flash mode is switched off; the preview started above keeps running
					// until stopLed.
					cam.setParameters(poff);
				}

				synchronized (Thread.currentThread()) {

					try {
						Thread.currentThread().wait(timeSlipEnd);

					} catch (InterruptedException e) {
						Log.e("Attractivometer",
								"Main Thread interrupted while waiting");
						e.printStackTrace();
					}

				}
				if (switchOnSound) {
					mpPunto.release();
				}
			}
		} catch (Exception ex) {
		}
	}

	/**
	 * Same sequence as punto but lit for the full dash length; at speed 2 that is 800 + 200 = 1000
	 * ms, the delay onPause and the settings confirm use.
	 */
	public void linea() {
		try {

			if (presed) {
				if(switchOnSound){
					mpPunto.release();
					mpPunto = new MediaPlayer();
					mpPunto.setAudioStreamType(AudioManager.STREAM_MUSIC);
					AssetFileDescriptor afd = getAssets().openFd("linea.mp3");
					mpPunto.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mpPunto.prepare();
					mpPunto.start();
				}
				if (cam != null && switchOnLed) {
					cam.setParameters(pon);
					cam.startPreview();
				}
				if (switchOnVibrate) {
					vibration.vibrate(timeSlipCenter);
				}
				synchronized (Thread.currentThread()) {
					try {
						Thread.currentThread().wait(timeSlipCenter);

					} catch (InterruptedException e) {
						Log.e("Attractivometer",
								"Main Thread interrupted while waiting");
						e.printStackTrace();
					}
				}

				if (cam != null && switchOnLed) {
					cam.setParameters(poff);

				}

				synchronized (Thread.currentThread()) {
					try {
						Thread.currentThread().wait(timeSlipEnd);

					} catch (InterruptedException e) {
						Log.e("Attractivometer",
								"Main Thread interrupted while waiting");
						e.printStackTrace();
					}

				}
				if (switchOnSound) {
					mpPunto.release();
				}
			}

		} catch (Exception ex) {

		}
	}

	@Override
	public void onClick(View v) {
		// Toggles playback: the first tap starts a new worker and keeps the screen on, the next
		// clears presed and operations so the worker stops at its next symbol.
		if (!presed) {
			b.setImageResource(R.drawable.stop);
			presed = true;
			operations = new MyThread();
			operations.start();
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
					WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		} else {
			b.setImageResource(R.drawable.play);
			operations = null;
			presed = false;
			getWindow()
					.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	/**
	 * Plays each symbol in turn. Any character other than '•' or '-', such as a space or an
	 * untranslated character, pauses 200 ms. With an empty string the loop never runs, and presed
	 * is still cleared.
	 */
	public void morseCodeToLed(String morseCode) {
		// Each character is checked in turn; once playback stops, the remaining characters are
		// skipped without delay.
		for (int i = 0; i < morseCode.length(); i++) {

			// Checked per symbol, so a stop takes effect at a symbol boundary, also when a new worker
			// has since been started.
			if (presed && operations == Thread.currentThread()) {
				switch (morseCode.charAt(i)) {
					case '•':
						punto();
						break;
					case '-':
						linea();
						break;
					default:
						try {
							Thread.sleep(200);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
				}
			}

		}
		// Clears presed at the end, so the next tap starts a fresh playback, unless a new worker
		// has started.
		if (operations == Thread.currentThread()) {
			presed = false;
		}

	}

	/**
	 * Reads tv's text once at start, so edits made during playback do not affect the run.
	 */
	class MyThread extends Thread {
		@Override
		public void run() {
			Log.d("thred", "MyThread");
			if (presed) {
				morseCodeToLed(tv.getText().toString());
			}
			// Only the current worker posts message 0, so a stopped worker cannot reset the button
			// during a newer run.
			if (messageHandler != null && operations == this){
			messageHandler.sendEmptyMessage(0);
			}
		}
	}

	// AdMob
	private AdView adMobView;

	/**
	 * Loads one ad request into the layout's ad view; onPause and onDestroy pause and destroy that
	 * view.
	 */
	private void startAds() {
		adMobView = findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();

		adMobView.loadAd(adRequest);
	}

	//google analitycs
	public enum TrackerName {
		APP_TRACKER,
		GLOBAL_TRACKER,
		ECOMMERCE_TRACKER,
	}

	HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();
	private static final String PROPERTY_ID = "UA-00000000-0";
	/**
	 * Builds a new tracker on every call with verbose logging and advertising-id collection on,
	 * stores it under the given key, replacing any earlier one, and returns it.
	 */
	synchronized Tracker getTracker(TrackerName trackerId) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
		analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
			Tracker t = analytics.newTracker(PROPERTY_ID);
			t.enableAdvertisingIdCollection(true);
			mTrackers.put(trackerId, t);
		return mTrackers.get(trackerId);
	}

}
