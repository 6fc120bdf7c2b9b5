package com.dorvalio.phoenixtalk.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: launches the app as Android does, with Robolectric as its host, and prints what the
 * screen shows. Run it with the start command of the README; the test suite leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws ClassNotFoundException {
		Host.install();
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorvalio.phoenixtalk.app", MainActivity.class.getName());
		MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		System.out.println("Screen: " + main.getTitle() + " (" + main.getLocalClassName() + ")");
		System.out.println("  position " + text(main, R.id.pos) + ", remaining " + text(main, R.id.dur));
		for (int id : new int[] { R.id.recButton, R.id.revPlayButton, R.id.imgBtnPriority, R.id.imgBtnInfo,
				R.id.imgBtnWortype, R.id.imgBtnInsert, R.id.imgBtnDelete, R.id.imgBtnSave, R.id.imgBtnSend }) {
			ImageButton button = (ImageButton) main.findViewById(id);
			System.out.println("  " + button.getContentDescription() + ": " + (button.isEnabled() ? "enabled" : "disabled")
					+ (button.getVisibility() == View.VISIBLE ? "" : ", hidden"));
		}
		Intent next = shadowOf(main).getNextStartedActivity();
		if (next != null) {
			Activity over = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
			System.out.println("Started over it: " + over.getTitle() + " (" + over.getLocalClassName() + ")");
		}
	}

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
