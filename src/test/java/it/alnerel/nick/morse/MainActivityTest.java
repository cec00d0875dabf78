/*
 * Robolectric tests that drive MainActivity through its views, options menu, dialogs and
 * lifecycle, then check the icons, window flags, saved preferences and what reached the camera,
 * media players and vibrator. TorchCamera replaces the Camera shadow: it records every camera
 * opened and every flash mode set, and can make open throw. Its lists and busy flag are static, so
 * setUp resets them before each test and also installs the media player hooks. Playback tests type
 * text, tap the button, then call finish, which waits for the worker thread before running the
 * main looper so the activity's end-of-play messages take effect.
 */
package it.alnerel.nick.morse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Registering TorchCamera here routes every Camera the activity opens in these tests through it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.TorchCamera.class)
public class MainActivityTest {

	/** A camera whose getParameters gives a new snapshot each call, as a device does. */
	@Implements(Camera.class)
	public static class TorchCamera extends ShadowCamera {
		/**
		 * Shadows of the cameras opened, in order, so a test can check whether a given one was
		 * released; static, so shared by every activity a test starts.
		 */
		static final List<TorchCamera> opened = new ArrayList<>();
		/**
		 * Copy-on-write because the playing worker thread appends here while the test thread reads
		 * the list.
		 */
		static final List<String> flashModes = new CopyOnWriteArrayList<>();
		/** Set while another app holds the camera, so open throws as it does on a device. */
		static boolean busy;
		/**
		 * The Camera this shadow backs; Parameters must be built around it.
		 */
		@RealObject Camera real;

		@Implementation
		protected static Camera open() {
			// Throwing before delegating means a busy open adds nothing to opened.
			if (busy) {
				throw new RuntimeException("Fail to connect to camera service");
			}
			Camera camera = ShadowCamera.open();
			opened.add(Shadow.extract(camera));
			return camera;
		}

		@Implementation
		protected Camera.Parameters getParameters() {
			// The Parameters constructor is not public, so reflection builds a fresh one;
			// unflattening a flattened copy means edits to the returned object leave the camera
			// unchanged until setParameters.
			Camera.Parameters snapshot = ReflectionHelpers.callConstructor(Camera.Parameters.class,
					ClassParameter.from(Camera.class, real));
			snapshot.unflatten(super.getParameters().flatten());
			return snapshot;
		}

		@Implementation
		protected void setParameters(Camera.Parameters parameters) {
			// The mode is recorded before delegating, giving tests a sequence such as torch, off,
			// torch, off.
			flashModes.add(parameters.getFlashMode());
			super.setParameters(parameters);
		}
	}

	/**
	 * Per-test list of media player shadows, filled by the create listener; tests compare its size
	 * before and after playing, since the activity may create players earlier.
	 */
	private final List<ShadowMediaPlayer> players = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		// Static state survives between tests in one runner, so each test starts with no cameras,
		// no modes and a free camera.
		TorchCamera.opened.clear();
		TorchCamera.flashModes.clear();
		TorchCamera.busy = false;
		// A tone read from the package's first byte, as a bare asset descriptor gives, fails as on a device.
		DataSource.setFileDescriptorTransform((fd, offset) -> "from " + offset);
		// A descriptor at offset 0 maps to "from 0" and gets no media info, so that player fails;
		// any other offset gets a 100 ms clip with no preparation delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> source.equals(DataSource.toDataSource("from 0"))
				? null : new ShadowMediaPlayer.MediaInfo(100, 0));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	private static MainActivity start() {
		// setupActivity runs the activity through create, start and resume.
		return Robolectric.setupActivity(MainActivity.class);
	}

	private static void type(Activity activity, String text) {
		((TextView) activity.findViewById(R.id.et)).setText(text);
	}

	private static View button(Activity activity) {
		return activity.findViewById(R.id.but);
	}

	private static int imageOf(View view) {
		// Drawables are compared by the resource id they were created from, not by pixels.
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	private static boolean keepsScreenOn(Activity activity) {
		// Masks the window flags down to the keep-screen-on bit.
		return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	/** Waits for the worker, then runs its "finished" message on the main thread. */
	private static void finish(MainActivity activity) throws InterruptedException {
		// A ten-second bound makes a worker that never ends fail the next assertion instead of
		// hanging the test.
		activity.operations.join(10000);
		assertFalse(activity.operations.isAlive());
		// Idling runs the messages the worker posted, such as resetting the button icon.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Writes the preferences that MainActivity.getPreferences reads, named after the activity. */
	private static void save(int speed, boolean led, boolean sound, boolean vibrate) {
		// commit writes synchronously, so an activity started next reads these values.
		RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit()
				.putInt("SPEED", speed).putBoolean("SWITCH_ON_LED", led).putBoolean("SWITCH_ON_SOUND", sound)
				.putBoolean("SWITCH_ON_VIBRATE", vibrate).commit();
	}

	private static Menu menu(MainActivity activity) {
		// The popup menu only supplies an empty Menu anchored on the button for
		// onCreateOptionsMenu to fill.
		Menu menu = new PopupMenu(activity, button(activity)).getMenu();
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	/** Opens the settings dialog and gives its view. */
	private static View settings(MainActivity activity) {
		// Item 1 is settings; item 0 opens the info dialog.
		activity.onOptionsItemSelected(menu(activity).getItem(1));
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getView();
	}

	@Test
	public void startsFromTheLauncherWithTheDefaultSettings() {
		Context context = RuntimeEnvironment.getApplication();
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());

		MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

		assertTrue(activity.getActionBar() != null);
		// Defaults: speed index 0, LED and sound on, vibration off, and one camera opened at
		// start.
		assertEquals(0, activity.speedIndex);
		assertTrue(activity.switchOnLed);
		assertTrue(activity.switchOnSound);
		assertFalse(activity.switchOnVibrate);
		assertEquals(1, TorchCamera.opened.size());
		assertEquals(R.drawable.play, imageOf(button(activity)));
	}

	@Test
	public void aCameraHeldByAnotherAppLeavesOnlyTheTorchDark() throws Exception {
		TorchCamera.busy = true;
		// Even with the camera busy at start, the activity comes up showing the play icon.
		assertEquals(R.drawable.play, imageOf(button(start())));

		TorchCamera.busy = false;
		MainActivity activity = start();
		// With busy false the LED is switched off and the camera freed; with busy true it is
		// switched back on while open throws.
		for (boolean busy : new boolean[] {false, true}) {
			// The LED is turned off, which releases the camera, then on while another app holds it.
			TorchCamera.busy = busy;
			View settings = settings(activity);
			settings.findViewById(R.id.iv_switch_led).performClick();
			settings.findViewById(R.id.btn_confirm).performClick();
			// Confirmed settings apply after a one-second delay, so the looper is advanced that
			// far.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		type(activity, "e");
		long started = System.nanoTime();
		button(activity).performClick();
		finish(activity);
		// A dot of 200 ms and 100 ms after it, though the torch stays dark.
		assertTrue(Duration.ofNanos(System.nanoTime() - started).toMillis() >= 300);
		// No flash mode at all was set, yet playback still took its full time.
		assertEquals(List.of(), TorchCamera.flashModes);
	}

	@Test
	public void typingShowsTheMorseCode() {
		MainActivity activity = start();
		type(activity, "SOS 1?");
		// S is •••, O is ---, the space separates words, 1 is •----, and ? is passed through
		// unchanged.
		assertEquals("•••---••• •----?", ((TextView) activity.findViewById(R.id.tv)).getText().toString());
	}

	@Test
	public void playSendsTheCodeThroughTorchSoundAndVibrationAtTheChosenSpeed() throws Exception {
		// Speed index 1 gives a 300 ms dot, a 600 ms dash and a 150 ms gap: "te" is
		// 600+150+300+150 = 1200 ms.
		save(1, true, true, true);
		MainActivity activity = start();
		type(activity, "te");
		int playersBefore = players.size();
		long started = System.nanoTime();

		button(activity).performClick();
		assertEquals(R.drawable.stop, imageOf(button(activity)));
		assertTrue(keepsScreenOn(activity));
		finish(activity);

		// A dash of 600 ms and a dot of 300 ms, each followed by 150 ms.
		assertTrue(Duration.ofNanos(System.nanoTime() - started).toMillis() >= 1200);
		// One torch and one off per symbol.
		assertEquals(List.of("torch", "off", "torch", "off"), TorchCamera.flashModes);
		// One new player per symbol.
		assertEquals(2, players.size() - playersBefore);
		// The vibrator's last request is the 300 ms dot.
		assertEquals(300, shadowOf(activity.getSystemService(Vibrator.class)).getMilliseconds());
		assertEquals(R.drawable.play, imageOf(button(activity)));
		assertFalse(keepsScreenOn(activity));
	}

	@Test
	public void tappingAgainStopsAtTheNextSymbol() throws Exception {
		MainActivity activity = start();
		// Each 0 is five dashes, so four give twenty.
		type(activity, "0000");
		button(activity).performClick();
		Thread worker = activity.operations;
		// The second tap switches the UI back at once; the worker ends on its own at the next
		// symbol.
		button(activity).performClick();

		assertEquals(R.drawable.play, imageOf(button(activity)));
		assertFalse(keepsScreenOn(activity));
		worker.join(2000);
		assertFalse(worker.isAlive());
		// Twenty dashes would set the torch forty times.
		assertTrue(TorchCamera.flashModes.size() <= 2);

		// Played again during a symbol, the stopped worker still ends there and leaves the new one playing.
		button(activity).performClick();
		worker = activity.operations;
		button(activity).performClick();
		button(activity).performClick();
		// The stopped worker must end without its finished message resetting the newer one.
		worker.join(2000);
		assertFalse(worker.isAlive());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(activity.operations.isAlive());
		assertEquals(R.drawable.stop, imageOf(button(activity)));
		worker = activity.operations;
		// Stopping the newest worker keeps it from outliving the test.
		button(activity).performClick();
		worker.join(2000);
	}

	@Test
	public void playingAnEmptyFieldLeavesTheNextTapToPlay() throws Exception {
		MainActivity activity = start();
		// With nothing typed the worker ends at once; the check is that the next tap still plays.
		button(activity).performClick();
		finish(activity);

		type(activity, "e");
		button(activity).performClick();
		finish(activity);
		assertEquals(List.of("torch", "off"), TorchCamera.flashModes);
	}

	@Test
	public void informationOpensTheInfoDialog() {
		MainActivity activity = start();
		activity.onOptionsItemSelected(menu(activity).getItem(0));

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// The info dialog's view is a single TextView holding info_text.
		assertEquals(activity.getString(R.string.info_text),
				((TextView) shadowOf(dialog).getView()).getText().toString());
	}

	@Test
	public void settingsShowTheSavedChoicesAndConfirmStoresTheNewOnes() {
		save(2, false, true, true);
		MainActivity activity = start();
		activity.onOptionsItemSelected(menu(activity).getItem(1));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		View settings = shadowOf(dialog).getView();
		// Idling lets the spinner apply the saved selection.
		shadowOf(Looper.getMainLooper()).idle();

		Spinner speed = settings.findViewById(R.id.spinner_speed);
		assertEquals(2, speed.getSelectedItemPosition());
		assertEquals(R.drawable.switch_off, imageOf(settings.findViewById(R.id.iv_switch_led)));
		assertEquals(R.drawable.switch_on_yellow, imageOf(settings.findViewById(R.id.iv_switch_sound)));
		assertEquals(R.drawable.switch_on_yellow, imageOf(settings.findViewById(R.id.iv_switch_vibrate)));

		settings.findViewById(R.id.iv_switch_led).performClick();
		settings.findViewById(R.id.iv_switch_vibrate).performClick();
		assertEquals(R.drawable.switch_on_yellow, imageOf(settings.findViewById(R.id.iv_switch_led)));
		assertEquals(R.drawable.switch_off, imageOf(settings.findViewById(R.id.iv_switch_vibrate)));
		speed.setSelection(0);
		// Idling delivers the spinner's selection callback before confirm is clicked.
		shadowOf(Looper.getMainLooper()).idle();
		settings.findViewById(R.id.btn_confirm).performClick();
		assertFalse(dialog.isShowing());
		// At 999 ms the new settings are not yet applied; one more millisecond applies them.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertFalse(activity.switchOnLed);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(activity.switchOnLed);

		MainActivity next = start();
		// A fresh activity reads what confirm saved: speed 0, LED and sound on, vibration off.
		assertEquals(0, next.speedIndex);
		assertTrue(next.switchOnLed);
		assertTrue(next.switchOnSound);
		assertFalse(next.switchOnVibrate);
	}

	@Test
	public void cancelDiscardsTheSettings() {
		MainActivity activity = start();
		View settings = settings(activity);
		settings.findViewById(R.id.iv_switch_led).performClick();
		settings.findViewById(R.id.btn_cancel).performClick();
		// Waiting the full second shows cancel scheduled nothing.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertTrue(activity.switchOnLed);
		assertTrue(start().switchOnLed);
	}

	@Test
	public void pauseStopsPlayingAndReleasesTheCameraUntilResume() throws Exception {
		// A controller is kept so the test can pause and resume the same activity.
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		type(activity, "0000");
		button(activity).performClick();
		Thread worker = activity.operations;

		controller.pause();
		assertEquals(R.drawable.play, imageOf(button(activity)));
		worker.join(2000);
		assertFalse(worker.isAlive());
		// Releasing the camera waits one second after pause.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(999));
		assertFalse(TorchCamera.opened.get(0).isReleased());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
		assertTrue(TorchCamera.opened.get(0).isReleased());

		controller.resume();
		// Resume opens a second camera, as the first was released.
		assertEquals(2, TorchCamera.opened.size());
		// Paused and resumed within the second, the camera is kept.
		controller.pause().resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertFalse(TorchCamera.opened.get(1).isReleased());
		TorchCamera.flashModes.clear();
		type(activity, "e");
		button(activity).performClick();
		finish(activity);
		// The kept camera still drives the torch for a dot.
		assertEquals(List.of("torch", "off"), TorchCamera.flashModes);
	}
}
