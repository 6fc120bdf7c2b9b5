package com.dorvalio.phoenixtalk.app;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.RandomAccessFile;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		Host.install();
		Host.resetShared();
		Host.cleanRecordings();
	}

	@After
	public void tearDown() {
		if (main != null) Host.stopMonitor(main);
		Host.cleanRecordings();
	}

	private MainActivity launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorvalio.phoenixtalk.app", MainActivity.class.getName());
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		return main;
	}

	/** Presses record, lets the microphone run for the given time, and presses record again. */
	private void record(long millis) throws InterruptedException {
		main.findViewById(R.id.recButton).performClick();
		Thread.sleep(millis);
		main.findViewById(R.id.recButton).performClick();
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void recordsANewDictation() throws Exception {
		launch();
		record(1100);
		String file = main.sqlHandler.get_audioFileNameInUse();
		assertTrue(file, file.startsWith(Host.RECORDINGS + "/"));
		long bytes = new File(file).length();
		System.out.println("bytes " + bytes + " pos " + text(R.id.pos) + " dur " + text(R.id.dur) + " max " + ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
	}
}
