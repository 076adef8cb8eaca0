/*
 * Wraps a compact JWS token string that is used in both directions. The Context constructor
 * serialises an object to JSON, signs it with RS256 using the Authenticator's private key, and
 * puts the certificate's subject, issuer and serial into the header. getBody verifies a received
 * token against each server public key for the current server environment in turn and maps the
 * first verified payload to the requested type.
 */
package at.hale.fiscalslovenia.models;

import android.content.Context;

import at.hale.appcommon.Json;
import at.hale.fiscalslovenia.Metadata;
import at.hale.fiscalslovenia.R;
import at.hale.fiscalslovenia.tax.Authenticator;
import at.hale.toolkit.Log;

import com.google.gson.annotations.SerializedName;

import io.jsonwebtoken.Jws;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unused")
public class Jwt {
	@SerializedName("token")
	private final String mToken;

	public Jwt(Context context, Object obj) throws CertificateException {
		PrivateKey key = Authenticator.getInstance(context).getPrivateKey();
		X509Certificate publicCert = Authenticator.getInstance(context).getPublicCert();
		String payload = Json.to(obj);
		Map<String, Object> header = new HashMap<>();
		header.put("subject_name", publicCert.getSubjectX500Principal().getName());
		header.put("issuer_name", publicCert.getIssuerX500Principal().getName());
		// BigInteger.longValue keeps only the low 64 bits, so a longer serial is truncated here.
		header.put("serial", publicCert.getSerialNumber().longValue());
		Log.d(Json.to(header));
		Log.d(payload);
		try {
			// Any failure while building or signing the token is rethrown as a
			// CertificateException that carries a localised message and the cause.
			mToken = Jwts.builder().setPayload(payload).signWith(SignatureAlgorithm.RS256, key).setHeader(header).compact();
		} catch (Exception e) {
			throw new CertificateException(context.getString(R.string.The_request_could_not_be_signed_), e);
		}
	}

	@SuppressWarnings("SameParameterValue")
	public Jwt(String token) {
		mToken = token;
	}

	public <T> T getBody(Context context, Class<T> responseType) throws CertificateException {
		Jws<String> result = null;
		Exception lastE = null;
		// Keys are tried in order, and the first one that verifies ends the loop. Each failure
		// overwrites lastE, so only the last key's error is reported.
		for (PublicKey key : Authenticator.getInstance(context).getServerPublicKeys(Metadata.getInstance(context).getServerEnv())) {
			try {
				result = Jwts.parser().setSigningKey(key).parsePlaintextJws(mToken);
				break;
			} catch (Exception e) {
				lastE = e;
			}
		}

		if (result != null) {
			Log.d(result.getBody());
			return Json.from(result.getBody(), responseType);
		} else if (lastE != null) {
			throw new CertificateException(context.getString(R.string.The_server_answer_could_not_be_verified_and_understood_), lastE);
		}
		// This is reached only when the key list was empty, since then there is neither a result
		// nor an error.
		return null;
	}

}
