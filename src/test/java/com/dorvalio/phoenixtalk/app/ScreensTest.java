/*
 * Robolectric tests that drive the app's screens other than dictation, starting each from the
 * intent the app itself sends. `launch()` starts MainActivity from a launcher intent, and `open()`
 * then builds every later screen from the next intent its parent started. `job()` and `wav()` put
 * rows in the dictations table and silent WAV files on disk, and `value()` reads single results
 * back through a separate SqlHandler. The main looper is idled after every click and start, so
 * queued work has run before the asserts. The `main` and `mainCtl` fields keep dictation so later
 * steps can resume it with `back()`.
 */
package com.dorvalio.phoenixtalk.app;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.*;
import java.nio.file.Files;
import java.util.*;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog;

/** The screens besides dictation, each opened where the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * Set by `launch()`; `back(mainCtl)` brings dictation to the front once a child screen has
	 * finished.
	 */
	private ActivityController<MainActivity> mainCtl;
	private MainActivity main;
	/**
	 * Tests add rows and query results through this handler and expect the screens to see the same
	 * rows.
	 */
	private SqlHandler db;
	/**
	 * Increased before each insert, so job numbers start at 1 in every test, since JUnit makes a
	 * new instance per test.
	 */
	private int jobs;

	@Before
	public void setUp() {
		// Every test starts from reset shared state and an empty recordings folder, and the
		// handler is opened only after that reset.
		Host.install();
		Host.resetShared();
		Host.cleanRecordings();
		db = new SqlHandler(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		// `main` is null when a test never launched the app, and only then is the monitor left
		// alone.
		if (main != null) Host.stopMonitor(main);
		Host.cleanRecordings();
	}

	/** Starts the app from its launcher; a fresh install opens the Wizard over dictation. */
	private Intent launch() {
		// The intent is built explicitly with MAIN and LAUNCHER so MainActivity receives the same
		// intent as a start from the home screen.
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorvalio.phoenixtalk.app", MainActivity.class.getName());
		mainCtl = Robolectric.buildActivity(MainActivity.class, launch).setup();
		main = mainCtl.get();
		// Runs any work queued on the main looper, so the Wizard start has been recorded before
		// the next line reads it.
		idle();
		// `getNextStartedActivity` removes the intent it returns, so later `open()` calls see only
		// intents started after the Wizard.
		Intent wizard = shadowOf(main).getNextStartedActivity();
		assertEquals(Wizard.class.getName(), wizard.getComponent().getClassName());
		return wizard;
	}

	private static <T extends Activity> ActivityController<T> open(Activity from, Class<T> cls) {
		// Takes the parent's next started intent, checks its target, then builds the screen from
		// that same intent so its extras pass through.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		ActivityController<T> c = Robolectric.buildActivity(cls, next).setup();
		idle();
		return c;
	}

	private <T extends Activity> T fromMenu(int item, Class<T> cls) {
		launch();
		// `launch()` has already taken the Wizard intent, so the next started intent is the one
		// the menu item sends.
		shadowOf(main).clickMenuItem(item);
		return open(main, cls).get();
	}

	/** The screen comes to the front again after the one it started has closed. */
	private static void back(ActivityController<?> c) { c.pause().stop().restart().resume(); idle(); }

	private static void idle() { shadowOf(Looper.getMainLooper()).idle(); }

	private static void click(Activity a, int id) { click(a.findViewById(id)); }

	private static String text(Activity a, int id) { return ((TextView) a.findViewById(id)).getText().toString(); }

	private static void type(Activity a, int id, String value) { ((TextView) a.findViewById(id)).setText(value); }

	/**
	 * Acts on the most recently shown alert dialog, so it must run right after the click that
	 * opened that dialog.
	 */
	private static void pick(int item) { shadowOf(getLatestAlertDialog()).clickOnItem(item); }

	private static void confirm() { click(getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE)); }

	/**
	 * Idles after the click so handlers that post work have finished before the caller asserts.
	 */
	private static void click(View v) { v.performClick(); idle(); }

	private String value(String sql) {
		Cursor c = db.selectQuery(sql);
		// Returns the first column of the first row, or null when there is no row; the delete
		// checks rely on that null.
		String v = c.moveToFirst() ? c.getString(0) : null;
		c.close();
		return v;
	}

	/** A WAV of 8 kHz 16-bit mono (silence) in the recordings folder. */
	private static String wav(String name, int ms) throws Exception {
		File f = new File(Host.RECORDINGS, name);
		f.getParentFile().mkdirs();
		// Each millisecond is 16 bytes: 8000 samples per second at 2 bytes each is 16000 bytes per
		// second. The header adds 44 bytes, so 2000 ms gives 32000 + 44 = 32044 bytes.
		ByteBuffer b = ByteBuffer.allocate(44 + ms * 16).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes());
		// The RIFF size is 36 plus the data size, which is the file length minus the first 8
		// bytes.
		b.putInt(36 + ms * 16).put("WAVEfmt ".getBytes()).putInt(16).putInt(0x10001).putInt(8000).putInt(16000);
		// The buffer is filled exactly to its capacity, so `array()` is the whole file with no
		// trailing space.
		Files.write(f.toPath(), b.putInt(0x100002).put("data".getBytes()).putInt(ms * 16).array());
		return f.getPath();
	}

	/** A dictation of two seconds as a save or send leaves it: its file and its row. */
	private String job(String name, String details, long created, String subject) throws Exception {
		// Two seconds matches the stored duration '00:00:02' and the fileSize of 32044 bytes
		// computed in `wav()`.
		String path = wav(name, 2000);
		// Only a Sent job gets an upload destination, which ends in its file name. Other jobs get
		// an unquoted SQL NULL.
		String sentTo = details.equals("Sent") ? "'http://vendor.example:7777/iphoneupload.php/" + name + "'" : "NULL";
		// Values are pasted into the SQL as text, so a subject passed here must not contain a
		// single quote.
		db.executeQuery("INSERT INTO dictations(subjectId, workType, typist, department, priority, audioFileName, jobNumber,"
				+ " jobDetails, createdDate, fileSize, duration, jobSentDetails) VALUES ('" + subject + "', '0', '0', '1', 'false', '"
				+ path + "', '" + (++jobs) + "', '" + details + "', '" + created + "', '32044', '00:00:02', " + sentTo + ")");
		return path;
	}

	/** Noon, the given days and years back. */
	private static long noon(int days, int years) {
		Calendar c = Calendar.getInstance();
		// Years are subtracted before days. Setting the hour to noon keeps a value one day back
		// inside yesterday, whatever the time the test runs.
		c.add(Calendar.YEAR, -years);
		c.add(Calendar.DATE, -days);
		c.set(Calendar.HOUR_OF_DAY, 12);
		c.set(Calendar.MINUTE, 0);
		return c.getTimeInMillis();
	}

	private static ContactListItems item(ListView list, int i) { return (ContactListItems) list.getItemAtPosition(i); }

	private static boolean longPress(ListView list, int i) {
		// Calls the listener directly with a null view and an id equal to the position. The result
		// says whether the press was handled.
		return list.getOnItemLongClickListener().onItemLongClick(list, null, i, i);
	}

	/**
	 * A list of today's, yesterday's and last year's jobs: rows under their headers, newest first;
	 * a header opens nothing and offers no dialog; a row opens PlayJobView on its job; a long press
	 * deletes row and file once confirmed, down to an empty list.
	 */
	private void checkList(Activity screen, String[] subjects, String[] paths) {
		// Expects exactly three jobs in three groups: headers at positions 0, 2 and 4, rows at 1,
		// 3 and 5. The last-year header is a space followed by the year.
		ListView list = (ListView) screen.findViewById(R.id.lv_custom_list);
		List<String> lines = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) lines.add(item(list, i).getSubjectLine());
		assertEquals(Arrays.asList(" Today", "Subject: " + subjects[0], " Yesterday", "Subject: " + subjects[1],
				" " + (Calendar.getInstance().get(Calendar.YEAR) - 1), "Subject: " + subjects[2]), lines);

		// Position 2 is the Yesterday header and position 4 the last-year header; the long press
		// on a header still returns true.
		shadowOf(list).performItemClick(2);
		assertNull(shadowOf(screen).getNextStartedActivity());
		assertTrue(longPress(list, 4));
		assertNull(getLatestAlertDialog());

		// Position 3 is yesterday's job, so the play intent's first EXTRA_MESSAGE entry must be
		// `paths[1]`.
		shadowOf(list).performItemClick(3);
		Intent play = shadowOf(screen).getNextStartedActivity();
		assertEquals(PlayJobView.class.getName(), play.getComponent().getClassName());
		assertEquals(paths[1], play.getStringArrayExtra(SavedJobView.EXTRA_MESSAGE)[0]);

		// Deleting the only last-year job also drops its header, so six entries become four.
		assertTrue(longPress(list, 5));
		confirm();
		assertNull(value("SELECT pk FROM dictations WHERE audioFileName = '" + paths[2] + "'"));
		assertFalse(new File(paths[2]).exists());
		assertEquals(4, list.getCount());

		// Deleting the last job leaves the list empty.
		assertTrue(longPress(list, 3));
		confirm();
		assertTrue(longPress(list, 1));
		confirm();
		assertEquals(0, list.getCount());
		assertFalse(new File(paths[0]).exists());
	}

	@Test
	public void savedListGroupsOpensAndDeletes() throws Exception {
		// The Sent job must not appear in the saved list. The Sending job is listed and its second
		// line starts with "Queued ".
		String old = job("old.wav", "Saved", noon(0, 1), "Old");
		String today = job("today.wav", "Saved", noon(0, 0), "Now");
		String queued = job("yesterday.wav", "Sending", noon(1, 0), "Queue");
		job("sent.wav", "Sent", noon(0, 0), "Sent");
		// Marks today's job as priority, so its row at position 1 is drawn red.
		db.executeQuery("UPDATE dictations SET priority = 'true' WHERE audioFileName = '" + today + "'");
		SavedJobView saved = fromMenu(R.id.action_savedJobs, SavedJobView.class);
		// Position 3 is the row under Yesterday, which is the Sending job.
		assertTrue(item(saved.lvCustomList, 3).getSecondLine().startsWith("Queued "));
		// A priority job's row view, used again for a header as the list scrolls, takes the header's colour.
		ListAdapter adapter = saved.lvCustomList.getAdapter();
		// A null convertView makes the adapter build a fresh view, so this gives a header's normal
		// colour to compare against.
		int plain = firstLine(adapter.getView(0, null, saved.lvCustomList)).getCurrentTextColor();
		View row = adapter.getView(1, null, saved.lvCustomList);
		assertEquals(Color.RED, firstLine(row).getCurrentTextColor());
		// Passing the red priority row back as convertView for header 0 must reset the colour to
		// normal.
		assertEquals(plain, firstLine(adapter.getView(0, row, saved.lvCustomList)).getCurrentTextColor());
		checkList(saved, new String[] { "Now", "Queue", "Old" }, new String[] { today, queued, old });
	}

	private static TextView firstLine(View row) { return (TextView) row.findViewById(R.id.firstLine); }

	@Test
	public void sentListGroupsOpensAndDeletes() throws Exception {
		// The Saved job must stay out of the sent list.
		String old = job("old.wav", "Sent", noon(0, 1), "Old");
		String yesterday = job("yesterday.wav", "Sent", noon(1, 0), "Then");
		String today = job("today.wav", "Sent", noon(0, 0), "Now");
		job("saved.wav", "Saved", noon(0, 0), "Saved");
		// A status reply with blank records among its records stores each job's status.
		assertEquals(2, db.updateMobileJobData("<html><head><title>CGI1.1</title></head><body>MobileStatusReturn|;"
				+ "7,today.wav,c,Ann,0,10:30,05/06/2024;\r\n;8,old.wav,t,Bob,0,09:00,05/06/2024;\r\n</body></html>"));
		// The reply gives time before date, but `systemTransDateTime` stores date, then a space,
		// then time. `systemJobNumber` comes from the reply's 7, not from jobNumber.
		assertEquals("7|c|Ann|05/06/2024 10:30", value("SELECT systemJobNumber || '|' || systemStatus || '|' || systemTypist"
				+ " || '|' || systemTransDateTime FROM dictations WHERE audioFileName = '" + today + "'"));
		// The second record updates old.wav only, and the blank records between the two change
		// nothing.
		assertEquals("t", value("SELECT systemStatus FROM dictations WHERE audioFileName = '" + old + "'"));
		checkList(fromMenu(R.id.action_sentJobs, SentJobView.class), new String[] { "Now", "Then", "Old" },
				new String[] { today, yesterday, old });
	}

	@Test
	public void listMenusSwitchThroughDictationAndOpenSettings() {
		SavedJobView saved = fromMenu(R.id.action_savedJobs, SavedJobView.class);
		// A fresh database has no jobs, so opening the saved list shows this toast.
		assertTrue(ShadowToast.showedToast("There are no Saved Jobs to list"));
		shadowOf(saved).clickMenuItem(R.id.action_settings);
		// Settings opens over the list without finishing it, while the Sent menu item finishes the
		// list.
		open(saved, initialSettingView.class);
		shadowOf(saved).clickMenuItem(R.id.action_sentJobs);
		assertTrue(saved.isFinishing());
		// The switch goes through dictation: the SentJobView intent is started by main, and is
		// read only after main has resumed.
		back(mainCtl);
		SentJobView sent = open(main, SentJobView.class).get();
		shadowOf(sent).clickMenuItem(R.id.action_settings);
		open(sent, initialSettingView.class);
		shadowOf(sent).clickMenuItem(R.id.action_savedJobs);
		assertTrue(sent.isFinishing());
		back(mainCtl);
		open(main, SavedJobView.class);
	}

	/** Settings fields and switches: view name (before "InitialSettings") and column. */
	private static final String[] SETTINGS = ("textUrl=URL textPort=port textAdvancedUrl=advancedURL textURLWifi=URLWifi"
			+ " textPortWifi=portWifi textAdvancedURLWifi=advancedURLWifi textUserName=userName textUserId=userID"
			+ " textAccountl=account textPin=pin textSubject=defaultSubjectID textDepartment=defaultDepartment"
			+ " textQuickLaunchSelection=quickLaunchChoice textRevPlayIncrement=revPlayIncrement"
			+ " textPurgeAfterDaysIncrement=purgeDays textWorkType0=defaultWorkType0 textWorkType1=defaultWorkType1"
			+ " textWorkType2=defaultWorkType2 textWorkType3=defaultWorkType3 textWorkType4=defaultWorkType4"
			+ " textWorkType5=defaultWorkType5 textTypist0=defaultTypist0 textTypist1=defaultTypist1"
			+ " textTypist2=defaultTypist2 textTypist3=defaultTypist3 textTypist4=defaultTypist4"
			+ " textTypist5=defaultTypist5 switchRetainJobData=retainOnSend switchSendQuickLaunch=sendQuickLaunch"
			+ " switchPromptOnSend=promptOnSend switchWavExtension=useAltWav switchASRQuality=useAsrQuality"
			+ " switchActiveFTP=activeFtp switchEmailLoginRequired=emailLoginRequired switchSecureEmail=secureEmail"
			+ " switchSoundEffects=soundEffects switchPurgeVoiceOnUpload=purgeVoiceOnUpload"
			+ " switchResetJobNumberDaily=resetJobNumberDaily switchWriteToSDCard=writeToSDCard").split(" ");

	/** Each view against its column (switches as "true"/"false"); with change, then edits each. */
	private void checkSettings(Activity screen, boolean change) {
		Cursor row = db.selectQuery("SELECT * FROM settings");
		row.moveToFirst();
		for (int i = 0; i < SETTINGS.length; i++) {
			String[] pair = SETTINGS[i].split("=");
			// Resolves the view id from its name at runtime, so adding a pair here needs no new
			// constant.
			TextView view = (TextView) screen.findViewById(
					screen.getResources().getIdentifier(pair[0] + "InitialSettings", "id", screen.getPackageName()));
			String stored = row.getString(row.getColumnIndex(pair[1]));
			if (view instanceof CompoundButton) {
				// A switch's checked state, as "true" or "false", must equal the stored text; the
				// column name is the failure message.
				assertEquals(pair[1], String.valueOf(((CompoundButton) view).isChecked()), stored);
				if (change) ((CompoundButton) view).toggle();
			} else {
				assertEquals(pair[1], view.getText().toString(), stored);
				// Each new value has an apostrophe and its index, for example "O'0", so saving
				// must handle quotes and keep each field in its own column.
				if (change) view.setText("O'" + i);
			}
		}
		row.close();
	}

	@Test
	public void settingsShowTheRowAndSaveWritesEveryFieldBack() {
		launch();
		for (int i = 0; i < SETTINGS.length; i++) {
			String[] pair = SETTINGS[i].split("=");
			// Switches alternate true and false by index and text fields get "r" plus their index.
			// Distinct values make a field bound to the wrong column fail.
			db.executeQuery("UPDATE settings SET " + pair[1] + " = '" + (pair[0].startsWith("switch") ? i % 2 == 0 : "r" + i) + "'");
		}
		shadowOf(main).clickMenuItem(R.id.action_settings);
		initialSettingView screen = open(main, initialSettingView.class).get();
		checkSettings(screen, true);
		// Overwrite is the mode selected at first; choosing Append must store "Append" in
		// recordModeChoice.
		assertTrue(((CompoundButton) screen.findViewById(R.id.radio_OverwriteInitialSettings)).isChecked());
		click(screen, R.id.radio_AppendInitialSettings);
		click(screen, R.id.buttonSaveInitialSettings);
		assertTrue(screen.isFinishing());
		// Without changes, this compares the edited views against the row read after the save,
		// which proves every edit was written back.
		checkSettings(screen, false);
		assertEquals("Append", value("SELECT recordModeChoice FROM settings"));
	}

	@Test
	public void settingsCancelWritesNothingAndAboutSavesFirst() {
		initialSettingView screen = fromMenu(R.id.action_settings, initialSettingView.class);
		type(screen, R.id.textUserNameInitialSettings, "Jane");
		click(screen, R.id.buttonCancelInitialSettings);
		assertTrue(screen.isFinishing());
		// Cancel leaves the stored name at its reset value, "Droid".
		assertEquals("Droid", value("SELECT userName FROM settings"));

		shadowOf(main).clickMenuItem(R.id.action_settings);
		screen = open(main, initialSettingView.class).get();
		type(screen, R.id.textUserNameInitialSettings, "Jane");
		// Pressing About first writes the typed name, then starts AboutView while settings stays
		// open.
		click(screen, R.id.buttonAboutInitialSettings);
		assertEquals("Jane", value("SELECT userName FROM settings"));
		open(screen, AboutView.class);
		assertFalse(screen.isFinishing());
	}

	/** Record, the microphone runs, record again. */
	private void record(long millis) throws InterruptedException {
		click(main, R.id.recButton);
		// Sleeps in real time so the recorder runs between the two presses.
		Thread.sleep(millis);
		click(main, R.id.recButton);
	}

	@Test
	public void jobEditShowsTheCurrentJobAndWritesItBack() throws Exception {
		// Sets the defaults the job editor offers: its subject starts as Smith, and Ann and Letter
		// are the items at index 1 in their pick lists.
		db.executeQuery("UPDATE settings SET defaultSubjectID='Smith', defaultTypist2='Ann', defaultWorkType1='Letter'");
		launch();
		record(300);
		click(main, R.id.imgBtnInfo);
		JobEditView edit = open(main, JobEditView.class).get();
		// One recording was made, so the current job is number 1.
		assertEquals("Job #1", text(edit, R.id.textJobNumberJobEdit));
		assertEquals("Smith", text(edit, R.id.textSubjectJobEdit));
		assertEquals("0", text(edit, R.id.textTypistJobEdit));
		click(edit, R.id.textTypistJobEdit);
		assertArrayEquals(new String[] { "0", "Ann" }, shadowOf(getLatestAlertDialog()).getItems());
		// Index 1 picks Ann here, and index 1 on the next list picks Letter.
		pick(1);
		click(edit, R.id.textWorkTypeJobEdit);
		pick(1);
		type(edit, R.id.textDepartmentJobEdit, "Cardio");
		click(edit, R.id.switchPriorityJobEdit);
		click(edit, R.id.buttonDone);
		assertTrue(edit.isFinishing());
		// The current job's fields live in the settings row under `currentJobData*` columns.
		assertEquals("Ann|Letter|Cardio|true", value("SELECT currentJobDataTypist || '|' || currentJobDataWorkType"
				+ " || '|' || currentJobDataDepartment || '|' || currentJobDataPriority FROM settings"));

		back(mainCtl);
		click(main, R.id.imgBtnInfo);
		edit = open(main, JobEditView.class).get();
		assertEquals("Ann", text(edit, R.id.textTypistJobEdit));
		// The subject has an apostrophe, and closing from the menu must save it just as Done does.
		type(edit, R.id.textSubjectJobEdit, "O'Neil");
		shadowOf(edit).clickMenuItem(R.id.action_mode_close_button);
		assertTrue(edit.isFinishing());
		assertEquals("O'Neil", value("SELECT currentJobDataSubject FROM settings"));
	}

	/** Taps the first job of a list (under its header). */
	private static PlayJobView play(Activity list) {
		// Position 1 is the first job, just under the first header.
		shadowOf((ListView) list.findViewById(R.id.lv_custom_list)).performItemClick(1);
		return open(list, PlayJobView.class).get();
	}

	@Test
	public void playJobPlaysSeeksAndCloseSavesTheEdits() throws Exception {
		String path = job("play.wav", "Saved", noon(0, 0), "Play");
		db.executeQuery("UPDATE settings SET defaultTypist1='Ann'");
		SavedJobView list = fromMenu(R.id.action_savedJobs, SavedJobView.class);
		PlayJobView play = play(list);
		SeekBar bar = (SeekBar) play.findViewById(R.id.seekBarPlayJobView);
		// The seek bar counts milliseconds, so the 2000 ms file gives a maximum of 2000, and the
		// position text shows the 0:02 total.
		assertEquals(2000, bar.getMax());
		assertEquals("0:02", text(play, R.id.posPlayJobView));
		assertEquals("Play", text(play, R.id.textSubjectPlayJobView));

		click(play, R.id.btnPlayPausePlayJobView);
		assertTrue(play.mainAudioPlayer.isPlaying());
		click(play, R.id.btnPlayPausePlayJobView);
		assertFalse(play.mainAudioPlayer.isPlaying());
		// Acts like the user dragging to 500 ms and letting go. Playback resumes there, and the
		// check allows for time passing since.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 500, true);
		shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
		idle();
		assertTrue(play.mainAudioPlayer.isPlaying());
		int at = play.mainAudioPlayer.getCurrentPosition();
		assertTrue("at " + at, at >= 500 && at < 1000);

		// Both edits must be saved when the screen closes, including an apostrophe in the subject.
		// Index 1 of the typist list is Ann from defaultTypist1.
		type(play, R.id.textSubjectPlayJobView, "O'Hara");
		click(play, R.id.textTypistPlayJobView);
		pick(1);
		shadowOf(play).clickMenuItem(R.id.action_mode_close_button);
		assertTrue(play.isFinishing());
		assertEquals("O'Hara|Ann", value("SELECT subjectId || '|' || typist FROM dictations WHERE audioFileName = '" + path + "'"));

		// Back releases the player and stops the refresh.
		shadowOf(list.lvCustomList).performItemClick(1);
		// Back and then destroy must leave the player in the END state and shut down the timer
		// that updates the screen.
		ActivityController<PlayJobView> again = open(list, PlayJobView.class);
		MediaPlayer player = again.get().mainAudioPlayer;
		again.get().onBackPressed();
		again.pause().stop().destroy();
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
		assertTrue(Host.timer(again.get()).isShutdown());

		// A job whose audio is gone has nothing to play: the screen says so and closes.
		new File(path).delete();
		// Makes setting this path as the data source throw, just as a real player would when the
		// file is missing.
		ShadowMediaPlayer.addException(DataSource.toDataSource(path), new FileNotFoundException(path));
		play = play(list);
		assertTrue(ShadowToast.showedToast("The audio of this job can not be played"));
		assertTrue(play.isFinishing());
	}

	@Test
	public void playJobSendQueuesTheJobAndReturnsToDictation() throws Exception {
		// A Sent job stores its upload destination, and the play screen shows it after "Uploaded
		// to: ".
		job("again.wav", "Sent", noon(1, 0), "Again");
		launch();
		shadowOf(main).clickMenuItem(R.id.action_sentJobs);
		ActivityController<SentJobView> sent = open(main, SentJobView.class);
		PlayJobView play = play(sent.get());
		assertEquals("Uploaded to: http://vendor.example:7777/iphoneupload.php/again.wav",
				text(play, R.id.textUploadedToFieldPlayJobView));
		// The upload button sets jobDetails back to Sending, shows a toast and closes. Resuming
		// the list then finishes it too, so dictation returns.
		click(play, R.id.btnUploadPlayJobView);
		assertTrue(ShadowToast.showedToast("Job queued for upload"));
		assertTrue(play.isFinishing());
		assertEquals("Sending", value("SELECT jobDetails FROM dictations"));
		back(sent);
		assertTrue(sent.get().isFinishing());
		back(mainCtl);
		// Once dictation is back, the shared `activityClose` field is empty.
		assertEquals("", Utilities.getInstance().activityClose);
	}

	@Test
	public void pushedBackJobBecomesCurrentAndItsSaveUpdatesItsRow() throws Exception {
		String path = job("pushed.wav", "Saved", noon(1, 0), "Pushed");
		launch();
		// Records first, so a dictation is in progress when another job is opened.
		record(300);
		shadowOf(main).clickMenuItem(R.id.action_savedJobs);
		ActivityController<SavedJobView> saved = open(main, SavedJobView.class);
		PlayJobView play = play(saved.get());
		type(play, R.id.textSubjectPlayJobView, "Jones");
		click(play, R.id.btnDictatePlayJobView);
		assertEquals("Save current dictation to work on this one?",
				shadowOf(getLatestAlertDialog()).getMessage());
		// Confirming saves the dictation in progress as a new Saved row with subjectId 'mobile'.
		confirm();
		assertTrue(play.isFinishing());
		assertEquals("Saved", value("SELECT jobDetails FROM dictations WHERE subjectId = 'mobile'"));

		back(saved);
		assertTrue(saved.get().isFinishing());
		back(mainCtl);
		// The opened job becomes dictation's current audio, with its 2-second length shown.
		assertEquals(path, main.sqlHandler.get_audioFileNameInUse());
		assertEquals("0:02", text(main, R.id.pos));
		click(main, R.id.imgBtnSave);
		// Saving updates the opened job's row instead of adding one, so the count stays at 2: that
		// job plus the 'mobile' row.
		assertEquals("2", value("SELECT count(*) FROM dictations"));
		String renamed = value("SELECT audioFileName FROM dictations WHERE subjectId = 'Jones' AND jobDetails = 'Saved'"
				+ " AND duration = '00:00:02'");
		// The save moves the audio to a new file name, so only the renamed file remains.
		assertTrue(renamed, new File(renamed).exists());
		assertFalse(new File(path).exists());
	}

	/** Settings → About, as the app opens About. */
	private AboutView about() {
		// Opens About from settings, so the settings screen is the one that starts AboutView.
		initialSettingView settings = fromMenu(R.id.action_settings, initialSettingView.class);
		click(settings, R.id.buttonAboutInitialSettings);
		return open(settings, AboutView.class).get();
	}

	@Test
	public void aboutResetsTheQueueAndOpensTheWizard() throws Exception {
		String queued = job("queued.wav", "Sending", noon(0, 0), "Queued");
		String sent = job("sent.wav", "Sent", noon(0, 0), "Sent");
		AboutView about = about();
		click(about, R.id.buttonResetSavedJobsAboutView);
		assertTrue(ShadowToast.showedToast("Queue Reset"));
		// Reset turns a Sending job back to Saved and leaves a Sent job unchanged.
		assertEquals("Saved", value("SELECT jobDetails FROM dictations WHERE audioFileName = '" + queued + "'"));
		assertEquals("Sent", value("SELECT jobDetails FROM dictations WHERE audioFileName = '" + sent + "'"));
		click(about, R.id.buttonWizardAboutView);
		open(about, Wizard.class);
	}

	@Test
	public void orphanageListsEveryRecordingPlaysAndDeletes() throws Exception {
		String kept = job("kept.wav", "Saved", noon(0, 0), "Kept");
		String dropped = job("dropped.wav", "Sent", noon(1, 0), "Dropped");
		// This recording has no database row, yet the orphanage lists it as "Not in Database".
		String stray = wav("stray.wav", 3000);
		AboutView about = about();
		click(about, R.id.buttonOrphanageAboutView);
		Orphanage orphanage = open(about, Orphanage.class).get();
		ListView list = orphanage.lvCustomList;
		List<String> paths = new ArrayList<>();
		// The list order is not fixed, so positions are looked up by each entry's file path.
		for (int i = 0; i < list.getCount(); i++) paths.add(item(list, i).getAudioFileName());
		assertEquals(3, paths.size());
		assertEquals("Saved: Kept", item(list, paths.indexOf(kept)).getSubjectLine());
		assertEquals("Not in Database", item(list, paths.indexOf(stray)).getSubjectLine());

		shadowOf(list).performItemClick(paths.indexOf(stray));
		PlayJobView play = open(orphanage, PlayJobView.class).get();
		// The 3-second orphan plays with a maximum of 3000 ms and "Recovered" as its subject.
		assertEquals(3000, ((SeekBar) play.findViewById(R.id.seekBarPlayJobView)).getMax());
		assertEquals("Recovered", text(play, R.id.textSubjectPlayJobView));
		click(play, R.id.btnDonePlayJobView);
		assertTrue(play.isFinishing());

		// A long press deletes both the row and the file, leaving two entries.
		assertTrue(longPress(list, paths.indexOf(dropped)));
		confirm();
		assertNull(value("SELECT pk FROM dictations WHERE audioFileName = '" + dropped + "'"));
		assertFalse(new File(dropped).exists());
		assertEquals(2, list.getCount());
	}

	@Test
	public void wizardAsksForWhatIsMissingAndSkips() {
		// Builds the Wizard from the intent that `launch()` returned.
		Wizard wizard = Robolectric.buildActivity(Wizard.class, launch()).setup().get();
		click(wizard, R.id.buttonSyncWizard);
		assertTrue(ShadowToast.showedToast("Please enter your mobileID before pressing Sync"));
		ShadowToast.reset();
		// An ID made only of punctuation is still treated as missing.
		type(wizard, R.id.textMobileIDTopWizard, "(.-)");
		click(wizard, R.id.buttonSyncWizard);
		assertTrue(ShadowToast.showedToast("Please enter your mobileID before pressing Sync"));
		click(wizard, R.id.buttonValidateWizard);
		assertTrue(ShadowToast.showedToast("Please enter your User and Account info before pressing Validate Me"));
		ShadowToast.reset();
		type(wizard, R.id.textUserNameWizard, "Jane Doe");
		// A user name alone does not pass; account details are also needed. Skip is the only
		// button here that finishes the Wizard.
		click(wizard, R.id.buttonValidateWizard);
		assertTrue(ShadowToast.showedToast("Please enter your User and Account info before pressing Validate Me"));
		assertFalse(wizard.isFinishing());
		click(wizard, R.id.buttonSkipWizard);
		assertTrue(wizard.isFinishing());
	}
}
