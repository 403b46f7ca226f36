/*
 * Stand-in for an IHE audit record repository (a server, not part of this project): receives
 * syslog messages over UDP (RFC 5426) and TLS (RFC 5425, "LEN SP MSG" frames, client certificate
 * required) on 127.0.0.1 and keeps them.
 */
package com.lanbelor.stubs.audit;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManagerFactory;

public class SyslogRepository implements Closeable {

	private final List<String> messages = new ArrayList<String>();

	private final List<Closeable> sockets = new ArrayList<Closeable>();

	/** Listens for datagrams on 127.0.0.1:port (0 for any free port); returns the port. */
	public int startUdp(int port) throws IOException {
		DatagramSocket socket = new DatagramSocket(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
		sockets.add(socket);
		daemon(() -> {
			byte[] buf = new byte[65535];
			while (!socket.isClosed()) {
				DatagramPacket packet = new DatagramPacket(buf, buf.length);
				socket.receive(packet);
				keep(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
			}
		});
		return socket.getLocalPort();
	}

	/**
	 * Listens for TLS connections on 127.0.0.1:port (0 for any free port); the key store holds the
	 * server key and serves as trust store for client certificates. Returns the port.
	 */
	public int startTls(int port, String keystore, String password) throws IOException, GeneralSecurityException {
		char[] pw = password.toCharArray();
		KeyStore ks = KeyStore.getInstance(new File(keystore), pw);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pw);
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(ks);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		SSLServerSocket server = (SSLServerSocket) ctx.getServerSocketFactory().createServerSocket(port, 50,
				InetAddress.getLoopbackAddress());
		server.setNeedClientAuth(true);
		sockets.add(server);
		daemon(() -> {
			while (!server.isClosed()) {
				Socket client = server.accept();
				daemon(() -> readFrames(client));
			}
		});
		return server.getLocalPort();
	}

	/** A port that is free now, for a listener started later. */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	/** Waits until at least count messages arrived (or the timeout ran out); returns them all. */
	public synchronized List<String> awaitMessages(int count, long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (messages.size() < count && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return new ArrayList<String>(messages);
	}

	/**
	 * The MSG of an RFC 5424 message: what follows the six header fields and the structured data,
	 * without the BOM.
	 */
	public static String msg(String syslogMessage) {
		int i = 0;
		for (int field = 0; field < 6; field++) {
			i = syslogMessage.indexOf(' ', i) + 1;
		}
		if (syslogMessage.charAt(i) == '-') {
			i++;
		} else {
			while (i < syslogMessage.length() && syslogMessage.charAt(i) == '[') {
				i++;
				while (syslogMessage.charAt(i) != ']') {
					i += syslogMessage.charAt(i) == '\\' ? 2 : 1;
				}
				i++;
			}
		}
		String msg = syslogMessage.substring(Math.min(i + 1, syslogMessage.length()));
		return msg.startsWith("\uFEFF") ? msg.substring(1) : msg;
	}

	@Override
	public void close() throws IOException {
		for (Closeable socket : sockets) {
			socket.close();
		}
	}

	private void readFrames(Socket client) throws IOException {
		try (Socket s = client) {
			InputStream in = new BufferedInputStream(s.getInputStream());
			int c = in.read();
			while (c != -1) {
				int len = 0;
				while (c != ' ') {
					len = len * 10 + (c - '0');
					c = in.read();
				}
				keep(new String(in.readNBytes(len), StandardCharsets.UTF_8));
				c = in.read();
			}
		}
	}

	private synchronized void keep(String message) {
		messages.add(message);
		notifyAll();
	}

	/** Runs the repository (arguments: UDP port [TLS port, key store, password]) and prints each message it keeps. */
	public static void main(String[] args) throws Exception {
		SyslogRepository repository = new SyslogRepository();
		System.out.println("syslog UDP on 127.0.0.1:" + repository.startUdp(Integer.parseInt(args[0])));
		if (args.length > 3) {
			System.out.println("syslog TLS on 127.0.0.1:" + repository.startTls(Integer.parseInt(args[1]), args[2], args[3]));
		}
		for (int n = 0;;) {
			List<String> kept = repository.awaitMessages(n + 1, 60000);
			for (; n < kept.size(); n++) {
				System.out.println(kept.get(n));
			}
		}
	}

	private interface IORunnable {
		void run() throws IOException;
	}

	private static void daemon(IORunnable body) {
		Thread t = new Thread(() -> {
			try {
				body.run();
			} catch (IOException e) {
				// the socket was closed
			}
		});
		t.setDaemon(true);
		t.start();
	}
}
