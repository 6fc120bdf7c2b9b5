package com.dorvalio.phoenixtalk.app;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvalio.phoenixtalk.stub.DictationServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 4: recorded jobs go to the stand-in, and the Sent list looks up their status there. */
@RunWith(RobolectricTestRunner.class)
public class ServerJobsTest extends StandInTestBase {

	@Test
	public void sentJobArrivesAndTheSentListHasItsUploadUrl() throws Exception {
		serve(0, 7777);
		launch();
		validated(UPLOAD_URL);
		recordAndSend();
		await("the upload", 30, () -> "Sent".equals(states()));
		File job = new File(one("SELECT audioFileName FROM dictations"));
		assertArrayEquals(Files.readAllBytes(job.toPath()), Files.readAllBytes(folder.resolve(job.getName())));

		SentJobView sent = sentList();
		ListView list = (ListView) sent.findViewById(R.id.lv_custom_list);
		list.performItemClick(null, 1, 1); // row 0 is the " Today" header
		Intent play = shadowOf(sent).getNextStartedActivity();
		assertEquals(PlayJobView.class.getName(), play.getComponent().getClassName());
		// PlayJobView shows this entry as "Uploaded to: " + it
		assertEquals(UPLOAD_URL + "/" + job.getName(), play.getStringArrayExtra(SentJobView.EXTRA_MESSAGE)[8]);
	}

	@Test
	public void queuedJobsAllGoOneAfterTheOther() throws Exception {
		serve(0, 7777);
		launch();
		for (int i = 0; i < 3; i++) recordAndSend();
		assertEquals("Sending,Sending,Sending", states());
		validated(UPLOAD_URL);
		await("the first upload", 30, () -> states().contains("Sent"));
		// The queue poll comes only every 46 ticks (over 9 s); a finished upload hands on the next job.
		await("the other jobs to follow the first at once", 8, () -> "Sent,Sent,Sent".equals(states()));
		assertEquals(3, folder.toFile().list().length);
	}

	@Test
	public void jobStaysQueuedWhileTheStandInIsDown() throws Exception {
		launch();
		validated(UPLOAD_URL);
		recordAndSend();
		// sendHttpQueue found no server and put the next try off (1500 ticks)
		await("the upload attempt", 30, () -> main.uploadQueueCountMax == 1500);
		assertEquals("Sending", states());
	}

	@Test
	public void nothingIsSentFromADeviceNotValidated() throws Exception {
		serve(0, 7777);
		launch();
		recordAndSend();
		assertTrue(ShadowToast.showedToast("This device is not Validated"));
		await("the queue poll", 30, () -> !utl.uploadAudioFileName.isEmpty());
		assertEquals("Sending", states());
		assertEquals(0, folder.toFile().list().length);
	}

	@Test
	public void sentListStoresJobNumberAndStatusOverHttp() throws Exception {
		serve(0, 7777);
		launch();
		validated(UPLOAD_URL);
		assertStatusLookedUp();
	}

	@Test
	public void sentListStoresJobNumberAndStatusOverHttpsAfterDownloadCert() throws Exception {
		Path other = tmp.newFolder("other").toPath();
		DictationServer.start(other, new int[0], 7777).stop(); // leaves a certificate of another server
		serve(7777, 1974);
		String url = "https://localhost:7777/iphoneupload.php";
		launch();
		validated(url);
		Path cert = Paths.get(HttpInterface.CERT_FILE);
		Files.createDirectories(cert.getParent());
		Files.copy(other.resolve("stub-server.crt"), cert, StandardCopyOption.REPLACE_EXISTING);
		assertFalse("trusted a wrong certificate", new HttpInterface().checkForFileExistsHttp(url));

		main.downloadCert();
		assertTrue(ShadowToast.showedToast("SSL Certificate downloaded from Server"));
		assertStatusLookedUp();
	}

	private void assertStatusLookedUp() throws Exception {
		recordAndSend();
		await("the upload", 30, () -> "Sent".equals(states()));
		SentJobView sent = sentList();
		await("the status lookup", 30, () -> one("SELECT systemJobNumber FROM dictations") != null);
		assertEquals("1", one("SELECT systemJobNumber FROM dictations"));
		assertEquals("e", one("SELECT systemStatus FROM dictations"));
		shadowOf(sent).clickMenuItem(R.id.action_sentJobs); // the next listing
		ListView list = (ListView) sent.findViewById(R.id.lv_custom_list);
		TextView completed = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.completedLine);
		assertEquals("1 In Queue", completed.getText().toString());
	}

	private void recordAndSend() throws InterruptedException {
		main.findViewById(R.id.recButton).performClick();
		Thread.sleep(400);
		main.findViewById(R.id.recButton).performClick();
		idle();
		main.findViewById(R.id.imgBtnSend).performClick();
		idle();
	}

	private SentJobView sentList() {
		shadowOf(main).clickMenuItem(R.id.action_sentJobs);
		return open(SentJobView.class);
	}

	private String states() {
		return one("SELECT group_concat(jobDetails) FROM dictations");
	}
}
