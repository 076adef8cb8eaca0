/*
 * Retrofit HTTP client that puts fixed connect and read timeouts on every connection and, for
 * HTTPS with an authenticator set, installs the authenticator's socket factory and an optional
 * hostname verifier. Certificate problems are not thrown; they are posted on the default EventBus
 * as an AuthenticationErrorEvent without a toast, and the connection is still returned.
 */
package at.hale.appcommon.server;

import at.hale.appcommon.event.AuthenticationErrorEvent;

import com.netzarchitekten.tools.security.BaseAuthenticator;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.security.cert.CertificateException;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

import retrofit.client.Request;

public class UrlConnectionClient extends retrofit.client.UrlConnectionClient {
  /**
   * Milliseconds: 10 s to establish the connection, 60 s to wait for data on each read.
   */
  private static final int CONNECT_TIMEOUT = 10000;
  private static final int READ_TIMEOUT = 60000;
  
  private final BaseAuthenticator mAuthenticator;
  /**
   * Not final because it is assigned after the delegating constructor call; null leaves the
   * connection's verifier unchanged.
   */
  private HostnameVerifier mHostnameVerifier;
  
  public UrlConnectionClient() {
    this.mAuthenticator = null;
  }
  
  public UrlConnectionClient(BaseAuthenticator authenticator) {
    this.mAuthenticator = authenticator;
  }

  public UrlConnectionClient(BaseAuthenticator authenticator, HostnameVerifier hostnameVerifier) {
    this(authenticator);
    this.mHostnameVerifier = hostnameVerifier;
  }
  
  @Override
  protected HttpURLConnection openConnection(Request request) throws IOException {
    final HttpURLConnection connection = super.openConnection(request);
    connection.setConnectTimeout(CONNECT_TIMEOUT);
    connection.setReadTimeout(READ_TIMEOUT);
  
    // Plain HTTP connections and a missing authenticator skip the TLS setup entirely.
    if (mAuthenticator != null && connection instanceof HttpsURLConnection) {
      try {
        ((HttpsURLConnection) connection).setSSLSocketFactory(mAuthenticator.getFactory());
        if (mHostnameVerifier != null) {
          ((HttpsURLConnection) connection).setHostnameVerifier(mHostnameVerifier);
        }
      } catch (CertificateException e) {
        // If getFactory fails, neither factory nor verifier is set, so the request goes on with
        // the connection's default TLS settings.
        EventBus.getDefault().post(new AuthenticationErrorEvent(e, false));
      }
    }
    return connection;
  }
}
