/*
 * Stand-in for the maker's security library (outside code, not part of this project): logs each
 * completed TLS handshake.
 */
package com.lanbelor.security.ssl;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;

public class ClientVerboseHandshakeListener implements HandshakeCompletedListener {

	private static final System.Logger L = System.getLogger(ClientVerboseHandshakeListener.class.getName());

	@Override
	public void handshakeCompleted(HandshakeCompletedEvent event) {
		L.log(System.Logger.Level.DEBUG, "TLS handshake with {0}: {1}, {2}", event.getSession().getPeerHost(),
				event.getSession().getProtocol(), event.getCipherSuite());
	}
}
