/*
 * Opens and runs the app's HTTP exchanges: open builds either a plain connection or, for https,
 * one from CustomSSLTrustManager that trusts the certificate saved at CERT_FILE, and gives it
 * default timeouts. post sends a UTF-8 text body, fails on any answer but 200 and reads the reply
 * through readAll, which Utilities also uses for its downloads. Each path disconnects its
 * connection in a finally.
 */
package com.dorvalio.phoenixtalk.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpInterface {
	/** Where downloadCertificateFromDac saves the server certificate that https connections trust. */
	static final String CERT_FILE = "/data/data/com.dorvalio.phoenixtalk.app/files/server.crt";

	/** True when a GET on the URL answers 200. */
	public boolean checkForFileExistsHttp(String url) {
		try {
			HttpURLConnection con = open(url);
			try {
				// Shorter than the 10 s and 30 s that open sets, so an existence check gives up
				// sooner; a timeout or any other failure reads as false.
				con.setConnectTimeout(3000);
				con.setReadTimeout(5000);
				return con.getResponseCode() == 200;
			} finally {
				con.disconnect();
			}
		} catch (Exception e) {
			return false;
		}
	}

	/** Posts the text and returns the reply body; throws when the server can't be reached or doesn't answer 200. */
	public String SendHttpPost(String url, String body) throws Exception {
		return post(open(url), body);
	}

	/** As SendHttpPost, over TLS trusting the saved server certificate. */
	public String SendHttpsPost(String url, String body) throws Exception {
		if (!url.toLowerCase().startsWith("https:")) throw new IOException("Not an https URL: " + url);
		return post(open(url), body);
	}

	/** Opens a connection; an https one trusts CERT_FILE through CustomSSLTrustManager. */
	static HttpURLConnection open(String url) throws IOException {
		URL u = new URL(url);
		HttpURLConnection con;
		if (u.getProtocol().equalsIgnoreCase("https")) {
			// getPort is -1 when the URL names no port, so the scheme's default, 443 for https, is
			// passed instead.
			int port = u.getPort() == -1 ? u.getDefaultPort() : u.getPort();
			con = CustomSSLTrustManager.initSsl(url, CERT_FILE, new String[] { u.getHost() }, port);
		} else {
			con = (HttpURLConnection) u.openConnection();
		}
		con.setConnectTimeout(10000);
		con.setReadTimeout(30000);
		return con;
	}

	static byte[] readAll(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	private static String post(HttpURLConnection con, String body) throws IOException {
		try {
			byte[] data = body.getBytes("UTF-8");
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("Content-Type", "text/plain; charset=UTF-8");
			// Content-Length comes from the encoded bytes, so text with non-ASCII characters is
			// measured in UTF-8 bytes, not chars.
			con.setFixedLengthStreamingMode(data.length);
			OutputStream out = con.getOutputStream();
			out.write(data);
			out.close();
			int code = con.getResponseCode();
			if (code != 200) throw new IOException("HTTP " + code + " from " + con.getURL());
			return new String(readAll(con.getInputStream()), "UTF-8");
		} finally {
			con.disconnect();
		}
	}
}
