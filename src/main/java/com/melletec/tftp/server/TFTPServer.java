/*
 * Listens for TFTP read and write requests on one socket and hands each one to a worker pool.
 * start() opens the socket and starts a listener thread that runs run(), which blocks in receive()
 * and passes each request packet to dispatchRequest. dispatchRequest checks that the filename
 * stays under rootDir, then submits a read or write task. Each task opens its own session socket
 * through newSession, so the listening socket only sees initial requests. stopFlag is shared
 * between stop() and the listener loop, and stop() sets it before closing the socket so the loop
 * exits once receive() fails.
 */
package com.melletec.tftp.server;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Random;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPPacketException;
import org.apache.commons.net.tftp.TFTPRequestPacket;
import org.apache.log4j.Logger;

public class TFTPServer extends TFTP implements Runnable {
	
	private static final Logger log = Logger.getLogger(TFTPServer.class);
	/**
	 * After 100 failed binds, newSession gives up with a SocketException instead of retrying
	 * forever.
	 */
	private static final int PORT_ALLOC_MAX_TRIES = 100;
	
	private InetAddress address = null;
	private int port = -1;
	private String rootDir = null;
	private TFTPRequestExecutor reqExecutor = null;
	private TFTPRequestListener reqListener = null;
	private AtomicBoolean stopFlag = null;
	/**
	 * Static, so it is shared by the sessions of every server instance; see generate() for the
	 * port range it produces.
	 */
	private static final PortGenerator portGen = new PortGenerator(1024, 32768, PortGenerator.Method.random);
	
	public TFTPServer() throws UnknownHostException {
		this( InetAddress.getLocalHost(), DEFAULT_PORT, System.getProperty("user.dir") );
	}
	
	public TFTPServer(InetAddress address, int port, String rootDir) {
		super();
		
		// A default timeout of 0 makes receive() on the listening socket block with no limit, so
		// the listener waits until a packet arrives or stop() closes the socket.
		super.setDefaultTimeout( 0 );
		
		this.address = address;
		this.port = port;
		this.rootDir = rootDir;
		
		reqExecutor = newRequestExecutor();

		reqListener = new TFTPRequestListener(this);
		
		stopFlag = new AtomicBoolean(false);
	}
	
	/**
	 * Ten core and twenty maximum threads, and idle threads above the core count end after five
	 * seconds. The queue never accepts an offer, so each accepted task starts as the first task of
	 * a new worker. Once twenty workers exist, the default policy throws
	 * RejectedExecutionException, which run() logs.
	 */
	private TFTPRequestExecutor newRequestExecutor() {
		return new TFTPRequestExecutor(10, 20,
				5L, TimeUnit.SECONDS,
				new EmptyBlockingQueue<Runnable>(1));
	}
	
	/**
	 * Starts a server from the command line: "address port rootDir", or no argument for the
	 * defaults. Ctrl-C or SIGTERM stops it through a shutdown hook.
	 */
	public static void main(String[] args) throws Exception {
		final TFTPServer server;
		// Any argument count other than 0 or 3 prints the usage and exits with status 1.
		if (args.length == 3) {
			server = new TFTPServer(InetAddress.getByName(args[0]), Integer.parseInt(args[1]), args[2]);
		} else if (args.length == 0) {
			server = new TFTPServer();
		} else {
			System.err.println("Usage: TFTPServer [address port rootDir]");
			System.exit(1);
			return;
		}
		server.start();
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				server.stop();
			} catch (Exception e) {
				log.error(e, e);
			}
		}));
	}
	
	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getRootDir() {
		return rootDir;
	}

	public void setRootDir(String rootDir) {
		this.rootDir = rootDir;
	}
	
	/**
	 * Returns false and changes nothing if the socket is open and the listener is alive. Otherwise
	 * open() binds the listening port, and throws if the bind fails, before the flag is cleared
	 * and any thread starts.
	 */
	public boolean start() throws Exception {
		log.info("Starting TFTP Server on " + address.getHostAddress() + "/" + port + " ...");
		if(isStarted()){
			log.warn("TFTP Server already started!");
			return false;
		}
		// A shut-down pool and a finished listener thread can't run again, so a start after stop()
		// makes new ones.
		if (reqExecutor.isShutdown())
			reqExecutor = newRequestExecutor();
		if (reqListener.getState() != Thread.State.NEW)
			reqListener = new TFTPRequestListener(this);
		this.open(port, address);
		// The flag must be false before the listener starts, or run() would leave its loop at
		// once.
		stopFlag.set(false);
		reqExecutor.prestartAllCoreThreads();
		reqListener.start();
		log.info("TFTP Server started");
		return true;
	}
	
	public void stop() throws Exception {
		log.info("Stopping TFTP Server ...");		
		// Set first so that, when close() below makes the pending receive() fail, run() sees the
		// flag and leaves its loop instead of waiting again.
		stopFlag.set(true);		
		reqExecutor.shutdown();
		// shutdown() lets running transfers finish but refuses new ones; if any are active, the
		// loop waits in five-second steps with no overall limit.
		if (reqExecutor.getActiveCount() > 0) {
			log.info("Wait pending transfers to finish...");
			while (!reqExecutor.awaitTermination(5L, TimeUnit.SECONDS));
		}
		if (isOpen())
			close();
		// Waits at most five seconds for the listener thread to end.
		reqListener.join(5000);
		log.info("TFTP Server stopped");		
	}
	
	public boolean isStarted() {
		return isOpen() && reqListener.isAlive();
	}
	
	/**
	 * Differs from isStarted only once the flag is set, by stop() or by an unexpected error in
	 * run(), while the socket or thread may still be up.
	 */
	public boolean isRunning() {
		return isOpen() && reqListener.isAlive() && !stopFlag.get();
	}
	
	public void run() {
		
		// Socket timeouts and I/O or packet errors are logged and the loop goes on; any other
		// exception is logged and also sets the flag, which ends the loop.
		while (!stopFlag.get()) {
			try {
				/* 
				 * Wait for a packet on initial request port.
				 * Each accepted request is handed to a worker thread
				 * which handles the actual transfer (read/write) on its own session port.
				 * The request packet has a type (i.e. transfer type: read/write), the
				 * client port to send to, the filename requested and the transfer mode.
				 */
				TFTPPacket tftpPacket = receive();
				try {
					// Packets that are not requests are dropped without a reply.
					if (tftpPacket instanceof TFTPRequestPacket)
						dispatchRequest((TFTPRequestPacket)tftpPacket);						
				}
				catch (RejectedExecutionException e) {
					// Thrown by the pool when it already has twenty workers; the client gets no
					// reply to this request.
					log.error("Request cannot be processed : " + e.getMessage(), e);
				}
			}
			catch(SocketTimeoutException e){
				log.warn(e.getMessage(), e);													
			}
			catch(InterruptedIOException e) {
				log.warn(e.getMessage(), e);
			}
			catch(SocketException e) {
				log.warn(e.getMessage(), e);
			}
			catch(IOException e){
				log.warn(e.getMessage(), e);							
			}
			catch(TFTPPacketException e){
				log.warn(e.getMessage(), e);							
			}
			catch(Exception e){
				log.error(e, e);
				this.stopFlag.set(true);
			}
		}			
	}
	
	@Override
	protected void finalize() throws Throwable {
		// Stops a server that is started and not yet stopping when the collector finalizes it;
		// stop() may block while transfers finish.
		if (isStarted() && !stopFlag.get()) {
			stop();
		}
	}


	/*
	 * Handle the received packet, start working on it
	 * by starting the processing on a new thread.
	 * 
	 * @param packet
	 * 			the packet received by the TFTP Server.
	 */
	protected void dispatchRequest(TFTPRequestPacket packet) {
		
		if (packet.getType() == TFTPPacket.READ_REQUEST || packet.getType() == TFTPPacket.WRITE_REQUEST) {
			// A name that leaves rootDir gets an ACCESS_VIOLATION error, sent from the listening
			// socket to the client's port, and no task is created.
			if (!isInsideRootDir(packet.getFilename())) {
				log.warn("Request rejected, file outside root directory : " + packet.getFilename());
				try {
					send(new TFTPErrorPacket(packet.getAddress(), packet.getPort(), TFTPErrorPacket.ACCESS_VIOLATION, "Access violation"));
				} catch (IOException e) {
					log.warn(e.getMessage(), e);
				}
				return;
			}
		}
		
		switch (packet.getType()) {
			
		case TFTPPacket.READ_REQUEST:				
			// The task gets the client's address and port, the server's bind address for its
			// session socket, and the same rootDir-prefixed path that was checked above.
			submitRequestTask(
					new TFTPReadRequestTask(packet.getAddress(), this.address, packet.getPort(), rootDir + "/" + packet.getFilename(), packet.getMode()));
			break;
			
		case TFTPPacket.WRITE_REQUEST:
			submitRequestTask(
					new TFTPWriteRequestTask(packet.getAddress(), this.address, packet.getPort(), rootDir + "/" + packet.getFilename(), packet.getMode()));
			break;
			
		default:
			log.warn("TFTP server expects only request packets on port " + port);
			break;
		}
	}
	
	protected void submitRequestTask(TFTPRequestTask task) {
		reqExecutor.execute(task);
	}
	
	private boolean isInsideRootDir(String filename) {
		try {
			// Both paths are made absolute and their dot segments are removed before the test.
			// With rootDir /srv, the name ../etc/x becomes /etc/x and is refused, while
			// sub/../a.txt becomes /srv/a.txt and is allowed. Path.startsWith compares whole name
			// elements, so /srv2/a does not count as under /srv. A name that normalizes to rootDir
			// itself, such as an empty name or ".", is refused.
			Path base = Paths.get(rootDir + "/").toAbsolutePath().normalize();
			Path target = Paths.get(rootDir + "/" + filename).toAbsolutePath().normalize();
			return target.startsWith(base) && !target.equals(base);
		} catch (InvalidPathException e) {
			return false;
		}
	}
	
	/*
	 * Create a new TFTP session with a generated port number.
	 * 
	 * @return new TFTP session.
	 * @throws SocketException 
	 * 			if no port could be opened.
	 */
	public static TFTP newSession(InetAddress address) throws SocketException {
		TFTP tftp = new TFTP();
		int tries = 0;
		// Callers that pass the same InetAddress instance take turns here, so only one of them is
		// choosing and binding a port at a time.
		synchronized (address) {
			do {
				if (++tries > PORT_ALLOC_MAX_TRIES) 
					throw new SocketException("Failed to find a free port after " + PORT_ALLOC_MAX_TRIES + " tries.");
				try {
					int port = portGen.generate();
					log.info("Try to open TFTP session on port " + port);
					tftp.open(port, address);
					log.info("Succeeded to open TFTP session");
				} catch (BindException e) {
					log.warn("Failed to open TFTP session : " + e.getMessage());
				}
			} while (!tftp.isOpen());
		}
		return tftp;
	}
	
	/*
	 * Helper method to convert request type into string.  
	 * @param type
	 * 			request type (READ_REQUEST=1, WRITE_REQUEST=2)
	 * @return converted string (RRQ=Read Request, WRQ=Write Request)
	 */
	public static String reqTypeAsString(int type) {
		// Any type other than read or write gives an empty string.
		String res  = "";
		switch (type) {
		case TFTPPacket.READ_REQUEST :
			res = "RRQ";
			break;
		case TFTPPacket.WRITE_REQUEST :
			res = "WRQ";
			break;
		}
		return res; 
	}	
	
	
	/**
	 * Both offer methods fail, so the pool never queues a task: it either starts a new thread for
	 * it or rejects it.
	 */
	private class EmptyBlockingQueue<E> extends LinkedBlockingQueue<Runnable> {
		public EmptyBlockingQueue(int capacity) {
			super(capacity);
		}
		
		@Override
		public boolean offer(Runnable e, long timeout, TimeUnit unit)
				throws InterruptedException {
			return false;
		}
		
		
		@Override
		public boolean offer(Runnable e) {
			return false;
		}
	}
	
	private static final class PortGenerator {
		int basePort; 
		int maxPorts;
		Method method;
		Increment incr = new Increment(0);
		Random random = new Random(System.currentTimeMillis());
		
		public PortGenerator(int basePort, int maxPorts, Method method) {
			this.basePort = basePort;
			this.maxPorts = maxPorts;
			this.method = method;
		}
		
		public int generate() {
			
			int i = 0;
			switch (method) {
			
			case incremental:
				i = incr.nextInt();
				break;
				
			case random:
				i = Math.abs(random.nextInt());
				break;
			}
			// Maps the draw into basePort up to maxPorts - 1, so maxPorts works as an exclusive
			// upper port, not a count. With 1024 and 32768, a draw of 40000 gives 1024 + 40000 %
			// 31744 = 1024 + 8256 = 9280.
			return basePort + (i % (maxPorts - basePort));
		}
		
		enum Method {
			incremental,
			random
		}
		
		class Increment {
			int next;
			
			public Increment(int next) {
				this.next = next;				
			}
			
			/**
			 * Returns the current value, then advances it, so a counter built with 0 yields 0, 1,
			 * 2 and so on.
			 */
			public int nextInt() {
				int next = this.next;
				this.next ++;
				return next;
			}
			
		}
		
	}
}
