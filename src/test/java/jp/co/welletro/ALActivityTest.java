/*
 * Robolectric tests drive ALActivity through start, input, pause, back and focus. Each native call
 * appears as a log line read through App.nativeLog. Static fields on ALActivity and ALSurfaceView
 * outlive a single test, so tests set or restore the ones they change. App.start and
 * App.createSurface stand in for the system: they wait for the activity's timer to add the surface
 * view, then fire surfaceCreated.
 */
package jp.co.welletro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class ALActivityTest {

	@Test
	public void startLoadsNativeSideAndAddsSurfaceAfterTimer() throws InterruptedException {
		// Hidden navigation bar: the display is taller than the app's area.
		shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(520);
		// setup runs create, start and resume, so the timer that adds the surface view is already
		// running.
		ALActivity activity = Robolectric.buildActivity(ALActivity.class).setup().get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// The absolute layout is the content view, and it stays empty until the timer fires.
		assertSame(ALActivity.GetAbsoluteLayout(), content.getChildAt(0));
		assertEquals(0, ALActivity.GetAbsoluteLayout().getChildCount());

		App.awaitSurfaceView();
		assertTrue(ALActivity.GetAbsoluteLayout().getChildAt(0) instanceof ALSurfaceView);

		App.createSurface();
		// The height 520 comes from the display's real height set above. The pause test, which
		// doesn't set it, sees 470.
		assertEquals("ALInit 320 520", App.nativeLog().get(0));
		assertTrue(ALSurfaceView._InitComplete);
		// The static height would otherwise carry into later tests in the same run.
		ALSurfaceView._Height = 0;
	}

	/**
	 * Builds one two-pointer event: pointer ids 0 and 1 at (10, 20) and (110, 120).
	 */
	private static MotionEvent twoFingers(int action) {
		MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		for (int i = 0; i < 2; i++) {
			properties[i] = new MotionEvent.PointerProperties();
			properties[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = 10 + i * 100;
			coords[i].y = 20 + i * 100;
		}
		// The action's index bits name pointer 1. The expected log still has both pointers, so
		// every pointer in the event is reported.
		return MotionEvent.obtain(0, 0, action | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 2,
				properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void touchesReachNativeSideOnlyAfterInit() throws InterruptedException {
		// An earlier test can leave the flag true, which would let touches through before init.
		ALSurfaceView._InitComplete = false;
		ALActivity activity = App.start();
		activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
		// Before the surface is created, touches reach no native method.
		assertEquals(Collections.emptyList(), App.nativeLog());

		App.createSurface();
		activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN));
		activity.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP));
		// subList(1, 5) skips the ALInit line at index 0; down and up each report both pointers.
		assertEquals(Arrays.asList("ALSetTouch 0 10.0 20.0 true", "ALSetTouch 1 110.0 120.0 true",
				"ALSetTouch 0 10.0 20.0 false", "ALSetTouch 1 110.0 120.0 false"),
				App.nativeLog().subList(1, 5));
	}

	@Test
	public void keysReachButtonsAndPad() throws InterruptedException {
		ALActivity activity = App.start();
		App.createSurface();
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)));
		// Back logs ALSetButton 2 like the others, but its return value isn't checked.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
		assertEquals(Arrays.asList("ALSetPad 16 true", "ALSetPad 16 false", "ALSetButton 2 true",
				"ALSetButton 1 true"), App.nativeLog().subList(1, 5));
	}

	@Test
	public void pauseStopsFramesAndSoundUntilResume() throws InterruptedException {
		// Built directly so the test holds the controller for pause and resume.
		ActivityController<ALActivity> controller =
				Robolectric.buildActivity(ALActivity.class).setup();
		App.awaitSurfaceView();
		App.createSurface();
		controller.pause();
		// Around six 16 ms frames fall in 100 ms. The log shows only the sound pause and no
		// ALUpdate, so the pause stops updates.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		assertEquals(Arrays.asList("ALInit 320 470", "ALSetSoundPause true"), App.nativeLog());

		controller.resume();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		// Resume clears sound pause first, as the third line, and then frames call ALUpdate again.
		assertEquals("ALSetSoundPause false", App.nativeLog().get(2));
		assertTrue(App.nativeLog().contains("ALUpdate"));
	}

	/**
	 * Sends down and up, then runs the main looper so any dialog or finish the press posts takes
	 * effect.
	 */
	private static void pressBack(ALActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		App.idle();
	}

	@Test
	public void backButtonIsIgnoredThenConfirmed() throws InterruptedException {
		ALActivity activity = App.start();
		ALActivity.SetEnableBackButton(false);
		// With the back button disabled, the press shows no dialog and doesn't finish.
		pressBack(activity);
		assertNull(ShadowDialog.getLatestDialog());
		assertFalse(activity.isFinishing());

		ALActivity.SetEnableBackButton(true);
		ALActivity.UseBackConfirm(true);
		pressBack(activity);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The negative button dismisses the confirmation and leaves the activity running.
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		App.idle();
		assertFalse(activity.isFinishing());

		pressBack(activity);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		App.idle();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backWithoutConfirmFinishes() throws InterruptedException {
		ALActivity activity = App.start();
		ALActivity.SetEnableBackButton(true);
		ALActivity.UseBackConfirm(false);
		pressBack(activity);
		assertTrue(activity.isFinishing());
		// Restores the statics that other tests rely on.
		ALActivity.UseBackConfirm(true);
		ALActivity.SetEnableBackButton(false);
	}

	@Test
	public void focusSetsFlagAndHidesBarsUnlessNavigationShown() throws InterruptedException {
		ALActivity activity = App.start();
		View decor = activity.getWindow().getDecorView();
		// Cleared first, so a zero after focus shows the activity set nothing while navigation is
		// shown.
		decor.setSystemUiVisibility(0);
		ALActivity.SetDispNavigation(true);
		activity.onWindowFocusChanged(true);
		assertEquals(0, decor.getSystemUiVisibility());
		assertTrue(ALSurfaceView.FocusFlag);

		ALActivity.SetDispNavigation(false);
		activity.onWindowFocusChanged(false);
		assertFalse(ALSurfaceView.FocusFlag);
		activity.onWindowFocusChanged(true);
		// Without shown navigation, regaining focus sets exactly these visibility flags.
		assertEquals(0x1706, decor.getSystemUiVisibility());
	}

	/**
	 * Records the thread that runs the extra-view hook.
	 */
	public static class ExtraViewActivity extends ALActivity {
		Thread hookThread;

		@Override
		protected void DoDispExtraViewChange() {
			hookThread = Thread.currentThread();
		}
	}

	@Test
	public void extraViewHookRunsOnUiThread() throws InterruptedException {
		ExtraViewActivity activity = App.start(ExtraViewActivity.class);
		// Called from a background thread to show the hook is handed over to the UI thread.
		Thread caller = new Thread(() -> activity.SetDispExtraView(true));
		caller.start();
		caller.join();
		assertTrue(ALActivity._ExtraViewDisp);
		// The flag is set at once, but the hook waits for the main looper to run.
		assertNull(activity.hookThread);
		App.idle();
		assertSame(Looper.getMainLooper().getThread(), activity.hookThread);
	}

	@Test
	public void versionInfoComesFromPackage() throws Exception {
		ALActivity activity = App.start();
		// Gives the package a known update time so GetBuildDateTime can be compared against it.
		shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
				.lastUpdateTime = 1234567890L;
		assertEquals(2511, activity.GetVersionCode());
		assertEquals("2.0.3", activity.GetVersionName());
		assertEquals(1234567890L, activity.GetBuildDateTime());
	}
}
