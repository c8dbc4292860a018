package com.brirevio.sdk.android;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * @brief      Class for router proxy selector.
 */
class RouterProxySelector extends ProxySelector {
	/**
	 * Holds at most one proxy, because setProxy clears the list before adding. select() returns
	 * this same list, so callers see later changes.
	 */
	private final List<Proxy>	proxies = new ArrayList<Proxy>();

	/**
	 * @brief Sets the proxy.
	 * 
	 * @param address  New host.
	 * @param port  New port.
	 */
	protected void setProxy(String address, int port) {
		proxies.clear();
		// An unresolved address leaves the host name to be looked up when the connection is made,
		// not here.
		proxies.add(new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved(address, port)));
	}

	/**
	 * @brief Logs a failed connection.
	 * 
	 * @param uri  URI that could not be reached.
	 * @param sa  Address of the proxy.
	 * @param e  The failure.
	 */
	@Override
	public void connectFailed(URI uri, SocketAddress sa, IOException e) {
	    Logger.recordEvent(1L, "fail", "CHR 1:" + uri.toString());
	}

	/**
	 * @brief Selects the proxies for a URI.
	 * 
	 * @param uri  URI to connect to.
	 * @return  The configured proxy list.
	 */
	@Override
	public List<Proxy> select(URI uri) {
		// Returns the live list, or a direct connection until setProxy runs.
		return proxies.isEmpty() ? Collections.singletonList(Proxy.NO_PROXY) : proxies;
	}

	/**
	 * @brief To string.
	 * 
	 * @return  The selector description followed by the proxy address, if any.
	 */
	@Override
	public String toString() {
		String s = "";

		// Only the first proxy is appended. With none set, the result is just the default object
		// text.
		if (proxies != null && proxies.size() > 0) {
			s = s + " " + proxies.get(0).address().toString();
		}

		return super.toString() + s;
	}
}
