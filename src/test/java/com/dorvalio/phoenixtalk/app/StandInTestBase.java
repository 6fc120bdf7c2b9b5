package com.dorvalio.phoenixtalk.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.TextView;

import com.dorvalio.phoenixtalk.stub.DictationServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;

import java.io.File;
import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests against the stand-in server share: the app started through its launcher intent,
 * the stand-in serving a temporary folder, screens opened as the app starts them, and waiting
 * while the main looper runs the monitor's ticks.
 */
abstract class StandInTestBase {
	static final String UPLOAD_URL = "http://vendor.example:7777/iphoneupload.php";
	static final String DEFAULT_VALID_FOR = "425936557";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	Path folder;
	DictationServer stub;
	MainActivity main;
	Utilities utl = Utilities.getInstance();
	private SqlHandler db; // its own connection, so reads don't close the app's handle under it

	@Before
	public void setUpHost() throws Exception {
		Host.install();
		Host.resetShared();
		Host.cleanRecordings();
		folder = tmp.newFolder("server").toPath();
	}

	@After
	public void tearDownHost() {
		if (main != null) Host.stopMonitor(main);
		if (stub != null) stub.stop();
		new File(HttpInterface.CERT_FILE).delete();
		Host.cleanRecordings();
	}

	void serve(int tlsPort, int... httpPorts) {
		stub = DictationServer.start(folder, httpPorts, tlsPort);
	}

	void launch() {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.dorvalio.phoenixtalk.app", MainActivity.class.getName());
		main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
		db = new SqlHandler(main);
	}

	/** The device validated by the test's own setup: validFor 30 days on, and the upload URL. */
	void validated(String uploadUrl) {
		long validFor = System.currentTimeMillis() / 1000 + 30 * 86400 + 3600;
		main.sqlHandler.executeQuery("UPDATE settings SET validFor='" + validFor + "', advancedURL='" + uploadUrl + "'");
		main.sqlHandler.initializeGlobals();
	}

	/** Builds the screen the app last asked to start of the given kind. */
	<T extends Activity> T open(Class<T> type) {
		for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
			if (intent.getComponent().getClassName().equals(type.getName())) {
				return Robolectric.buildActivity(type, intent).setup().get();
			}
		}
		throw new AssertionError(type.getSimpleName() + " was not started");
	}

	/** Settings, then About, from the dictation screen's menu. */
	AboutView about() {
		shadowOf(main).clickMenuItem(R.id.action_settings);
		open(initialSettingView.class).findViewById(R.id.buttonAboutInitialSettings).performClick();
		return open(AboutView.class);
	}

	String setting(String column) {
		return one("SELECT " + column + " FROM settings");
	}

	/** First column of the first row, null when there is none. */
	String one(String sql) {
		Cursor c = db.selectQuery(sql);
		try {
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	static String text(Activity screen, int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Lets the monitor's timer ticks run until the condition holds. */
	static void await(String what, long seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("Timed out after " + seconds + " s waiting for " + what);
			Thread.sleep(200);
			idle();
		}
	}
}
