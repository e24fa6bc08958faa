/*
 * Starts ALActivity under Robolectric through App, creates its surface and runs a few frames. It
 * then prints the content view, the layout's children and the native calls that were logged.
 */
package jp.co.welletro;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/** The app's start: `mvn -q test -Dtest=RunApp` starts ALActivity and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

	@Test
	public void run() throws InterruptedException {
		ALActivity activity = App.start();
		App.createSurface();
		// 50 ms of looper time gives about three 16 ms frames, so ALUpdate lines follow ALInit.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));

		ViewGroup content = activity.findViewById(android.R.id.content);
		System.out.println("Content view: " + content.getChildAt(0));
		// The layout is static and holds the surface view added by the timer.
		for (int i = 0; i < ALActivity.GetAbsoluteLayout().getChildCount(); i++)
			System.out.println("  child: " + ALActivity.GetAbsoluteLayout().getChildAt(i));
		System.out.println("The native side (stand-in) received:");
		for (String line : App.nativeLog())
			System.out.println("  " + line);
	}
}
