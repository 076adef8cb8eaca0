/*
 * Stand-in for the authenticator base of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had. It builds the TLS socket factory for a server
 * that wants a client certificate: the server certificates named by getCertFiles() are trusted,
 * the user's PKCS#12 certificate authenticates the client. The certificate files are read as
 * "assets/<name>" through the class loader, which finds the app's assets in its package (and the
 * class path's in a JVM).
 */
package com.netzarchitekten.tools.security;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

public abstract class BaseAuthenticator {

	protected final Context mContext;

	/**
	 * Built on demand; null means build again.
	 */
	protected SSLSocketFactory mSocketFactory;
	protected KeyStoreWrapper mServerCertKeyStore;
	protected KeyStoreWrapper mUserCertKeyStore;

	protected BaseAuthenticator(Context context) {
		mContext = context;
	}

	/**
	 * @return the file names of the server certificates to trust
	 */
	protected abstract String[] getCertFiles();

	/**
	 * @return the TLS protocols to enable
	 */
	protected abstract String[] getSupportedProtocols();

	protected abstract InputStream getUserCertificate() throws IOException;

	protected abstract String getUserCertificatePassword() throws UnrecoverableKeyException;

	public abstract SSLSocketFactory getFactory() throws CertificateException;

	protected SSLSocketFactory build() throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, IOException, UnrecoverableKeyException {
		if (mSocketFactory == null) {
			TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			trust.init(getServerCertKeyStore().getUnderlyingKeyStore());

			KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keys.init(getUserCertKeyStore().getUnderlyingKeyStore(), new char[0]);

			SSLContext context = SSLContext.getInstance("TLS");
			context.init(keys.getKeyManagers(), trust.getTrustManagers(), null);

			mSocketFactory = new TlsSocketFactory(context.getSocketFactory(), getSupportedProtocols());
		}
		return mSocketFactory;
	}

	/**
	 * @return the server certificates, each under its file name; missing files are left out
	 */
	public KeyStoreWrapper getServerCertKeyStore() throws KeyStoreException, NoSuchAlgorithmException, IOException {
		if (mServerCertKeyStore == null) {
			KeyStoreWrapper store = new KeyStoreWrapper();
			ClassLoader loader = getClass().getClassLoader();
			try {
				CertificateFactory factory = CertificateFactory.getInstance("X.509");
				for (String name : getCertFiles()) {
					InputStream in = loader == null ? null : loader.getResourceAsStream("assets/" + name);
					if (in != null) {
						try {
							store.getUnderlyingKeyStore().setCertificateEntry(name, factory.generateCertificate(in));
						} finally {
							in.close();
						}
					}
				}
			} catch (CertificateException e) {
				throw new IOException(e);
			}
			mServerCertKeyStore = store;
		}
		return mServerCertKeyStore;
	}

	/**
	 * @return the user's PKCS#12 certificate, opened with its password
	 */
	public KeyStoreWrapper getUserCertKeyStore() throws KeyStoreException, NoSuchAlgorithmException, IOException, UnrecoverableKeyException {
		if (mUserCertKeyStore == null) {
			char[] password = getUserCertificatePassword().toCharArray();
			KeyStore pkcs12 = KeyStore.getInstance("PKCS12");
			InputStream in = getUserCertificate();
			try {
				pkcs12.load(in, password);
			} catch (CertificateException e) {
				throw new IOException(e);
			} finally {
				in.close();
			}
			mUserCertKeyStore = new KeyStoreWrapper(pkcs12, password);
		}
		return mUserCertKeyStore;
	}
}
