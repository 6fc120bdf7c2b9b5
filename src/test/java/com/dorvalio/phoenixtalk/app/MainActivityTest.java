/*
 * Drives MainActivity under Robolectric with Host's microphone and media decoder installed. Each
 * test launches the screen with a launcher intent, records by clicking the record button around a
 * real sleep, then checks the WAV's header and samples, the settings and dictations tables, and
 * the views. The monitor runs by hand through tick, often with the screen's own timer stopped, so
 * a test fixes how many passes happen; idle drains the main looper after each action so posted UI
 * work is done before asserting. setUp and tearDown clear shared state and the recordings folder,
 * which outlive a test.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The dictation screen's jobs, each started from the launcher as Android starts the app. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;
	private MainActivity main;

	@Before
	public void setUp() {
		// Installed first so the screen's player and recorder pick up Host's providers.
		Host.install();
		// Utilities' singleton and MainActivity.instance live for the whole process, so a previous
		// test's values are cleared.
		Host.resetShared();
		Host.cleanRecordings();
	}

	@After
	public void tearDown() {
		// Stops the last screen's monitor executor so it does not keep running into the next test.
		if (main != null) Host.stopMonitor(main);
		Host.cleanRecordings();
	}

	private MainActivity launch() {
		// Stops the previous screen's timer before main is replaced, so two monitors never run at
		// once.
		if (main != null) Host.stopMonitor(main);
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorvalio.phoenixtalk.app", MainActivity.class.getName());
		// setup runs create, start and resume; the launcher intent makes the start look as it does
		// on a device.
		controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = controller.get();
		return main;
	}

	/** Presses record, lets the microphone give the sample for the given time, and presses record again. */
	private void record(long millis, int sample) throws InterruptedException {
		Host.sample = (short) sample;
		click(R.id.recButton);
		// A real sleep, since Host's microphone paces reads by wall time: 1000 ms gives about 8000
		// samples.
		Thread.sleep(millis);
		click(R.id.recButton);
		idle();
	}

	private void click(int id) {
		main.findViewById(id).performClick();
		idle();
	}

	private void touch(int id, int action) {
		// Times and coordinates are zero; only the action decides press or release.
		main.findViewById(id).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
		idle();
	}

	/** One pass of the monitor that the timer drives every 200 ms. */
	private void tick() throws Exception {
		// Private, so it is reached by reflection; calling it directly lets a test count passes
		// instead of waiting on the timer.
		Method monitor = MainActivity.class.getDeclaredMethod("mediaPlayerMonitor");
		monitor.setAccessible(true);
		monitor.invoke(main);
		idle();
	}

	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void settings(String assignments) {
		main.sqlHandler.executeQuery("UPDATE settings SET " + assignments);
		// Rereads the settings row so the screen uses the new values without a relaunch.
		main.sqlHandler.initializeGlobals();
	}

	private String query(String sql) {
		Cursor c = main.sqlHandler.selectQuery(sql);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	private String text(int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	private int image(int id) {
		return shadowOf(((ImageButton) main.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private static int durationMs(String file) {
		// Same formula as Host's media info, 44-byte header and 16 bytes a millisecond: 32044
		// bytes is 2000 ms.
		return (int) ((new File(file).length() - 44) / 16);
	}

	private static short[] samples(String file) throws Exception {
		byte[] bytes = Files.readAllBytes(new File(file).toPath());
		short[] out = new short[(bytes.length - 44) / 2];
		// Reads the data after the header as 16-bit little-endian samples, the byte order WAV
		// uses.
		ByteBuffer.wrap(bytes, 44, bytes.length - 44).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(out);
		return out;
	}

	/**
	 * The take of one sample stands whole where the pointer was, counted in bytes from the start of
	 * the file, with the original audio around it, the header's sizes right and no temp file left.
	 */
	private static void assertInserted(String file, short[] before, long pointerMs, int sample) throws Exception {
		short[] s = samples(file);
		// at turns the pointer into a byte offset counted from the file start, header included,
		// then into a sample index: 250 ms is 4000 bytes, minus 44 is 3956, halved is 1978.
		int at = (int) (pointerMs * 16 - 44) / 2, added = s.length - before.length;
		assertTrue(added > 0);
		assertArrayEquals(Arrays.copyOfRange(before, 0, at), Arrays.copyOfRange(s, 0, at));
		for (int i = at; i < at + added; i++) assertEquals(sample, s[i]);
		assertArrayEquals(Arrays.copyOfRange(before, at, before.length), Arrays.copyOfRange(s, at + added, s.length));
		ByteBuffer h = ByteBuffer.wrap(Files.readAllBytes(new File(file).toPath())).order(ByteOrder.LITTLE_ENDIAN);
		// After the insert the RIFF size must be the length minus 8 and the data size the length
		// minus 44.
		assertEquals(new File(file).length() - 8, h.getInt(4));
		assertEquals(new File(file).length() - 44, h.getInt(40));
		assertEquals(0, new File(Host.RECORDINGS).list((dir, name) -> name.startsWith("record_temp")).length);
	}

	private void seekTo(int progress) {
		SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
		bar.setProgress(progress);
		// setProgress alone does not call onStopTrackingTouch, so the listener is called by hand
		// as if a finger lifted.
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
	}

	@Test
	public void startOpensTheWizardOnAFirstRunOnly() {
		launch();
		// The Wizard opens on the first launch and whenever userID is empty, but not once one is
		// set.
		assertEquals(Wizard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("0:00", text(R.id.pos));
		assertFalse(main.findViewById(R.id.imgBtnSave).isEnabled());

		main.sqlHandler.executeQuery("UPDATE settings SET userID='42'");
		launch();
		assertNull(shadowOf(main).getNextStartedActivity());
		main.sqlHandler.executeQuery("UPDATE settings SET userID=''");
		launch();
		assertEquals(Wizard.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Leaving the app ends the monitor's timer with the screen.
		controller.pause().stop().destroy();
		// destroy shuts the timer down, so a closed screen leaves no monitor thread running.
		assertTrue(Host.timer(main).isShutdown());
	}

	@Test
	public void recordsANewDictationAsAWaveFile() throws Exception {
		// The recordings go to the data partition: a nearly full system partition stops nothing.
		ShadowStatFs.registerStats(Environment.getRootDirectory(), 100, 10, 10);
		// registerStats takes total, free and available blocks: the system root gets 10 of 100,
		// data 50000 of 100000.
		ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 50000, 50000);
		launch();
		record(1000, 1000);
		String file = main.sqlHandler.get_audioFileNameInUse();
		// Job number 1, the user name and the ID lead the name; the _ before .eW2 is dropped on
		// saving.
		assertTrue(file, file.startsWith(Host.RECORDINGS + "/1 0 Droid 1111 ") && file.endsWith(" 0 0_.eW2"));
		assertEquals(file, query("SELECT currentJobDataFilename FROM settings"));

		RandomAccessFile wav = new RandomAccessFile(file, "r");
		byte[] header = new byte[44];
		wav.readFully(header);
		wav.close();
		ByteBuffer h = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
		long length = new File(file).length();
		assertEquals("RIFF", new String(header, 0, 4));
		assertEquals(length - 8, h.getInt(4));
		assertEquals("WAVEfmt ", new String(header, 8, 8));
		// PCM format 1 at 8000 Hz and 16 bits is the layout that durationMs and Host's decoder
		// assume.
		assertEquals(1, h.getShort(22));
		assertEquals(8000, h.getInt(24));
		assertEquals(16, h.getShort(34));
		assertEquals(length - 44, h.getInt(40));
		// A full read is 1024 samples of 2 bytes, 2048 bytes, so the data size is a whole number
		// of reads.
		assertEquals("every read of 1024 samples lands whole", 0, (length - 44) % 2048);
		assertEquals(1000, samples(file)[0]);

		int ms = durationMs(file);
		assertTrue(ms >= 1000);
		assertEquals(MainActivity.combinationFormatterNoHours(ms), text(R.id.pos));
		// The pointer sits at the end after recording, so the remaining-time label reads -0:00.
		assertEquals("-0:00", text(R.id.dur));
		// The seek bar counts tens of ms: 1010 ms gives a max of 101.
		assertEquals(ms / 10, ((SeekBar) main.findViewById(R.id.seekBar)).getMax());
		assertTrue(main.findViewById(R.id.imgBtnSend).isEnabled());

		// A take whose temp file can't be made leaves the dictation as it was, and the recording
		// thread ends without an exception.
		byte[] kept = Files.readAllBytes(new File(file).toPath());
		File blocked = new File(Host.RECORDINGS, "record_temp.0");
		// A folder holding a file takes record_temp.0's name, so the take's temp file can't be
		// created.
		assertTrue(new File(blocked, "in the way").mkdirs());
		AtomicReference<Throwable> died = new AtomicReference<>();
		Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
		// Catches any exception escaping the recording thread; the previous handler is put back in
		// finally.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> died.set(e));
		try {
			record(300, 2000);
		} finally {
			Thread.setDefaultUncaughtExceptionHandler(handler);
			// The inner file goes first, as delete fails on a folder that is not empty.
			new File(blocked, "in the way").delete();
			blocked.delete();
		}
		assertNull(died.get());
		assertArrayEquals(kept, Files.readAllBytes(new File(file).toPath()));
	}

	@Test
	public void recordsAgainInTheChosenMode() throws Exception {
		launch();
		record(1000, 1000);
		String file = main.sqlHandler.get_audioFileNameInUse();
		int first = durationMs(file);

		settings("recordModeChoice='Append'");
		record(300, 2000);
		short[] s = samples(file);
		int second = durationMs(file) - first;
		assertTrue(second > 0);
		// first ms is first * 8 samples, so index first * 8 - 1 is the first take's last sample
		// and first * 8 the appended take's first.
		assertEquals(1000, s[first * 8 - 1]);
		assertEquals(2000, s[first * 8]);
		assertEquals(2000, s[s.length - 1]);

		settings("recordModeChoice='Overwrite'");
		// A take after one that ended at the file's end continues at the end.
		long pointer = main.playAudioPointerMS;
		record(300, 2500);
		short[] t = samples(file);
		int at = (int) (pointer * 16 - 44) / 2;
		assertTrue(t.length > s.length);
		assertEquals(2000, t[at - 1]);
		assertEquals(2500, t[at]);
		assertEquals(2500, t[t.length - 1]);

		int before = durationMs(file);
		// Overwriting 300 ms from 0 keeps the length, as the take is shorter than the audio after
		// the pointer.
		seekTo(0);
		record(300, 3000);
		s = samples(file);
		assertEquals(before, durationMs(file));
		assertEquals(3000, s[0]);
		// The first take's last sample survives, so the overwrite stopped at its own length.
		assertEquals(1000, s[first * 8 - 1]);

		// A take straight after a take in the middle follows it, where the labels show the pointer.
		seekTo(40);
		record(300, 3500);
		pointer = main.playAudioPointerMS;
		assertEquals(MainActivity.combinationFormatterNoHours(pointer), text(R.id.pos));
		s = samples(file);
		record(300, 3600);
		t = samples(file);
		at = (int) (pointer * 16 - 44) / 2;
		// after is the index just past the second take: its length in ms, times 8, added to at.
		int after = at + (int) (main.playAudioPointerMS - pointer) * 8;
		// Equal lengths show the second take overwrote the audio after the first rather than being
		// inserted.
		assertEquals(s.length, t.length);
		assertArrayEquals(Arrays.copyOfRange(s, 0, at), Arrays.copyOfRange(t, 0, at));
		assertEquals(3500, t[at - 1]);
		assertEquals(3600, t[at]);
		assertEquals(3600, t[after - 1]);
		// The sample at after is unchanged, so the overwrite ended with the take.
		assertEquals(s[after], t[after]);

		settings("recordModeChoice='Insert'");
		before = durationMs(file);
		seekTo(25);
		record(300, 4000);
		s = samples(file);
		int added = durationMs(file) - before;
		assertTrue(added > 0);
		// The take goes in at 250 ms, counted in bytes from the start of the file.
		at = (250 * 16 - 44) / 2;
		// at - 1 is still the 3000 take written at 0, the last sample before the insert.
		assertEquals(3000, s[at - 1]);
		assertEquals(4000, s[at]);
		// added ms times 8 samples: the whole inserted span is 4000, and the old audio resumes
		// right after it.
		assertEquals(4000, s[at + added * 8 - 1]);
		assertEquals(3000, s[at + added * 8]);
		// The file still ends with the 2500 take, so the insert pushed the tail back rather than
		// cutting it.
		assertEquals(2500, s[s.length - 1]);
		pointer = main.playAudioPointerMS;
		// A microphone that gives 1000 samples a read: the take's last part, short of a whole
		// copy block, comes from the take too.
		Host.samplesPerRead = 1000;
		record(300, 4500);
		Host.samplesPerRead = 1024;
		assertInserted(file, s, pointer, 4500);

		// At the end of the dictation, beside a temp file that an earlier failed insert left.
		Files.write(new File(Host.RECORDINGS, "record_temp.1").toPath(), new byte[100000]);
		SeekBar bar = (SeekBar) main.findViewById(R.id.seekBar);
		// The bar's max puts the pointer at the end of the audio.
		seekTo(bar.getMax());
		pointer = main.playAudioPointerMS;
		s = samples(file);
		record(300, 6000);
		assertInserted(file, s, pointer, 6000);

		// The Insert button inserts this one take, whatever the settings say.
		settings("recordModeChoice='Overwrite'");
		click(R.id.imgBtnInsert);
		assertEquals(R.drawable.button_greeninsert, image(R.id.imgBtnInsert));
		before = durationMs(file);
		seekTo(0);
		record(300, 5000);
		added = durationMs(file) - before;
		assertTrue(added > 0);
		s = samples(file);
		assertEquals(5000, s[0]);
		// Index added * 8 is the first old sample, the 3000 take that sat at 0.
		assertEquals(3000, s[added * 8]);
		assertEquals(R.drawable.button_insert, image(R.id.imgBtnInsert));
		// The button and insertMode drop back after one take, so the next take follows the
		// settings again.
		assertFalse(main.insertMode);

		// 30 ms before the end.
		click(R.id.imgBtnInsert);
		seekTo(bar.getMax() - 3);
		pointer = main.playAudioPointerMS;
		s = samples(file);
		record(300, 7000);
		assertInserted(file, s, pointer, 7000);
	}

	@Test
	public void playsRewindsAndFastForwards() throws Exception {
		launch();
		// The screen's timer is stopped so only tick moves the pointer and each assertion sees an
		// exact number of passes.
		Host.stopMonitor(main);
		record(2600, 1000);
		int length = (int) main.recordedAudioLengthMS;
		assertTrue(length > 2500);

		// Hold rewind-play: each tick goes back revPlayIncrement (5) x 250 ms; release plays.
		touch(R.id.revPlayButton, MotionEvent.ACTION_DOWN);
		tick();
		// Example: a 2600 ms recording drops to 1350 after one pass; three passes of 1250 would go
		// below zero, so the pointer stops at 0.
		assertEquals(length - 1250, main.playAudioPointerMS);
		tick();
		tick();
		assertEquals(0, main.playAudioPointerMS);
		touch(R.id.revPlayButton, MotionEvent.ACTION_UP);
		assertTrue(main.mainAudioPlayer.isPlaying());
		assertEquals(View.VISIBLE, main.findViewById(R.id.framePlayRevPause).getVisibility());
		// While playing, the worktype button shows fast forward; at the end it returns to the
		// typist icon.
		assertEquals(R.drawable.buttonsm_ffwd, image(R.id.imgBtnWortype));

		// Advances the main looper's clock by a second, so the player's position moves a second.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		tick();
		assertEquals("0:01", text(R.id.pos));
		click(R.id.imgBtnPlayPause);
		assertFalse(main.mainAudioPlayer.isPlaying());
		// One second of play, with up to 200 ms to spare.
		assertTrue(main.playAudioPointerMS >= 1000 && main.playAudioPointerMS < 1200);

		seekTo(50);
		// 50 on the bar is 500 ms; the label shows whole seconds, so it reads 0:00.
		assertEquals(500, main.mainAudioPlayer.getCurrentPosition());
		assertEquals("0:00", text(R.id.pos));

		// Hold the rewind button while playing: it stops on press, rewinds and plays on release.
		touch(R.id.revPlayButton, MotionEvent.ACTION_DOWN);
		touch(R.id.revPlayButton, MotionEvent.ACTION_UP);
		touch(R.id.imgBtnPlayRev, MotionEvent.ACTION_DOWN);
		assertFalse(main.mainAudioPlayer.isPlaying());
		tick();
		assertEquals(0, main.playAudioPointerMS);
		touch(R.id.imgBtnPlayRev, MotionEvent.ACTION_UP);
		assertTrue(main.mainAudioPlayer.isPlaying());

		// Played to the end, the monitor puts the screen in its end state.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(length + 100));
		tick();
		assertFalse(main.inPlay);
		// The end state writes -0, not the -0:00 shown after recording.
		assertEquals("-0", text(R.id.dur));
		assertEquals(MainActivity.combinationFormatterNoHours(length), text(R.id.pos));
		assertEquals(View.VISIBLE, main.findViewById(R.id.frameDelSaveSend).getVisibility());
		assertEquals(R.drawable.buttonsm_typist, image(R.id.imgBtnWortype));

		// Hold the worktype button while playing: fast forward revPlayIncrement x 750 ms a tick.
		settings("revPlayIncrement='1'");
		// With revPlayIncrement 1 each rewind pass goes back 250 ms, so four passes leave the
		// pointer 1000 ms before the end.
		touch(R.id.revPlayButton, MotionEvent.ACTION_DOWN);
		for (int i = 0; i < 4; i++) tick();
		touch(R.id.revPlayButton, MotionEvent.ACTION_UP);
		assertEquals(length - 1000, main.playAudioPointerMS);
		touch(R.id.imgBtnWortype, MotionEvent.ACTION_DOWN);
		tick();
		assertEquals(length - 250, main.playAudioPointerMS);
		tick();
		// The second pass would go 500 ms past the end, so the pointer stops at the length and
		// play ends.
		assertEquals(length, main.playAudioPointerMS);
		assertFalse(main.inPlay);
		touch(R.id.imgBtnWortype, MotionEvent.ACTION_UP);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	@Test
	public void priorityButtonTogglesTheJobsPriority() throws Exception {
		launch();
		record(300, 1000);
		click(R.id.imgBtnPriority);
		assertEquals(R.drawable.buttonsm_priority_red, image(R.id.imgBtnPriority));
		assertEquals("true", query("SELECT currentJobDataPriority FROM settings"));
		click(R.id.imgBtnPriority);
		assertEquals(R.drawable.buttonsm_priority, image(R.id.imgBtnPriority));
		assertEquals("false", query("SELECT currentJobDataPriority FROM settings"));
	}

	@Test
	public void quickPickSetsTypistOrWorktypeAndMaySend() throws Exception {
		launch();
		record(300, 1000);
		touch(R.id.imgBtnWortype, MotionEvent.ACTION_DOWN);
		// A single typist entry gives a toast instead of a picker.
		assertEquals("There is only one Typist selection: 0", ShadowToast.getTextOfLatestToast());

		settings("defaultTypist2='Ann Lee'");
		touch(R.id.imgBtnWortype, MotionEvent.ACTION_DOWN);
		AlertDialog picker = ShadowAlertDialog.getLatestAlertDialog();
		// A second typist name makes the picker list two entries.
		assertEquals(2, picker.getListView().getCount());
		shadowOf(picker).clickOnItem(1);
		idle();
		assertEquals("Ann Lee", query("SELECT currentJobDataTypist FROM settings"));

		// A fresh install's worktype slots are empty, not null: the picker lists what is set.
		settings("quickLaunchChoice='WorkType', defaultWorkType1='Letter', sendQuickLaunch='true'");
		touch(R.id.imgBtnWortype, MotionEvent.ACTION_DOWN);
		picker = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(2, picker.getListView().getCount());
		shadowOf(picker).clickOnItem(1);
		idle();
		// sendQuickLaunch sends the job on the pick: its row is Sending and no file stays in use.
		assertEquals("Sending", query("SELECT jobDetails FROM dictations WHERE workType='Letter'"));
		assertEquals("", main.sqlHandler.get_audioFileNameInUse());
	}

	@Test
	public void infoButtonOpensTheJobDetails() throws Exception {
		launch();
		// Takes the Wizard start left by the first launch, so the next started activity is the one
		// the button opens.
		shadowOf(main).getNextStartedActivity();
		record(300, 1000);
		click(R.id.imgBtnInfo);
		assertEquals(JobEditView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void saveAndSendStoreTheJobUnderItsJobName() throws Exception {
		launch();
		record(300, 1000);
		String recorded = main.sqlHandler.get_audioFileNameInUse();
		click(R.id.imgBtnSave);
		assertEquals("Job Saved", ShadowToast.getTextOfLatestToast());
		String saved = query("SELECT audioFileName FROM dictations WHERE jobDetails='Saved'");
		// Saving renames the working file without its _, and the old name is gone.
		assertTrue(saved, saved.startsWith(Host.RECORDINGS + "/1 0 Droid 1111 ") && saved.endsWith(" 0 0.eW2"));
		assertTrue(new File(saved).exists());
		assertFalse(new File(recorded).exists());
		assertEquals(String.valueOf(new File(saved).length()), query("SELECT fileSize FROM dictations"));
		assertEquals("", main.sqlHandler.get_audioFileNameInUse());
		assertFalse(main.findViewById(R.id.imgBtnSave).isEnabled());

		record(300, 1000);
		click(R.id.imgBtnSend);
		// Without validation the job is still queued: its row is Sending under job number 2.
		assertEquals("This device is not Validated", ShadowToast.getTextOfLatestToast());
		String sending = query("SELECT audioFileName FROM dictations WHERE jobDetails='Sending'");
		assertTrue(sending, sending.startsWith(Host.RECORDINGS + "/2 0 Droid 1111 "));

		// With the wav naming on, the job is recorded and saved under the wav name alone.
		settings("useAltWav='true'");
		record(300, 1000);
		String wav = main.sqlHandler.get_audioFileNameInUse();
		// With useAltWav the name starts with the user and ends in -3 0 mobile0.wav for job 3.
		assertTrue(wav, wav.startsWith(Host.RECORDINGS + "/Droid 1111 ") && wav.endsWith("-3 0 mobile0.wav"));
		click(R.id.imgBtnSave);
		assertEquals(wav, query("SELECT audioFileName FROM dictations WHERE jobNumber='3'"));
		assertTrue(new File(wav).exists());
	}

	@Test
	public void promptOnSendOpensTheJobDetailsFirst() throws Exception {
		launch();
		settings("promptOnSend='true'");
		shadowOf(main).getNextStartedActivity();
		record(300, 1000);
		click(R.id.imgBtnSave);
		assertEquals(JobEditView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// No dictations row yet: the save finishes only when the screen comes back from the job
		// details.
		assertEquals(null, query("SELECT jobDetails FROM dictations"));
		// Restarts the screen as the return from JobEditView would.
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals("Saved", query("SELECT jobDetails FROM dictations"));

		record(300, 1000);
		click(R.id.imgBtnSend);
		assertEquals(JobEditView.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		controller.pause().stop().restart().start().resume();
		idle();
		assertEquals("Sending", query("SELECT jobDetails FROM dictations WHERE jobNumber='2'"));
	}

	@Test
	public void deleteAsksThenRemovesTheRecording() throws Exception {
		launch();
		record(300, 1000);
		String file = main.sqlHandler.get_audioFileNameInUse();
		click(R.id.imgBtnDelete);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertTrue(new File(file).exists());
		click(R.id.imgBtnDelete);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(new File(file).exists());
		// The filename in settings is cleared to an empty string, not null.
		assertEquals("", query("SELECT currentJobDataFilename FROM settings"));
		assertEquals("0:00", text(R.id.pos));
		assertFalse(main.findViewById(R.id.imgBtnDelete).isEnabled());
	}

	@Test
	public void startReopensAnUnfinishedJob() throws Exception {
		launch();
		record(500, 1000);
		String file = main.sqlHandler.get_audioFileNameInUse();
		launch();
		// A relaunch finds currentJobDataFilename in settings and reopens that file, taking its
		// length from the file size.
		assertEquals(file, main.sqlHandler.get_audioFileNameInUse());
		assertEquals(durationMs(file), main.recordedAudioLengthMS);
		assertEquals(MainActivity.combinationFormatterNoHours(durationMs(file)), text(R.id.pos));
		assertTrue(main.findViewById(R.id.imgBtnSave).isEnabled());
		// The next take goes on the same job.
		settings("recordModeChoice='Append'");
		long before = new File(file).length();
		record(300, 1000);
		assertTrue(new File(file).length() > before);
	}

	@Test
	public void jobNumbersGoOnAfterARestartOnTheSameDay() throws Exception {
		launch();
		settings("resetJobNumberDaily='true'");
		record(300, 1000);
		click(R.id.imgBtnSave);
		launch();
		record(300, 1000);
		String file = main.sqlHandler.get_audioFileNameInUse();
		// With the daily reset on, a same-day relaunch must continue from the saved job, so the
		// next name starts with 2.
		assertTrue(file, file.startsWith(Host.RECORDINGS + "/2 0 "));
	}

	@Test
	public void startPurgesSentJobsOlderThanPurgeDays() throws Exception {
		launch();
		// Twenty days back, which the test takes to be past purgeDays, while the other row is
		// current.
		long old = System.currentTimeMillis() - 20 * 86400000L;
		new File(Host.RECORDINGS).mkdirs();
		File oldFile = new File(Host.RECORDINGS, "old.wav");
		File newFile = new File(Host.RECORDINGS, "new.wav");
		Files.write(oldFile.toPath(), new byte[100]);
		Files.write(newFile.toPath(), new byte[100]);
		oldFile.setLastModified(old);
		main.sqlHandler.executeQuery("INSERT INTO dictations(audioFileName, jobDetails, createdDate) VALUES ('" + oldFile + "', 'Sent', '" + old + "')");
		main.sqlHandler.executeQuery("INSERT INTO dictations(audioFileName, jobDetails, createdDate) VALUES ('" + newFile + "', 'Sent', '" + System.currentTimeMillis() + "')");
		launch();
		// The purge runs on its own thread, so the test polls up to 10 s for the file to go and
		// then waits 200 ms more for the table.
		long deadline = System.currentTimeMillis() + 10000;
		while (oldFile.exists() && System.currentTimeMillis() < deadline) Thread.sleep(50);
		Thread.sleep(200);
		assertFalse(oldFile.exists());
		assertTrue(newFile.exists());
		assertEquals("1", query("SELECT count(*) FROM dictations"));
		assertEquals(newFile.getPath(), query("SELECT audioFileName FROM dictations"));
		// The purge thread hands its message to the monitor, which shows it after its start-up wait
		// of 300 ticks and one wait of the upload queue.
		for (int i = 0; i < 346; i++) tick();
		assertTrue(ShadowToast.showedToast("1 Sent jobs purged"));

		// DeleteSentJobs keeps the file of a Sent job a day old and deletes one older than purgeDays.
		main.sqlHandler.executeQuery("UPDATE dictations SET createdDate='" + (System.currentTimeMillis() - 86400000L) + "'");
		main.sqlHandler.DeleteSentJobs();
		assertTrue(newFile.exists());
		main.sqlHandler.executeQuery("UPDATE dictations SET createdDate='" + old + "'");
		main.sqlHandler.DeleteSentJobs();
		assertFalse(newFile.exists());
	}

	@Test
	public void menuOpensSettingsAndTheJobLists() {
		launch();
		shadowOf(main).getNextStartedActivity();
		int[] items = { R.id.action_settings, R.id.action_savedJobs, R.id.action_sentJobs };
		Class<?>[] screens = { initialSettingView.class, SavedJobView.class, SentJobView.class };
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			assertEquals(screens[i].getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		}
	}

	@Test
	public void anIncomingCallStopsRecordingAndPausesPlayback() throws Exception {
		launch();
		Intent ringing = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
				.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING);
		Host.sample = 1000;
		click(R.id.recButton);
		Thread.sleep(300);
		// The ringing state makes IncomingCallReceiver call ProcessIncomingCall on the running
		// screen.
		main.sendBroadcast(ringing);
		idle();
		assertFalse(main.inRecord);
		// More than the 44-byte header: the audio taken before the call was kept.
		assertTrue(new File(main.sqlHandler.get_audioFileNameInUse()).length() > 44);
		assertEquals(R.drawable.record, image(R.id.recButton));

		touch(R.id.revPlayButton, MotionEvent.ACTION_DOWN);
		tick();
		touch(R.id.revPlayButton, MotionEvent.ACTION_UP);
		assertTrue(main.mainAudioPlayer.isPlaying());
		// The same intent with its state swapped to off-hook, the other state the receiver acts
		// on.
		main.sendBroadcast(ringing.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK));
		idle();
		assertFalse(main.inPlay);
		assertFalse(main.mainAudioPlayer.isPlaying());
	}

	@Test
	public void restartShowsTheWizardsConnectionError() {
		launch();
		Utilities.getInstance().activityClose = " There was an error connecting to the Validation Server; Replacing Validation.";
		controller.pause().stop().restart().start().resume();
		idle();
		// The toast's text differs from what was stored: no leading space, and it ends in Waiting
		// Validation.
		assertTrue(ShadowToast.showedToast("There was an error connecting to the Validation Server; Waiting Validation."));
	}

	@Test
	public void publicCallsStartMailBrowserAndPlayback() throws Exception {
		launch();
		shadowOf(main).getNextStartedActivity();
		main.email(null);
		assertEquals(Intent.ACTION_SEND, shadowOf(main).getNextStartedActivity().getAction());
		main.UseBrowserToGetCertificate("http://registration.example:1974/mobilereg/accounts/DROID/server.crt");
		Intent browser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("registration.example", browser.getData().getHost());

		record(1000, 1000);
		long end = main.playAudioPointerMS;
		settings("revPlayIncrement='0.5'");
		main.playStart(null);
		assertTrue(main.mainAudioPlayer.isPlaying());
		// playStart backs up revPlayIncrement seconds, here 0.5, before playing.
		assertEquals(end - 500, main.playAudioPointerMS);
	}
}
