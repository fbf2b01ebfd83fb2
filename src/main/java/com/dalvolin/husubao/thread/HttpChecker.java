/*
 * Checks on its own thread whether an HTTP server answers within a time budget. The constructor
 * checks the host and port and builds a HEAD request once. run() resolves the host on a
 * HostResolver thread, waiting at most the timeout, then connects and sends the request. The
 * server counts as reachable only if the first read fills a 64-byte buffer. The outcome goes into
 * reachable, which isReachable returns and which stays false until run sets it.
 */
package com.dalvolin.husubao.thread;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.InvalidParameterException;

public class HttpChecker extends Thread {
	
	private final String host;
	private final int port;
	private final long timeoutMillis;
	
	private boolean reachable;
	
	private final byte[] request;
	
	public boolean isReachable() {
		return reachable;
	}
	
	public HttpChecker(String domain, int port, long timeoutMillis) throws InvalidParameterException {
		super("Http checker");
		// Accepts ports 1 to 65535 and any non-empty host; the timeout is not checked.
		if (domain == null || domain.length() == 0 || port <= 0 || port > 65535) {
			throw new InvalidParameterException();
		}
		this.host = domain;
		this.port = port;
		this.timeoutMillis = timeoutMillis;

		// Built once because each probe sends the same bytes; getBytes() uses the platform default
		// charset.
		this.request = String.format("HEAD / HTTP/1.0\r\nHost:%s\r\n\r\n", domain).getBytes();
	}
	
	/**
	 * Returns whatever the resolver holds when the wait ends, whether by finishing, timing out or
	 * being interrupted; probe treats null as failure.
	 */
	private static InetAddress resolveHost(String host, long timeoutMillis) {
		HostResolver resolver = new HostResolver(host);
		resolver.start();
		try {
			resolver.join(timeoutMillis);
		} catch (InterruptedException e) {
		}
		return resolver.getAddress();
	}

	@Override
	public void run() {
		this.reachable = probe();
	}
	
	private boolean probe() {
		boolean ok = false;
		// The deadline is fixed before DNS, so resolution time counts against the same budget:
		// with a 5000 ms timeout and 1200 ms spent resolving, connect and read each get up to 3800
		// ms.
		long endTimeMillis = SystemClock.elapsedRealtime() + this.timeoutMillis;
		// 先做DNS解析
		InetAddress addr = resolveHost(this.host, this.timeoutMillis);
		if (addr != null) {
			long thisTimeMillis = SystemClock.elapsedRealtime();
			if (thisTimeMillis < endTimeMillis) {
				// 如果DNS解析已经做完，准备连接并访问网站
				Socket socket = null;
				OutputStream os = null;
				InputStream is = null;
				try {
					socket = new Socket();
					int connectTimeoutMillis = (int)(endTimeMillis - thisTimeMillis);
					// The read timeout uses the same remaining time, so a silent server ends the
					// read with an IOException instead of blocking.
					socket.setSoTimeout(connectTimeoutMillis);
					socket.connect(new InetSocketAddress(addr, this.port), connectTimeoutMillis);
					os = socket.getOutputStream();
					is = socket.getInputStream();
					os.write(this.request);
					os.flush();
					final byte[] responseBuf = new byte[64];	// 读64个字节就好
					// A short read, such as 20 bytes or -1 at end of stream, counts as
					// unreachable.
					ok = (is.read(responseBuf) == responseBuf.length);
					this.reachable = ok;
				} catch (IOException e) {
					// No Op
				} finally {
					if (is != null) {
						try { is.close(); } catch (IOException e) {}
					}
					if (os != null) {
						try { os.close(); } catch (IOException e) {}
					}
					if (socket != null) {
						try { socket.close(); } catch (IOException e) {}
					}
				}
				// After an IOException, ok was never assigned, so the field's current value
				// decides the result.
				ok = this.reachable;
			}
		}
		return ok;
	}

}
