/*
 * Builds a TLS context whose trust decisions come from a private key store, seeded with one
 * certificate from a file and then with each listed host's server certificate, which it fetches by
 * a live handshake. initSsl must run first, because it stores the file path, hosts and port in
 * static fields that the constructor reads. The constructor fills the store in initTrustStore and
 * then addTrustedHosts, and only after that builds the delegate trust manager, so the delegate
 * sees every added entry. initSsl also installs the context's socket factory as the process-wide
 * default for HttpsURLConnection.
 */
package com.dorvalio.phoenixtalk.app;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/*
 A custom SSL trust manager backed by a custom trust store.

 It will automatically retrieve the SSL server certificates of the given hosts and add them to the custom trust store.
*/
public class CustomSSLTrustManager implements X509TrustManager {
	/**
	 * Built last from certificateTrustStore; all three X509TrustManager methods of the outer class
	 * forward to it.
	 */
	private X509TrustManager defaultTrustManager;
	private KeyStore certificateTrustStore;
	
	/**
	 * These static settings are overwritten by each initSsl call and read by every later
	 * constructor call.
	 */
	private static int httpsPort = 0; // HTTPS port for all your servers
	private static String certificateFile; 
	private static String[] hostsToTrust = null;
	private static HttpsURLConnection con = null;
	
	public static HttpsURLConnection initSsl(String surl,String cert, String[] hosts, int port){
		httpsPort = port;
		certificateFile = cert;
		hostsToTrust = hosts;
        try {
            SSLContext ctx = SSLContext.getInstance("TLS");
            // Constructing the trust manager here opens a TLS connection to each host in hosts, so
            // this call blocks on the network and fails if any host cannot be reached or verified.
            ctx.init(null, new TrustManager[] { new CustomSSLTrustManager() }, new SecureRandom());
 	
            URL myurl = new URL(surl);
			con = (HttpsURLConnection) myurl.openConnection();
            // This sets the default for the whole process, not just for con, and a second initSsl
            // call replaces it.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            con.setSSLSocketFactory(ctx.getSocketFactory());
        } catch(Exception e) {
            // Any failure, including one wrapped by the constructor, reaches the caller as an
            // unchecked exception.
            throw new RuntimeException(e);
        }
		return con;
	}
	
	public CustomSSLTrustManager() {
		try {
			initTrustStore();
			// Must follow initTrustStore because it reads and writes certificateTrustStore, and
			// must precede initDefaultTrustManager so the added host entries are included in the
			// delegate.
			addTrustedHosts();
			initDefaultTrustManager();
		} catch(Exception e){
			throw new RuntimeException(e);
		}
	}
	
	@Override
	public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkClientTrusted(chain, authType);
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		defaultTrustManager.checkServerTrusted(chain, authType);
	}

	@Override
	public X509Certificate[] getAcceptedIssuers() {
		return defaultTrustManager.getAcceptedIssuers();
	}

	private void initTrustStore() throws Exception {
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		File javaTrustStoreFile = new File(certificateFile);
		InputStream inputStream = new FileInputStream(javaTrustStoreFile);
		Certificate ca = null;
		
		try {
			ca = cf.generateCertificate(inputStream);
		} catch(Exception e) {}
		
		certificateTrustStore = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory store, so it holds only the entries this
		// class adds.
		certificateTrustStore.load(null, null);
		
		certificateTrustStore.setCertificateEntry("DAC", ca);
		inputStream.close();
	}
	
	private void addTrustedHosts() throws Exception {
		 //  --- Use a verifying trust manager to retrieve all necessary SSL certificates from each server
		SSLContext tmpTrustCtx = SSLContext.getInstance("TLS");
		// The store-backed manager is tried first; the second one comes from init(null), which
		// uses the platform's default trust material.
		ExtractX509CertTrustManager chainExtractor = new ExtractX509CertTrustManager(
				firstX509TrustManager(certificateTrustStore), firstX509TrustManager(null));
		tmpTrustCtx.init(null, new TrustManager[] { chainExtractor }, null);
		SSLSocketFactory chainExtractorSocketFactory = tmpTrustCtx.getSocketFactory(); 
	
		// For each host, load all trusted certs using a socket created with the above TrustManager,
		// which accepts chains issued by the configured certificate or by the platform's trusted authorities
		for(String trustedHost : hostsToTrust){
			SSLSocket socket = (SSLSocket) chainExtractorSocketFactory.createSocket(trustedHost, httpsPort);
			socket.startHandshake();
			X509Certificate[] currentChain = chainExtractor.getCurrentChain();
			for(X509Certificate currentCert : currentChain){
				// Skip certificates already in there
				if(!certificateTrustStore.isCertificateEntry(trustedHost)){
					// Add the certificate to the trusted store using an alias of the server name
					certificateTrustStore.setCertificateEntry(trustedHost, currentCert);
				}
			}
			
		}
		
	}

	/**
	 * Returns the first X509TrustManager that the default-algorithm factory gives for store, or
	 * null if there is none.
	 */
	private static X509TrustManager firstX509TrustManager(KeyStore store) throws Exception {
		TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		factory.init(store);
		for(TrustManager tm : factory.getTrustManagers()){
			if(tm instanceof X509TrustManager) return (X509TrustManager) tm;
		}
		return null;
	}

	private void initDefaultTrustManager() throws Exception {
		TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagerFactory.init(certificateTrustStore);
		TrustManager tms[] = trustManagerFactory.getTrustManagers(); 
		
		for(TrustManager tm : tms){
			if(tm instanceof X509TrustManager){
				defaultTrustManager = (X509TrustManager) tm;
				return;
			}
		}
	}
	
	@SuppressWarnings("unused")
	private static class ExtractX509CertTrustManager implements X509TrustManager {
		private X509Certificate[] currentChain;
		private final X509TrustManager storeTrustManager;
		private final X509TrustManager platformTrustManager;
		
		ExtractX509CertTrustManager(X509TrustManager storeTrustManager, X509TrustManager platformTrustManager) {
			this.storeTrustManager = storeTrustManager;
			this.platformTrustManager = platformTrustManager;
		}
		
		@Override
		public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
		}

		@Override
		public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
			// A failure from the store manager is swallowed and the platform manager decides.
			// currentChain is recorded only when one of them accepts the chain; otherwise the
			// exception stops the handshake.
			boolean verified = false;
			if(storeTrustManager != null){
				try {
					storeTrustManager.checkServerTrusted(chain, authType);
					verified = true;
				} catch(Exception e) {}
			}
			if(!verified){
				if(platformTrustManager == null) throw new CertificateException("No trust manager available");
				platformTrustManager.checkServerTrusted(chain, authType);
			}
			currentChain = chain;
		}

		@Override
		public X509Certificate[] getAcceptedIssuers() {
			return null;
		}
		
		/**
		 * Returns the chain of the most recent accepted handshake; addTrustedHosts reads it right
		 * after each startHandshake, so it belongs to the host just contacted.
		 */
		public X509Certificate[] getCurrentChain(){
			return currentChain;
		}
	}



}
