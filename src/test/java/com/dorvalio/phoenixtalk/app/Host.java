/*
 * Sets up the device under Robolectric for the tests: install registers a media-info provider that
 * derives a WAV's duration from its size and an audio-record source that sleeps as long as 8 kHz
 * capture takes before filling the buffer with sample. The other helpers put Utilities' shared
 * fields and MainActivity.instance back to their start values, reach a screen's scheduled executor
 * by reflection, and empty the recordings folder.
 */
package com.dorvalio.phoenixtalk.app;

import android.media.AudioRecord;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;

/**
 * The device's part for tests and the start: a media decoder that knows a WAV's length from its
 * size, and a microphone that delivers samples in real time.
 */
public class Host {
	public static final String RECORDINGS = "/data/data/com.dorvalio.phoenixtalk.app/files/AudioRecorder";
	/** The value every recorded sample takes. */
	public static volatile short sample = 1000;
	/** The most samples one read gives. */
	public static volatile int samplesPerRead = 1024;

	public static void install() {
		// Put back on every install, since a test may change it and would otherwise alter the next
		// test's recordings.
		samplesPerRead = 1024;
		// A WAV of 8 kHz 16-bit mono holds 16 bytes a millisecond after its 44-byte header.
		ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> {
			File file = new File(pathOf(source));
			// Example: a 16044-byte file gives (16044 - 44) / 16 = 1000 ms.
			return file.exists() ? new ShadowMediaPlayer.MediaInfo((int) ((file.length() - 44) / 16), 0) : null;
		});
		// 1024 samples take 128 ms at 8 kHz.
		ShadowAudioRecord.setSourceProvider((AudioRecord record) -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				int n = Math.min(size, samplesPerRead);
				try {
					// n / 8 ms, as 8 samples make a millisecond: a read of 1000 samples waits 125
					// ms.
					Thread.sleep(n / 8);
				} catch (InterruptedException e) {
					return 0;
				}
				Arrays.fill(buffer, offset, offset + n, sample);
				return n;
			}
		});
	}

	static String pathOf(DataSource source) {
		try {
			// The path sits in a private field; if the field is absent the test fails with
			// IllegalStateException.
			Field field = DataSource.class.getDeclaredField("dataSource");
			field.setAccessible(true);
			return (String) field.get(source);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Sets the state that the screens share back to a new process's. */
	public static void resetShared() {
		Utilities utl = Utilities.getInstance();
		utl.activityClose = "";
		utl.startUpMessage = "";
		utl.isUploading = false;
		utl.uploadComplete = false;
		utl.progressBarHide = false;
		utl.validForUpdate = false;
		utl.uploadAudioFileName = "";
		utl.tempSQL_VALIDATION_PENDING_DATA_SYNCED = "";
		utl.dsv = new DefaultSettingsValues();
		MainActivity.instance = null;
	}

	/** Stops the monitor timer of a dictation screen, as the process's end would. */
	public static void stopMonitor(MainActivity activity) {
		timer(activity).shutdownNow();
	}

	/** The timer that drives a screen's monitor. */
	public static java.util.concurrent.ExecutorService timer(Object activity) {
		try {
			Field field = activity.getClass().getDeclaredField("myScheduledExecutorService");
			field.setAccessible(true);
			return (java.util.concurrent.ExecutorService) field.get(activity);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Empties the recordings folder, which the app names as a fixed path. */
	public static void cleanRecordings() {
		File[] files = new File(RECORDINGS).listFiles();
		// listFiles gives null when the folder does not exist yet; a folder inside it that is not
		// empty stays, as delete fails on it.
		if (files != null) {
			for (File file : files) {
				file.delete();
			}
		}
	}
}
