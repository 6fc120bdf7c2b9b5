/*
 * Holds one shared instance whose volatile fields pass state between screens, and speaks to two
 * servers. getDacInfoFromServer loads a defaults file into dsv; the validate helpers post
 * pipe-separated requests to the licence server and turn its reply into dsv values and an SQL
 * UPDATE left in tempSQL_VALIDATION_PENDING_DATA_SYNCED for the caller to run.
 * downloadCertificateFromDac saves the certificate that HttpInterface trusts for https, and
 * uploadVoiceFileToServer streams a recording while GetUploadPercentComplete reports its progress.
 */
package com.dorvalio.phoenixtalk.app;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.UUID;

/**
 * State shared by the screens (use getInstance()) and the calls to the dealer's and the
 * vendor's servers.
 */
public class Utilities {
	static final String VALIDATION_URL = "http://vendor.example:1974/cgi-bin/VSFM-ConR.exe?q=Test";
	private static final String VALIDATION_MARK = "ValidationReturn|";
	private static final Utilities instance = new Utilities();

	public volatile String activityClose = "";
	public volatile String startUpMessage = "";
	public volatile boolean isUploading;
	public volatile boolean uploadComplete;
	public volatile boolean progressBarHide;
	public volatile boolean validForUpdate;
	public volatile String uploadAudioFileName = "";
	public volatile String tempSQL_VALIDATION_PENDING_DATA_SYNCED = "";
	public volatile DefaultSettingsValues dsv = new DefaultSettingsValues();
	private volatile int uploadPercent;

	public static Utilities getInstance() {
		return instance;
	}

	/**
	 * Each call gives a new random UUID, so the caller has to store the result to keep one ID for
	 * the device.
	 */
	public String createUniqueDeviceId(Context context) {
		return UUID.randomUUID().toString();
	}

	/** Whole days from now until validFor (Unix seconds); 0 once it has passed. */
	public int getValidationDaysLeft(long validFor) {
		long secondsLeft = validFor - System.currentTimeMillis() / 1000;
		// Example: a validFor 30 days and an hour ahead leaves 2595600 seconds, which integer
		// division by 86400 turns into 30; a validFor of 0, as getValidForLong gives for bad
		// input, yields 0.
		return secondsLeft <= 0 ? 0 : (int) Math.min(secondsLeft / 86400, Integer.MAX_VALUE);
	}

	/** Reads the name=value lines of the defaults file into a fresh dsv; false when it can't be read. */
	public boolean getDacInfoFromServer(String url) {
		DefaultSettingsValues values = new DefaultSettingsValues();
		HttpURLConnection con = null;
		try {
			con = HttpInterface.open(url);
			if (con.getResponseCode() != 200) return false;
			String text = new String(HttpInterface.readAll(con.getInputStream()), "UTF-8");
			// Splitting on \n leaves the \r of a CRLF line, which trim removes. Only the first '='
			// splits, so a value may hold more; a line with no '=' or one starting with '=' is
			// skipped.
			for (String line : text.split("\n")) {
				int eq = line.indexOf('=');
				if (eq > 0) values.set(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		} catch (Exception e) {
			return false;
		} finally {
			if (con != null) con.disconnect();
		}
		dsv = values;
		return true;
	}

	public int validateDeviceWithDac(String account, String userID, String userName, String pin, String deviceId) {
		return validate("droid|validateDevice|" + account + "|" + userID + "|" + userName + "|" + pin + "|" + deviceId + "|Android", 1);
	}

	public int validateDeviceMessageCheckWithDac(String account, String userID, String userName, String pin, String deviceId) {
		return validate("droid|validateMessageCheck|" + account + "|" + userID + "|" + userName + "|" + pin + "|" + deviceId + "|Android", 1);
	}

	/** 0 when it can't send, as Wizard reads 1 as "data synchronized". */
	public int validateDeviceWithDacMobileId(String mobileId, String deviceId) {
		return validate("droid|validateMobileId|" + mobileId + "|" + deviceId + "|Android", 0);
	}

	/*
	 * The licence server answers
	 *   <html><head><title>CGI1.1</title></head><body>ValidationReturn|code|validFor|message|account|userID|userName|pin</body></html>
	 * and its code is returned as sent: 3 pending or refused, 5 validated (validFor in Unix
	 * seconds and message go to dsv), 6 pending with account data, and for the mobile-ID call
	 * 1, 2, 6, 20, 21, 22 as Wizard reads them. Non-empty account fields become an UPDATE of the
	 * settings row in tempSQL_VALIDATION_PENDING_DATA_SYNCED. This side returns cannotSend when
	 * no answer came and 4 when the answer is unreadable.
	 */
	private int validate(String request, int cannotSend) {
		// Cleared first, so a failed or unreadable answer never leaves the previous call's UPDATE
		// for the caller to run.
		tempSQL_VALIDATION_PENDING_DATA_SYNCED = "";
		String reply;
		try {
			reply = new HttpInterface().SendHttpPost(VALIDATION_URL, request);
		} catch (Exception e) {
			System.out.println("validate " + e);
			return cannotSend;
		}
		int start = reply.indexOf(VALIDATION_MARK);
		if (start < 0) return 4;
		String body = reply.substring(start + VALIDATION_MARK.length());
		int end = body.indexOf("</body>");
		if (end >= 0) body = body.substring(0, end);
		// The -1 limit keeps trailing empty fields, and field() gives "" for any position past the
		// end, so a short answer just produces fewer columns.
		String[] fields = body.split("\\|", -1);
		int code;
		try {
			// split always returns at least one element, so fields[0] exists; an empty or
			// non-numeric code gives 4.
			code = Integer.parseInt(fields[0].trim());
		} catch (NumberFormatException e) {
			return 4;
		}
		if (code == 5) {
			dsv.set("validFor", field(fields, 1));
			dsv.set("message", field(fields, 2));
			startUpMessage = field(fields, 2);
		}
		String set = "";
		set = addColumn(set, "account", field(fields, 3));
		set = addColumn(set, "userID", field(fields, 4));
		set = addColumn(set, "userName", field(fields, 5));
		set = addColumn(set, "pin", field(fields, 6));
		// Example: account fields ACME, 2222, empty and 4321 give UPDATE settings SET
		// account='ACME', userID='2222', pin='4321'; with no WHERE it applies to every settings
		// row.
		if (!set.equals("")) tempSQL_VALIDATION_PENDING_DATA_SYNCED = "UPDATE settings SET " + set;
		return code;
	}

	private static String field(String[] fields, int index) {
		return index < fields.length ? fields[index].trim() : "";
	}

	private static String addColumn(String set, String column, String value) {
		if (value.equals("")) return set;
		// Single quotes are doubled for SQL, so O'Neil becomes 'O''Neil'.
		return (set.equals("") ? "" : set + ", ") + column + "='" + value.replace("'", "''") + "'";
	}

	/** 0 saved, 1 no connection, 2 other HTTP answer, 5 no certificate on the server (404). */
	public int downloadCertificateFromDac(String url) {
		HttpURLConnection con = null;
		try {
			con = HttpInterface.open(url);
			int code = con.getResponseCode();
			if (code == 404) return 5;
			if (code != 200) return 2;
			byte[] certificate = HttpInterface.readAll(con.getInputStream());
			File file = new File(HttpInterface.CERT_FILE);
			// The mkdirs result is unchecked; if the folder can't be made, FileOutputStream throws
			// and the catch returns 1.
			file.getParentFile().mkdirs();
			OutputStream out = new FileOutputStream(file);
			try {
				out.write(certificate);
			} finally {
				out.close();
			}
			return 0;
		} catch (Exception e) {
			System.out.println("downloadCertificateFromDac " + e);
			return 1;
		} finally {
			if (con != null) con.disconnect();
		}
	}

	/**
	 * Posts the file as multipart/form-data (field "uploadedfile"). isUploading is left true for
	 * the caller to clear; uploadComplete is true when the server answered 200.
	 */
	public boolean uploadVoiceFileToServer(String url, String path) {
		// Reset before any I/O, so pollers never see the previous upload's completion or
		// percentage.
		isUploading = true;
		uploadComplete = false;
		uploadPercent = 0;
		File file = new File(path);
		String boundary = "PhoenixTalk" + UUID.randomUUID().toString().replace("-", "");
		HttpURLConnection con = null;
		try {
			byte[] head = ("--" + boundary + "\r\nContent-Disposition: form-data; name=\"uploadedfile\"; filename=\""
					+ file.getName() + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8");
			byte[] tail = ("\r\n--" + boundary + "--\r\n").getBytes("UTF-8");
			long total = file.length();
			InputStream in = new FileInputStream(file);
			try {
				con = HttpInterface.open(url);
				con.setDoOutput(true);
				con.setRequestMethod("POST");
				con.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
				con.setFixedLengthStreamingMode((int) (head.length + total + tail.length));
				OutputStream out = con.getOutputStream();
				out.write(head);
				byte[] buffer = new byte[8192];
				long sent = 0;
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
					sent += n;
					// Example: 4096 of 8192 bytes gives 50. An empty file makes total 0, but then
					// the loop body never runs, so there is no division by zero.
					uploadPercent = (int) (sent * 100 / total);
				}
				out.write(tail);
				out.close();
				// Only a 200 answer sets uploadComplete; an exception skips this line and the
				// method returns false.
				uploadComplete = con.getResponseCode() == 200;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			System.out.println("uploadVoiceFileToServer " + e);
		} finally {
			if (con != null) con.disconnect();
		}
		return uploadComplete;
	}

	/** Share of the file written by the running upload, 0 to 100. */
	public int GetUploadPercentComplete() {
		return uploadPercent;
	}
}
