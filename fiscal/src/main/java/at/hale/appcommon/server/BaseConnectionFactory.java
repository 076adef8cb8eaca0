/*
 * Builds Retrofit REST endpoints for subclasses: each call creates a new RestAdapter on the local
 * UrlConnectionClient, with an optional authenticator and hostname verifier, and returns a proxy
 * implementing the given interface.
 */
package at.hale.appcommon.server;

import at.hale.toolkit.Log;

import com.netzarchitekten.tools.security.BaseAuthenticator;

import javax.net.ssl.HostnameVerifier;

import retrofit.RestAdapter;

public abstract class BaseConnectionFactory {
  protected static <T> T getEndpoint(String url, Class<T> cls) {
    // Variant without authenticator or hostname verifier, so UrlConnectionClient leaves the socket
    // setup untouched.
    return getEndpoint(url, cls, null, null);
  }
  
  protected static <T> T getEndpoint(String url, Class<T> cls, BaseAuthenticator authenticator, HostnameVerifier hostnameVerifier) {
    RestAdapter.LogLevel logLevel = RestAdapter.LogLevel.BASIC;
    // Android levels below INFO are VERBOSE and DEBUG; they switch Retrofit to full request and
    // response logging, otherwise only basic lines are logged.
    if (Log.getLogLevel() < android.util.Log.INFO) {
      logLevel = RestAdapter.LogLevel.FULL;
    }
    final RestAdapter.Builder builder = new RestAdapter.Builder().setLogLevel(logLevel);
    builder.setClient(new UrlConnectionClient(authenticator, hostnameVerifier));
    final RestAdapter restAdapter = builder.setEndpoint(url).build();
    return restAdapter.create(cls);
  }
}
