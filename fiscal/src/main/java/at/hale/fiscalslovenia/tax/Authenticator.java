package at.hale.fiscalslovenia.tax;

import android.content.Context;
import android.text.TextUtils;

import at.hale.fiscalslovenia.Metadata;
import at.hale.fiscalslovenia.R;

import com.netzarchitekten.tools.security.BaseAuthenticator;
import com.netzarchitekten.tools.security.TlsSocketFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SSLSocketFactory;

/**
 * Singleton that loads the bundled server certificates and the user's fiscal certificate. Keys
 * stay cached until invalidateCache() runs.
 */
public class Authenticator extends BaseAuthenticator {

	// <editor-fold desc="Certificates">

	/**
	 * filename of outdated test certificate
	 */
	private static final String TESTING_ENV_CERT_OLD = "test-sign.cer";
	/**
	 * filename of outdated production certificate
	 */
	private static final String PRODUCTION_ENV_CERT_OLD = "DavPotRac.cer";

	/**
	 * filename of current test certificate
	 */
	private static final String TESTING_ENV_CERT = "DavPotRacTEST.cer";
	/**
	 * filename of current production certificate
	 */
	private static final String PRODUCTION_ENV_CERT = "DavPotRac_2020.cer";

	/**
	 * filenames of all test certificates
	 */
	private static final String[] TESTING_ENV_CERT_LIST = {TESTING_ENV_CERT_OLD, TESTING_ENV_CERT};
	/**
	 * filenames of all production certificates
	 */
	private static final String[] PRODUCTION_ENV_CERT_LIST = {PRODUCTION_ENV_CERT_OLD, PRODUCTION_ENV_CERT};

	/**
	 * getServerPublicKeys() looks certificates up in the server key store by these file names, so
	 * both environment lists name entries from here.
	 */
	private static final String[] CERT_FILES = {
			"sitest-ca.cer",
			"TaxCATest.cer",
			TESTING_ENV_CERT,
			TESTING_ENV_CERT_OLD,
			"test-tls.cer",
			"blagajne.fu.gov.si-20151110-20181111.cer",
			"blagajne.fu.gov.si-20181010-20210110.cer",
			PRODUCTION_ENV_CERT,
			PRODUCTION_ENV_CERT_OLD,
			"sigov-ca-20010110-20210110.crt",
			"sigov-ca-20160524-20351222.crt"
	};

	// </editor-fold>

	protected static Authenticator sInstance;

	/**
	 * Simple certificate validity check.
	 *
	 * @param certificate the certificate to validate
	 * @return true if the certificate is currently valid
	 */
	private static boolean isValid(Certificate certificate) {
		// A certificate that is expired or not yet valid counts as invalid. This lets an old and a
		// new certificate overlap, each used only inside its own validity window.
		try {
			((X509Certificate) certificate).checkValidity();
			return true;
		} catch (CertificateExpiredException e) {
			e.printStackTrace();
			return false;
		} catch (CertificateNotYetValidException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * the fiscal certificate's private key
	 */
	protected PrivateKey mPrivateKey = null;
	/**
	 * the fiscal certificate's public key
	 */
	protected X509Certificate mPublicCert = null;
	/**
	 * the testing/production servers' certificates' public keys
	 */
	protected List<PublicKey> mServerPublicKeys = new ArrayList<>();
	/**
	 * the environment we're currently talking to as set in {@link #mServerPublicKeys}
	 */
	protected String mCurrentEnv = "production";

	/**
	 * Protected so subclasses can override the getters. Callers go through getInstance().
	 */
	protected Authenticator(Context context) {
		super(context);
	}

	/**
	 * needs to be called whenever something changes that requires loading things again
	 */
	public static void invalidateCache() {
		// Nulling these makes the next access reload the key stores and the user key.
		// mServerPublicKeys is left as is.
		if (sInstance != null) {
			sInstance.mSocketFactory = null;
			sInstance.mServerCertKeyStore = null;
			sInstance.mUserCertKeyStore = null;
			sInstance.mPrivateKey = null;
			sInstance.mPublicCert = null;
		}
	}

	public static Authenticator getInstance(Context context) {
		if (sInstance == null) {
			// The application context is kept because the static instance lives as long as the
			// process and must not hold on to an Activity.
			sInstance = new Authenticator(context.getApplicationContext());
		}
		return sInstance;
	}

	/**
	 * get the file names for all certificates needed to validate signatures against the fiscal service
	 *
	 * @return the list of filenames
	 */
	protected String[] getCertFiles() {
		return CERT_FILES;
	}

	/**
	 * Get a TLS socket factory configured accordingly for our certificates.
	 *
	 * @return the socket factory
	 * @throws CertificateException if the socket factory could not be built
	 */
	@Override
	public SSLSocketFactory getFactory() throws CertificateException {
		try {
			// Each checked failure becomes a CertificateException carrying a user-facing message.
			return build();

		} catch (NoSuchAlgorithmException | KeyManagementException | KeyStoreException e) {
			throw new CertificateException(mContext.getString(R.string.A_needed_encryption_algorithm_is_not_available_), e);
		} catch (IOException e) {
			throw new CertificateException(mContext.getString(R.string.Your_certificate_could_not_be_loaded_), e);
		} catch (UnrecoverableKeyException e) {
			// This is thrown by getUserCertificatePassword() when no password is stored.
			throw new CertificateException(mContext.getString(R.string.Certificate_password_missing_), e);
		}
	}

	/**
	 * retrieve the private key we will initialize signatures with
	 */
	public PrivateKey getPrivateKey() throws CertificateException {
		// The user key is loaded lazily. A failed load throws and leaves the cache to be retried
		// on the next call.
		if (mPrivateKey == null) {
			loadUserCert();
		}
		return mPrivateKey;
	}

	/**
	 * retrieve the public key that will be used as part of the ZOI
	 */
	public X509Certificate getPublicCert() throws CertificateException {
		if (mPublicCert == null) {
			loadUserCert();
		}
		return mPublicCert;
	}

	/**
	 * This retrieves the server/environments certificates and provides us with the public keys of the currently valid ones.
	 *
	 * @param environment the environment string, "testing" or "production"
	 * @return the list of public keys for the environment
	 * @throws CertificateException if something went wrong loading the certificates
	 */
	public List<PublicKey> getServerPublicKeys(String environment) throws CertificateException {
		// The list is rebuilt only when it is empty or the environment differs. If no certificate
		// is valid, it stays empty and every call reloads it.
		if (mServerPublicKeys.isEmpty() || !mCurrentEnv.equals(environment)) {
			mServerPublicKeys.clear();
			mCurrentEnv = environment;
			String[] certs;
			if ("testing".equals(environment)) {
				certs = TESTING_ENV_CERT_LIST;
			} else { // if enviroment not set - use production certificates as default
				certs = PRODUCTION_ENV_CERT_LIST;
			}
			try {
				KeyStore keyStore = getServerCertKeyStore().getUnderlyingKeyStore();
				for (String cert : certs) {
					if (keyStore.getCertificate(cert) == null) throw new KeyStoreException(cert + " is missing");
					// The old and current certificates are both accepted while each is within its
					// validity period.
					if (isValid(keyStore.getCertificate(cert))) {
						mServerPublicKeys.add(keyStore.getCertificate(cert).getPublicKey());
					}
				}
			} catch (KeyStoreException | NoSuchAlgorithmException | IOException e) {
				throw new CertificateException(mContext.getString(R.string.A_certificate_contained_in_the_app_could_not_be_loaded_), e);
			}
		}
		// This is the cached list itself, which gets cleared on the next environment change.
		return mServerPublicKeys;
	}

	/**
	 * get the secure protocols that are usable with the service
	 *
	 * @return the protocols
	 */
	protected String[] getSupportedProtocols() {
		return TlsSocketFactory.TLS_10_11_12;
	}

	/**
	 * get the stream to load the user certificate from
	 *
	 * @return the stream to read
	 * @throws FileNotFoundException if no local certificate file
	 */
	protected InputStream getUserCertificate() throws FileNotFoundException {
		return Metadata.getInstance(mContext).getCertificate();
	}

	/**
	 * retrieve the password for the user certificate
	 *
	 * @return the password
	 * @throws UnrecoverableKeyException if no certificate password is set
	 */
	protected String getUserCertificatePassword() throws UnrecoverableKeyException {
		String password = Metadata.getInstance(mContext).getCertificatePassword();
		// Both null and "" are rejected.
		if (TextUtils.isEmpty(password)) {
			throw new UnrecoverableKeyException();
		}
		return password;
	}

	/**
	 * This loads the user certificate to obtain all necessary information about it.
	 *
	 * @throws CertificateException if something went wrong loading the certificate
	 */
	protected void loadUserCert() throws CertificateException {
		try {
			KeyStore keyStore = getUserCertKeyStore().getUnderlyingKeyStore();
			// Only the first alias holding a private key is used. Once mPrivateKey is set, later
			// aliases are skipped.
			for (String alias : Collections.list(keyStore.aliases())) {
				if (mPrivateKey == null && keyStore.isKeyEntry(alias) && keyStore.getKey(alias, null) instanceof PrivateKey) {
					mPrivateKey = (PrivateKey) keyStore.getKey(alias, null);
					KeyStore.Entry entry = keyStore.getEntry(alias, null);
					if (entry instanceof KeyStore.PrivateKeyEntry) {
						Certificate certificate = ((KeyStore.PrivateKeyEntry) entry).getCertificate();
						if (certificate instanceof X509Certificate) {
							mPublicCert = (X509Certificate) certificate;
						}
					}
				}
			}
		} catch (IOException | UnrecoverableEntryException e) {
			throw new CertificateException(mContext.getString(R.string.Your_certificate_could_not_be_loaded_), e);
		} catch (KeyStoreException | NoSuchAlgorithmException e) {
			throw new CertificateException(mContext.getString(R.string.A_needed_encryption_algorithm_is_not_available_), e);
		}
		// Both the key and its X509 certificate are needed: the key to sign, the certificate for
		// the ZOI.
		if (mPrivateKey == null || mPublicCert == null) {
			throw new CertificateException(mContext.getString(R.string.Your_certificate_could_not_be_loaded_));
		}
	}
}
