/*
 * Stand-in for the TLS socket factory of the Netzarchitekten tools library
 * (com.netzarchitekten.tools), which can't be had: an SSLSocketFactory that enables the given
 * protocols, as far as the platform supports them, on every socket it makes.
 */
package com.netzarchitekten.tools.security;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class TlsSocketFactory extends SSLSocketFactory {

	public static final String[] TLS_10_11_12 = { "TLSv1", "TLSv1.1", "TLSv1.2" };

	private final SSLSocketFactory mFactory;
	private final String[] mProtocols;

	public TlsSocketFactory(SSLSocketFactory factory, String[] protocols) {
		mFactory = factory;
		mProtocols = protocols;
	}

	private Socket enable(Socket socket) {
		if (socket instanceof SSLSocket && mProtocols != null) {
			SSLSocket sslSocket = (SSLSocket) socket;
			List<String> supported = Arrays.asList(sslSocket.getSupportedProtocols());
			List<String> enabled = new ArrayList<>();
			for (String protocol : mProtocols) {
				if (supported.contains(protocol)) {
					enabled.add(protocol);
				}
			}
			sslSocket.setEnabledProtocols(enabled.toArray(new String[0]));
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return mFactory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return mFactory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket() throws IOException {
		return enable(mFactory.createSocket());
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		return enable(mFactory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enable(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enable(mFactory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enable(mFactory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enable(mFactory.createSocket(address, port, localAddress, localPort));
	}
}
