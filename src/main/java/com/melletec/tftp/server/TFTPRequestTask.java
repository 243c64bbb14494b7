/*
 * Base for one transfer, run on a pool thread: run() opens a fresh session socket on a generated
 * port at the server's address, passes it to the subclass's handleRequest, and prints any
 * exception. It closes the socket if one was opened and is still open.
 */
package com.melletec.tftp.server;

import java.net.InetAddress;
import java.net.SocketException;

import org.apache.commons.net.tftp.TFTP;
import org.apache.log4j.Logger;

public  abstract class TFTPRequestTask implements Runnable {
	
	private static final Logger log = Logger.getLogger(TFTPRequestTask.class);	
	
	protected InetAddress localAddr = null;
	protected InetAddress addr = null;
	protected int port = -1;
	protected String filename = null;
	protected int mode = -1;
	
	public TFTPRequestTask(InetAddress addr, InetAddress localAddr, int port, String filename, int mode) {
		this.addr = addr;
		this.port = port;
		this.filename = filename;
		this.mode = mode;
		this.localAddr = localAddr;
	}
	
	public void run() {
		TFTP tftp = null;
		try {
			tftp = TFTPServer.newSession(localAddr);
			// Ten-second timeout: a receive in handleRequest that waits longer throws, which ends
			// the transfer through the catch below.
			tftp.setSoTimeout(10000);
			handleRequest(tftp);
		} catch (SocketException e){
			e.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		} finally {
			if (tftp != null && tftp.isOpen())
				tftp.close();
		}
	}

	protected abstract void handleRequest(TFTP tftp) throws Exception;

}
