/*
 * Signs a string with SHA256withRSA, using the private key stored under frData.CertificateAlias in
 * the PKCS12 bytes of frData, opened with frData.CertificatePassword. Exceptions from loading the
 * keystore and from signing are printed rather than thrown, and a failed signing step leaves the
 * result null.
 */
package android.taxi.fiscal;

import android.content.Context;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.net.ssl.KeyManagerFactory;

class SignMessage {
    /**
     * Callers must check for null, which is returned when the key cannot be obtained or signing
     * fails.
     */
    static byte[] signString(String stringToSign, Context context, FiscalRegister frData) {

        byte[] signature = null;

        ByteArrayInputStream inputStream = new ByteArrayInputStream(frData.CertificateBytes);

        //KeyStore object
        KeyStore ks = null;
        try {
            ks = KeyStore.getInstance("PKCS12");
        } catch (KeyStoreException e) {
            e.printStackTrace();
        }

        // get private key password
        char[] privateKeyPassword = frData.CertificatePassword.toCharArray();

        if (ks != null) {
            try {
                // A wrong password or corrupt bytes leave the keystore unloaded, so getKey below
                // throws and null is returned.
                ks.load(inputStream, privateKeyPassword);
            }
            /*Catch all the below exceptions*/
            catch (NoSuchAlgorithmException | CertificateException | IOException e) {
                e.printStackTrace();
            }
        }

        KeyManagerFactory kmf = null;
        try {
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        if (kmf != null) {
            try {
                kmf.init(ks, privateKeyPassword);
            } catch (UnrecoverableKeyException | KeyStoreException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        }

        //Get Key from keystore - using password
        //Use the alias from the keystore
        Key key = null;
        try {
            if (ks != null) {
                key = ks.getKey(frData.CertificateAlias, privateKeyPassword);
            }

            Signature sgn = Signature.getInstance("SHA256withRSA");
            sgn.initSign((PrivateKey) key);
            // getBytes uses the platform default charset, so the signed bytes depend on it.
            sgn.update(stringToSign.getBytes());
            signature = sgn.sign();

        } catch (Exception e) {
            e.printStackTrace();
        }

        return signature;
    }
}
