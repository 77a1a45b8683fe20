/*
 * Keeps one process-wide holder of the platform's default X509 trust manager and default hostname
 * verifier. On first request it lazily builds a TLS SSLSocketFactory from that trust manager and
 * returns the cached factory afterwards.
 */
package net.alnetro.linkus.sdk.http;

import java.security.GeneralSecurityException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 配置支持https的SocketFactory
 */
public class SSLSocketFactoryCustom {

	private static SSLSocketFactoryCustom instance = null;

	private X509TrustManager trustManager;
	private HostnameVerifier hostnameVerifier;
	private SSLSocketFactory socketFactory;

	protected SSLSocketFactoryCustom() {
		super();

		// The constructor loads both defaults once, so every getter returns the same objects for
		// the life of the singleton.
		trustManager = loadDefaultTrustManager();
		hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	}

	private static X509TrustManager loadDefaultTrustManager() {
		try {
			TrustManagerFactory factory = TrustManagerFactory
					.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the platform's default trusted certificates.
			factory.init((KeyStore) null);
			// Returns the first X509TrustManager the factory offers; a security error, or no such
			// manager, becomes IllegalStateException.
			for (TrustManager manager : factory.getTrustManagers()) {
				if (manager instanceof X509TrustManager) {
					return (X509TrustManager) manager;
				}
			}
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		throw new IllegalStateException("No X509TrustManager available");
	}

	public static SSLSocketFactoryCustom getInstance() {
		if (null == instance) {
			synchronized (SSLSocketFactoryCustom.class) {
				if (null == instance) {
					instance = new SSLSocketFactoryCustom();
				}
			}
		}
		return instance;
	}

	public SSLSocketFactory createSSLSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {

		if (socketFactory == null) {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers and a null random source make SSLContext use its defaults, so only
			// the default trust manager is supplied.
			sslContext.init(null, new TrustManager[] { trustManager }, null);
			socketFactory = sslContext.getSocketFactory();
		}
		return socketFactory;
	}

	public HostnameVerifier createHostnameVerifier() {
		return hostnameVerifier;
	}

	public X509TrustManager getDefaultX509TrustManager() {
		return trustManager;
	}

	/**
	 * Returns the same default verifier as createHostnameVerifier.
	 */
	public HostnameVerifier getDoNotHostnameVerifier() {
		return hostnameVerifier;
	}
}
