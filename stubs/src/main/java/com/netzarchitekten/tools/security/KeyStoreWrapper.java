/*
 * Stand-in for the key store wrapper of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had. It holds an unlocked in-memory key store: its
 * keys and entries are read without a password, as the app's Authenticator reads them.
 */
package com.netzarchitekten.tools.security;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

public class KeyStoreWrapper {

	private final KeyStore mKeyStore;

	/**
	 * An empty store.
	 */
	KeyStoreWrapper() throws KeyStoreException, NoSuchAlgorithmException {
		mKeyStore = new KeyStore(new MemorySpi(), null, "memory") {
		};
		try {
			mKeyStore.load(null, null);
		} catch (java.io.IOException | CertificateException e) {
			throw new KeyStoreException(e);
		}
	}

	/**
	 * A copy of every entry of a locked store, opened with its password.
	 */
	KeyStoreWrapper(KeyStore locked, char[] password) throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
		this();
		for (String alias : Collections.list(locked.aliases())) {
			if (locked.isKeyEntry(alias)) {
				mKeyStore.setKeyEntry(alias, locked.getKey(alias, password), null, locked.getCertificateChain(alias));
			} else {
				mKeyStore.setCertificateEntry(alias, locked.getCertificate(alias));
			}
		}
	}

	public KeyStore getUnderlyingKeyStore() {
		return mKeyStore;
	}

	private static final class MemorySpi extends KeyStoreSpi {
		private final Map<String, Key> mKeys = new LinkedHashMap<>();
		private final Map<String, Certificate[]> mChains = new LinkedHashMap<>();
		private final Map<String, Certificate> mCertificates = new LinkedHashMap<>();

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return mKeys.get(alias);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return mChains.get(alias);
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			Certificate[] chain = mChains.get(alias);
			return chain != null && chain.length > 0 ? chain[0] : mCertificates.get(alias);
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return engineContainsAlias(alias) ? new Date() : null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			engineDeleteEntry(alias);
			mKeys.put(alias, key);
			mChains.put(alias, chain);
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Encoded keys are not supported");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) {
			engineDeleteEntry(alias);
			mCertificates.put(alias, cert);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			mKeys.remove(alias);
			mChains.remove(alias);
			mCertificates.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			LinkedHashMap<String, Boolean> aliases = new LinkedHashMap<>();
			for (String alias : mKeys.keySet()) aliases.put(alias, true);
			for (String alias : mCertificates.keySet()) aliases.put(alias, true);
			return Collections.enumeration(aliases.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return mKeys.containsKey(alias) || mCertificates.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return mKeys.size() + mCertificates.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return mKeys.containsKey(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return mCertificates.containsKey(alias);
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			for (Map.Entry<String, Certificate> e : mCertificates.entrySet()) {
				if (e.getValue().equals(cert)) return e.getKey();
			}
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws java.io.IOException {
			throw new java.io.IOException("An in-memory key store is not stored");
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		/**
		 * Entries are open: no protection is needed to read them.
		 */
		@Override
		public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) {
			if (mKeys.get(alias) instanceof PrivateKey) {
				return new KeyStore.PrivateKeyEntry((PrivateKey) mKeys.get(alias), mChains.get(alias));
			}
			Certificate certificate = mCertificates.get(alias);
			return certificate == null ? null : new KeyStore.TrustedCertificateEntry(certificate);
		}
	}
}
