/*
 * Builds a TLS socket factory for mutual authentication from three PEM files: a CA certificate the
 * server must chain to, and a client certificate with its password-protected private key. Bouncy
 * Castle's PEMReader parses all three. The CA goes into an in-memory trust store, the client pair
 * into a key store, and both feed one SSLContext.
 */
package com.torderio.android.chat.mqtt;

import android.content.Context;

import java.io.InputStreamReader;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMReader;
import org.bouncycastle.openssl.PasswordFinder;

public final class SslSocketFactoryBuilder {
	/**
	 * With sourceMode 0 the three names are loaded as classpath resources. A value of 1 reads them
	 * from the app's assets.
	 */
	private int sourceMode = 0; // resource

	public final SSLSocketFactory createSslSocketFactory(
			final Context context, final String caCrtFile,
			final String crtFile, final String keyFile, final String password)
			throws Exception {
		// Security.addProvider makes no change when the provider is already installed, so repeated
		// calls register it only once.
		Security.addProvider(new BouncyCastleProvider());

		// load CA certificate
		InputStreamReader isr_ca;
		InputStreamReader isr_crt;
		InputStreamReader isr_key;
		if (sourceMode == 1) // assets
		{
			isr_ca = new InputStreamReader(context.getAssets().open(caCrtFile));
			isr_crt = new InputStreamReader(context.getAssets().open(crtFile));
			isr_key = new InputStreamReader(context.getAssets().open(keyFile));
		} else // resource
		{
			// getResourceAsStream resolves a name without a leading slash relative to this class's
			// package. It returns null for a missing file, which then fails here with an
			// exception.
			isr_ca = new InputStreamReader(getClass().getResourceAsStream(
					caCrtFile));
			isr_crt = new InputStreamReader(getClass().getResourceAsStream(
					crtFile));
			isr_key = new InputStreamReader(getClass().getResourceAsStream(
					keyFile));
		}
		PEMReader reader = new PEMReader(isr_ca);
		// Each cast assumes the file holds that kind of PEM object. Anything else throws
		// ClassCastException.
		X509Certificate caCert = (X509Certificate) reader.readObject();
		reader.close();

		// load client certificate
		reader = new PEMReader(isr_crt);
		X509Certificate cert = (X509Certificate) reader.readObject();
		reader.close();

		// load client private key
		reader = new PEMReader(isr_key, new PasswordFinder() {
			@Override
			public final char[] getPassword() {
				// The same password decrypts the key here and protects it in the key store below.
				// A null password throws.
				return password.toCharArray();
			}
		});
		KeyPair key = (KeyPair) reader.readObject();
		reader.close();

		// CA certificate is used to authenticate server
		KeyStore caKs = KeyStore.getInstance(KeyStore.getDefaultType());
		// Loading with null creates an empty in-memory store.
		caKs.load(null, null);
		caKs.setCertificateEntry("ca-certificate", caCert);
		TrustManagerFactory tmf = TrustManagerFactory
				.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(caKs);

		// client key and certificates are sent to server so it can authenticate
		// the client
		KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
		ks.load(null, null);
		ks.setCertificateEntry("certificate", cert);
		ks.setKeyEntry("private-key", key.getPrivate(), password.toCharArray(),
				new Certificate[] { cert });
		KeyManagerFactory kmf = KeyManagerFactory
				.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, password.toCharArray());

		// finally, create SSL socket factory
		SSLContext sslContext = SSLContext.getInstance("TLS");
		// Passing a null SecureRandom lets the platform choose its default source.
		sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);

		return sslContext.getSocketFactory();
	}
}
