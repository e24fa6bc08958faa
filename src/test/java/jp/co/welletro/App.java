/*
 * Helpers that start ALActivity under Robolectric the way the system would. They wait for its
 * timer, fire surfaceCreated on the surface view, run the main looper, and read native calls as
 * log lines under the "WelletroApp" tag.
 */
package jp.co.welletro;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does and reads what the native stand-in received. */
final class App {

	static ALActivity start() throws InterruptedException {
		return start(ALActivity.class);
	}

	/** Creates and resumes the activity, then lets its timer add the surface view. */
	static <T extends ALActivity> T start(Class<T> type) throws InterruptedException {
		T activity = Robolectric.buildActivity(type).setup().get();
		awaitSurfaceView();
		return activity;
	}

	/** The timer adds the surface view to the layout one real second after onCreate. */
	static void awaitSurfaceView() throws InterruptedException {
		// Tries up to 100 times at 50 ms, about five seconds. It sleeps in real time because the
		// timer does, then runs the looper so the posted view addition happens.
		for (int i = 0; i < 100 && ALActivity.GetAbsoluteLayout().getChildCount() == 0; i++) {
			Thread.sleep(50);
			idle();
		}
	}

	/** Plays the system's part: the surface of the view in the layout is created. */
	static void createSurface() {
		SurfaceView view = (SurfaceView) ALActivity.GetAbsoluteLayout().getChildAt(0);
		// Calls every registered callback, ALSurfaceView among them, which starts its frame loop.
		for (SurfaceHolder.Callback callback : shadowOf(view).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(view.getHolder());
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static List<String> nativeLog() {
		List<String> lines = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("WelletroApp"))
			lines.add(item.msg);
		return lines;
	}

	/** Waits for the native side to get a line starting with prefix, from another thread. */
	static String await(String prefix) throws InterruptedException {
		// Polls every 50 ms for about five seconds. Lines are logged from network threads, so no
		// looper needs to run.
		for (int i = 0; i < 100; i++) {
			for (String line : nativeLog())
				if (line.startsWith(prefix))
					return line;
			Thread.sleep(50);
		}
		fail("native side never got " + prefix + ": " + nativeLog());
		// Never reached, because fail throws.
		return null;
	}
}
