package at.hale.fiscalslovenia.tax;

import android.content.Context;

import at.hale.appcommon.server.BaseConnectionFactory;
import at.hale.fiscalslovenia.Metadata;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class ConnectionFactory extends BaseConnectionFactory {

	public static final String PRODUCTION_ENV = "production";
	public static final String TESTING_ENV = "testing";

	private static final String ENDPOINT_PROD = "https://blagajne.fu.gov.si:9003/v1/cash_registers";
	private static final String ENDPOINT_TEST = "https://blagajne-test.fu.gov.si:9002/v1/cash_registers";

	private static Isfu sIsfuProd, sIsfuTest;

	/**
	 * get the api endpoint
	 *
	 * @param context the context to read the server environment from
	 * @return the endpoint adapter
	 */
	public static Isfu getConnection(Context context) {
		// Any other environment is a stand-in's address, e.g. https://127.0.0.1:9443/v1/cash_registers.
		if (Metadata.getInstance(context).getServerEnv().startsWith("https://"))
			return getEndpoint(Metadata.getInstance(context).getServerEnv(), Isfu.class, Authenticator.getInstance(context), null);
		// For testing, the verifier accepts only the exact host name blagajne-test.fu.gov.si and
		// returns false for every other name.
		if (TESTING_ENV.equals(Metadata.getInstance(context).getServerEnv())) {
			HostnameVerifier hostnameVerifier = new HostnameVerifier() {
				@Override
				public boolean verify(String hostname, SSLSession session) {
					if (hostname.equals("blagajne-test.fu.gov.si")) {
						return true;
					}
					return false;
				}
			};
			// Built on the first testing request and reused by every later one. The verifier
			// object created above is dropped once the adapter exists.
			if (sIsfuTest == null) {
				sIsfuTest = getEndpoint(
						ENDPOINT_TEST,
						Isfu.class,
						Authenticator.getInstance(context),
						hostnameVerifier);
			}
			return sIsfuTest;
		}
		if (sIsfuProd == null) {
			sIsfuProd = getEndpoint(
					ENDPOINT_PROD,
					Isfu.class,
					Authenticator.getInstance(context),
					null);
		}
		return sIsfuProd;
	}
}
