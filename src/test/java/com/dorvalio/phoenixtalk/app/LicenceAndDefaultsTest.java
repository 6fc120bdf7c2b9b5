/*
 * Runs the About screen and the Wizard under Robolectric against local HTTP servers and checks how
 * each validation or defaults answer changes the settings row, the toasts and the days-left label.
 * Port 1974 is the one in Utilities.VALIDATION_URL; tests that need an answer call serve before
 * launch, and stopping stub and setting it to null mid-test sends the next click to a closed port.
 */
package com.dorvalio.phoenixtalk.app;

import android.view.View;
import android.widget.EditText;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Issue 3: About and the Wizard against the stand-in licence server and defaults files. */
@RunWith(RobolectricTestRunner.class)
public class LicenceAndDefaultsTest extends StandInTestBase {

	@Test
	public void aboutShowsDaysOfValidityAndDeviceId() {
		launch();
		AboutView about = about();
		// Before any validation the label shows 0 days.
		assertEquals("Valid for 0 Days remaining", text(about, R.id.textValidForAboutView));
		String deviceId = setting("deviceId");
		assertTrue(deviceId, deviceId.length() > 10); // made at the first start
		assertEquals("Device ID: " + deviceId, text(about, R.id.textDeviceIDAboutView));

		validated(UPLOAD_URL); // 30 days and an hour on
		// Thirty days and an hour still reads 30, as integer division in getValidationDaysLeft
		// drops the hour.
		assertEquals("Valid for 30 Days remaining", text(about(), R.id.textValidForAboutView));

		// With no settings row About still opens, on a device not validated.
		main.sqlHandler.executeQuery("DELETE FROM settings");
		about = about();
		assertEquals("Valid for 0 Days remaining", text(about, R.id.textValidForAboutView));
	}

	@Test
	public void aboutValidateIsRefused() {
		serve(0, 1974);
		launch();
		AboutView about = about();
		about.findViewById(R.id.buttonValidateAboutView).performClick();
		assertEquals("Validation Pending", ShadowToast.getTextOfLatestToast());
		assertEquals(DEFAULT_VALID_FOR, setting("validFor"));
		assertEquals("Valid for 0 Days remaining", text(about, R.id.textValidForAboutView));
	}

	@Test
	public void wizardValidateMeIsRefused() {
		serve(0, 1974);
		launch();
		Wizard wizard = open(Wizard.class);
		((EditText) wizard.findViewById(R.id.textUserNameWizard)).setText("Jane Doe");
		((EditText) wizard.findViewById(R.id.textUserIDWizard)).setText("2222");
		((EditText) wizard.findViewById(R.id.textAccountWizard)).setText("ACME");
		wizard.findViewById(R.id.buttonValidateWizard).performClick();
		assertEquals("Validation Pending", ShadowToast.getTextOfLatestToast());
		assertEquals(DEFAULT_VALID_FOR, setting("validFor"));
		// A refused validation still closes the Wizard, unlike the refused mobile-ID sync in the
		// next test.
		assertTrue(wizard.isFinishing());
	}

	/** A refusal, and no answer at all (0, not 1 "data synchronized"), leave the Wizard as it was. */
	@Test
	public void wizardSyncByMobileIdIsRefused() {
		serve(0, 1974);
		launch();
		Wizard wizard = open(Wizard.class);
		((EditText) wizard.findViewById(R.id.textMobileIDTopWizard)).setText("(555) 123-4567");
		View sync = wizard.findViewById(R.id.buttonSyncWizard);
		sync.performClick();
		// With the server gone the second click gets no answer, and validateDeviceWithDacMobileId
		// returns 0 rather than 1.
		stub.stop();
		stub = null;
		sync.performClick();
		// No dialog, no finish, unchanged userID and validFor, and no certificate file together
		// show that neither answer was taken as data synchronized.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertFalse(wizard.isFinishing());
		assertEquals("1111", setting("userID"));
		assertEquals(DEFAULT_VALID_FOR, setting("validFor"));
		assertFalse(new File(HttpInterface.CERT_FILE).exists());
	}

	@Test
	public void aboutSyncDataWritesTheUsersDefaultsIntoSettings() throws Exception {
		Path defaults = Files.createDirectories(folder.resolve("mobile/defaults"));
		// CRLF line ends check that getDacInfoFromServer's trim strips the \r; the apostrophe
		// checks that the name reaches the settings row intact.
		Files.write(defaults.resolve("1111.txt"),
				"userName=Jane O'Neil\r\nrecordModeChoice=Append\r\nuseAltWavFormat=true\r\ndefaultTypist1=Mary\r\n"
						.getBytes(StandardCharsets.UTF_8));
		serve(0, 7777);
		launch();
		about().findViewById(R.id.buttonSyncDataAboutView).performClick();
		assertEquals("Your settings have been updated", ShadowToast.getTextOfLatestToast());
		assertEquals("true", setting("useAltWav"));
		assertEquals("Jane O'Neil", setting("userName"));
		assertEquals("Append", setting("recordModeChoice"));
		// defaultTypist1 in the file lands in column defaultTypist0.
		assertEquals("Mary", setting("defaultTypist0"));
	}

	/** No defaults file for the user, then no server at all. */
	@Test
	public void aboutSyncDataSaysErrorReadingDefaultsWhenTheyCannotBeRead() {
		// With the server up but no file for user 1111, the defaults read fails just as it does
		// with no server.
		serve(0, 7777);
		launch();
		View sync = about().findViewById(R.id.buttonSyncDataAboutView);
		sync.performClick();
		assertEquals("Error Reading Defaults", ShadowToast.getTextOfLatestToast());
		stub.stop();
		stub = null;
		ShadowToast.reset();
		sync.performClick();
		assertEquals("Error Reading Defaults", ShadowToast.getTextOfLatestToast());
		// Both failures keep the fresh install's values, as dsv is replaced only after a full
		// read.
		assertEquals("false", setting("useAltWav"));
		assertEquals("Droid", setting("userName"));
	}

	/** Utilities.validate: no answer, an unreadable answer, and a validation with account data. */
	@Test
	public void validateReadsTheLicenceServersReply() throws Exception {
		launch();
		AboutView about = about();
		View validate = about.findViewById(R.id.buttonValidateAboutView);
		validate.performClick(); // nothing on port 1974
		// No server listens on 1974 yet, so the post throws and validate returns 1.
		assertEquals("Error Sending Validation", ShadowToast.getTextOfLatestToast());

		AtomicReference<String> reply = new AtomicReference<>();
		// Started only after the first click, so that click meets a closed port; backlog 0 means
		// the system default.
		HttpServer licence = HttpServer.create(new InetSocketAddress(1974), 0);
		licence.createContext("/", exchange -> {
			byte[] body = reply.get().getBytes(StandardCharsets.UTF_8);
			// validations are posted; the certificate fetched after one is not there
			exchange.sendResponseHeaders(exchange.getRequestMethod().equals("POST") ? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		licence.start();
		try {
			// No ValidationReturn mark, so validate returns 4 and validFor stays as it was.
			reply.set("<html><body>Service Unavailable</body></html>");
			validate.performClick();
			assertEquals("Error Reading Information", ShadowToast.getTextOfLatestToast());
			assertEquals(DEFAULT_VALID_FOR, setting("validFor"));

			// Unix seconds 30 days and an hour ahead, so the label ends up at 30.
			String validFor = String.valueOf(System.currentTimeMillis() / 1000 + 30 * 86400 + 3600);
			reply.set("<html><head><title>CGI1.1</title></head><body>ValidationReturn|5|" + validFor
					+ "|Welcome|ACME|2222|Jane Doe|4321</body></html>");
			validate.performClick();
			assertTrue(ShadowToast.showedToast("Validation Complete"));
			assertEquals("Welcome", ShadowToast.getTextOfLatestToast());
			assertEquals(validFor, setting("validFor"));
			// setting takes an SQL expression here, joining four columns with '|' to check the
			// whole UPDATE built from fields 3 to 6 in one query.
			assertEquals("ACME|2222|Jane Doe|4321", setting("account || '|' || userID || '|' || userName || '|' || pin"));
			assertEquals("Valid for 30 Days remaining", text(about, R.id.textValidForAboutView));
		} finally {
			// In finally, so port 1974 is freed even when an assertion fails.
			licence.stop(0);
		}
	}
}
