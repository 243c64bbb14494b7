/*
 * Plain Thread subclass; the server wraps itself in one to run its receive loop.
 */
package com.melletec.tftp.server;

public class TFTPRequestListener extends Thread {
	public TFTPRequestListener() {		
	}
	public TFTPRequestListener(Runnable runnable) {
		super(runnable);
	}
}
