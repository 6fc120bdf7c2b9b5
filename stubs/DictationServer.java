/*
 * Stand-in for the dealer's transcription/dictation server and the vendor's licence server, so
 * PhoenixTalk can be tried and tested without them.
 *
 * - /iphoneupload.php: GET answers 200 (the app's "is the server there" check); a multipart
 *   POST stores the uploaded file in FOLDER under its own name and gives it the next job number.
 * - /cgi-bin/VSFM-ConR.exe: "droid|MobileJobStatusLookup|<job numbers>|<file names>|..." answers
 *   MobileStatusReturn|number,fileName,e,0,0,HH:mm,MM/dd/yyyy;... for the jobs it holds (status
 *   "e", in queue). Every other POST there is a validation request and is refused (code 3): the
 *   licence server is not rebuilt.
 * - /mobile/defaults/<userID>.txt: sends FOLDER/mobile/defaults/<userID>.txt, 404 when absent.
 * - /mobilereg/accounts/<account>/server.crt: this server's certificate (PEM) with --tls, else 404.
 * With --tls, the same handlers also run over HTTPS with a self-signed certificate for localhost
 * and 127.0.0.1, made by keytool in FOLDER/stub-keystore.p12 and exported to FOLDER/stub-server.crt.
 *
 * Run: java stubs/DictationServer.java FOLDER HTTP_PORT [HTTP_PORT...] [--tls TLS_PORT]
 */
package com.dorvalio.phoenixtalk.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class DictationServer {
	static final String CGI_HEAD = "<html><head><title>CGI1.1</title></head><body>";
	static final String CGI_TAIL = "</body></html>";
	static final String REFUSAL = CGI_HEAD + "ValidationReturn|3|0|Validation refused by the stand-in licence server||||" + CGI_TAIL;
	private static final char[] STORE_PASS = "changeit".toCharArray();
	private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

	private final Path folder;
	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Map<String, Integer> jobNumbers = new LinkedHashMap<>(); // file name -> job number
	private int lastJobNumber;
	private byte[] certificatePem; // null without TLS

	private DictationServer(Path folder) {
		this.folder = folder;
	}

	public static void main(String[] args) throws Exception {
		List<Integer> ports = new ArrayList<>();
		int tlsPort = 0;
		for (int i = 1; i < args.length; i++) {
			if (args[i].equals("--tls")) tlsPort = Integer.parseInt(args[++i]);
			else ports.add(Integer.parseInt(args[i]));
		}
		if (args.length < 2 || (ports.isEmpty() && tlsPort == 0)) {
			System.err.println("usage: java stubs/DictationServer.java FOLDER HTTP_PORT [HTTP_PORT...] [--tls TLS_PORT]");
			System.exit(2);
		}
		start(Paths.get(args[0]), ports.stream().mapToInt(Integer::intValue).toArray(), tlsPort);
		System.out.println("DictationServer serving " + args[0] + " on HTTP " + ports + (tlsPort > 0 ? ", HTTPS " + tlsPort : ""));
	}

	/** Serves FOLDER on every HTTP port and, when tlsPort is not 0, over HTTPS on tlsPort. */
	public static DictationServer start(Path folder, int[] httpPorts, int tlsPort) {
		DictationServer stub = new DictationServer(folder);
		try {
			Files.createDirectories(folder);
			stub.numberExistingFiles();
			for (int port : httpPorts) stub.serve(HttpServer.create(new InetSocketAddress(port), 0));
			if (tlsPort != 0) {
				HttpsServer https = HttpsServer.create(new InetSocketAddress(tlsPort), 0);
				https.setHttpsConfigurator(new HttpsConfigurator(stub.tlsContext()));
				stub.serve(https);
			}
		} catch (Exception e) {
			stub.stop();
			throw new IllegalStateException("DictationServer could not start: " + e, e);
		}
		return stub;
	}

	public void stop() {
		for (HttpServer server : servers) server.stop(0);
		pool.shutdownNow();
	}

	private void serve(HttpServer server) {
		server.createContext("/", this::handle);
		server.setExecutor(pool);
		server.start();
		servers.add(server);
	}

	/** Files already in FOLDER get job numbers in the order they were written. */
	private void numberExistingFiles() throws IOException {
		try (Stream<Path> files = Files.list(folder)) {
			files.filter(Files::isRegularFile).filter(p -> !p.getFileName().toString().startsWith("stub-"))
					.sorted(Comparator.comparingLong(p -> p.toFile().lastModified()))
					.forEach(p -> jobNumbers.put(p.getFileName().toString(), ++lastJobNumber));
		}
	}

	private SSLContext tlsContext() throws Exception {
		Path store = folder.resolve("stub-keystore.p12");
		if (!Files.exists(store)) {
			File keytool = new File(System.getProperty("java.home"), "bin/keytool");
			Process p = new ProcessBuilder(keytool.exists() ? keytool.getPath() : "keytool", "-genkeypair",
					"-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
					"-keystore", store.toString(), "-storepass", new String(STORE_PASS)).inheritIO().start();
			if (p.waitFor() != 0) throw new IOException("keytool failed");
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(store)) {
			keys.load(in, STORE_PASS);
		}
		String pem = "-----BEGIN CERTIFICATE-----\n"
				+ Base64.getMimeEncoder(64, new byte[] { '\n' }).encodeToString(keys.getCertificate("stub").getEncoded())
				+ "\n-----END CERTIFICATE-----\n";
		certificatePem = pem.getBytes(StandardCharsets.US_ASCII);
		Files.write(folder.resolve("stub-server.crt"), certificatePem);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, STORE_PASS);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(kmf.getKeyManagers(), null, null);
		return context;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		boolean get = ex.getRequestMethod().equals("GET");
		boolean post = ex.getRequestMethod().equals("POST");
		int code;
		try {
			if (path.equals("/iphoneupload.php") && get) {
				code = send(ex, 200, "text/plain", "ready");
			} else if (path.equals("/iphoneupload.php") && post) {
				code = upload(ex);
			} else if (path.equals("/cgi-bin/VSFM-ConR.exe") && post) {
				String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
				String answer = request.startsWith("droid|MobileJobStatusLookup|") ? statusLookup(request) : REFUSAL;
				code = send(ex, 200, "text/html", answer);
			} else if (path.matches("/mobile/defaults/[^/\\\\]+\\.txt") && get) {
				Path file = folder.resolve("mobile").resolve("defaults").resolve(path.substring("/mobile/defaults/".length()));
				code = Files.isRegularFile(file) ? send(ex, 200, "text/plain", Files.readAllBytes(file)) : send(ex, 404, "text/plain", "no defaults");
			} else if (path.matches("/mobilereg/accounts/[^/]+/server\\.crt") && get && certificatePem != null) {
				code = send(ex, 200, "application/x-pem-file", certificatePem);
			} else {
				code = send(ex, 404, "text/plain", "not found");
			}
		} catch (Exception e) {
			code = send(ex, 500, "text/plain", e.toString());
		} finally {
			ex.close();
		}
		System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
	}

	/** Stores the first file part of a multipart/form-data body; 400 without one. */
	private int upload(HttpExchange ex) throws IOException {
		String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
		int at = type.indexOf("boundary=");
		if (!type.startsWith("multipart/form-data") || at < 0) return send(ex, 400, "text/plain", "multipart/form-data expected");
		String delimiter = "\r\n--" + type.substring(at + 9).replace("\"", "").split(";")[0].trim();
		// ISO-8859-1 keeps one char per byte, so the file's bytes come back unchanged.
		String body = "\r\n" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		for (int pos = body.indexOf(delimiter); pos >= 0; ) {
			int next = body.indexOf(delimiter, pos + delimiter.length());
			if (next < 0) break;
			String part = body.substring(pos + delimiter.length(), next);
			int headEnd = part.indexOf("\r\n\r\n");
			Matcher m = FILENAME.matcher(headEnd < 0 ? "" : part.substring(0, headEnd));
			if (m.find()) {
				String name = new String(m.group(1).getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
				if (name.isEmpty() || name.contains("/") || name.contains("\\") || name.equals("..") || name.startsWith("stub-")) {
					return send(ex, 400, "text/plain", "bad file name");
				}
				synchronized (this) {
					Files.write(folder.resolve(name), part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1));
					jobNumbers.remove(name);
					jobNumbers.put(name, ++lastJobNumber);
				}
				return send(ex, 200, "text/plain", "stored " + name);
			}
			pos = next;
		}
		return send(ex, 400, "text/plain", "no file part");
	}

	/** "droid|MobileJobStatusLookup|numbers|names|..." -> one record per held job asked for. */
	private synchronized String statusLookup(String request) {
		String[] fields = request.split("\\|", -1);
		Set<String> names = new LinkedHashSet<>();
		for (String number : (fields.length > 2 ? fields[2] : "").split(",")) {
			for (Map.Entry<String, Integer> job : jobNumbers.entrySet()) {
				if (job.getValue().toString().equals(number.trim())) names.add(job.getKey());
			}
		}
		for (String name : (fields.length > 3 ? fields[3] : "").split(",")) names.add(name.trim());
		List<String> records = new ArrayList<>();
		for (String name : names) {
			File file = folder.resolve(name).toFile();
			if (name.isEmpty() || !jobNumbers.containsKey(name) || !file.isFile()) continue;
			Date uploaded = new Date(file.lastModified());
			records.add(jobNumbers.get(name) + "," + name + ",e,0,0," + new SimpleDateFormat("HH:mm").format(uploaded)
					+ "," + new SimpleDateFormat("MM/dd/yyyy").format(uploaded));
		}
		return CGI_HEAD + "MobileStatusReturn|" + String.join(";", records) + CGI_TAIL;
	}

	private static int send(HttpExchange ex, int code, String type, String body) throws IOException {
		return send(ex, code, type + "; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static int send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		if (body.length > 0) ex.getResponseBody().write(body);
		return code;
	}
}
