/*
 * Tests a TFTP server end to end over loopback UDP, using the Apache Commons Net client. Each test
 * gets a fresh server on a free port, serving its own temporary root folder. Tests move data
 * either as whole-file transfers through read and write, or as single raw packets through
 * exchange, which lets them script duplicate acks and data blocks. All helpers share the client,
 * address and port set in setUp. Files the server writes are checked only after stop.
 */
package com.melletec.tftp.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Random;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPClient;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.commons.net.tftp.TFTPReadRequestPacket;
import org.apache.commons.net.tftp.TFTPWriteRequestPacket;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TFTPServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private InetAddress localhost;
	private int port;
	private File root;
	private TFTPServer server;
	private final TFTPClient client = new TFTPClient();

	@Before
	public void setUp() throws Exception {
		localhost = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port; the socket is closed right away so the server
		// can bind that number itself.
		try (DatagramSocket socket = new DatagramSocket(0, localhost)) {
			port = socket.getLocalPort();
		}
		root = tmp.newFolder("root");
		server = new TFTPServer(localhost, port, root.getPath());
		assertTrue(server.start());
		client.open();
	}

	@After
	public void tearDown() throws Exception {
		client.close();
		// A test may already have stopped the server, so stop runs only if it is still started.
		if (server.isStarted())
			server.stop();
	}

	private static byte[] bytes(int length) {
		byte[] data = new byte[length];
		// Seeding with the length makes equal lengths give equal bytes, so bytes(10) in
		// namesOutsideRootAreRefused reproduces the file's earlier content.
		new Random(length).nextBytes(data);
		return data;
	}

	private File file(String name, byte[] data) throws IOException {
		File file = new File(root, name);
		Files.write(file.toPath(), data);
		return file;
	}

	private byte[] read(String name) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		client.receiveFile(name, TFTP.BINARY_MODE, out, localhost, port);
		return out.toByteArray();
	}

	private void write(String name, byte[] data) throws IOException {
		client.sendFile(name, TFTP.BINARY_MODE, new ByteArrayInputStream(data), localhost, port);
	}

	/**
	 * Sends one raw packet from the client and returns the reply, checked for its type and block.
	 */
	private TFTPPacket exchange(TFTPPacket packet, int type, int block) throws Exception {
		client.send(packet);
		TFTPPacket reply = client.receive();
		// The type is checked first, so the cast below is reached only for a DATA or ACK reply.
		assertEquals(type, reply.getType());
		assertEquals(block, reply instanceof TFTPDataPacket ? ((TFTPDataPacket) reply).getBlockNumber()
				: ((TFTPAckPacket) reply).getBlockNumber());
		return reply;
	}

	@Test
	public void readReturnsFileByteForByte() throws Exception {
		// 1300 ends on a short block; 1024 and 0 end on an empty block.
		for (int length : new int[] { 1300, 1024, 0 }) {
			byte[] data = bytes(length);
			file("f" + length, data);
			assertArrayEquals("length " + length, data, read("f" + length));
		}
	}

	@Test
	public void readOfMissingFileGivesError() {
		IOException e = assertThrows(IOException.class, () -> read("missing"));
		// The client turns the server's ERROR packet into an IOException whose message begins with
		// the received error code.
		assertTrue(e.getMessage(), e.getMessage().startsWith("Error code 2"));
	}

	@Test
	public void writeOverwritesExistingFile() throws Exception {
		// The old content (3000 bytes) is longer than the new (1300), so equality afterwards shows
		// the file was truncated, not overwritten in place.
		File target = file("target", bytes(3000));
		byte[] data = bytes(1300);
		write("target", data);
		// The last ack goes out before the server closes the file; stop waits for the transfer.
		server.stop();
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}

	@Test
	public void writeToMissingFileIsRefused() {
		assertThrows(IOException.class, () -> write("missing", bytes(100)));
		// A refused write must not leave a newly created file behind.
		assertFalse(new File(root, "missing").exists());
	}

	@Test
	public void namesOutsideRootAreRefused() throws Exception {
		// The file sits beside root inside the temporary folder, so "../outside" resolved from
		// root reaches it.
		File outside = tmp.newFile("outside");
		Files.write(outside.toPath(), bytes(10));
		assertThrows(IOException.class, () -> read("../outside"));
		assertThrows(IOException.class, () -> write("../outside", bytes(100)));
		assertArrayEquals(bytes(10), Files.readAllBytes(outside.toPath()));
	}

	@Test
	public void startTwiceIsRefusedStopEndsAndStartServesAgain() throws Exception {
		// A second start on a running server returns false and leaves it serving.
		assertFalse(server.start());
		server.stop();
		assertFalse(server.isStarted());
		byte[] data = bytes(700);
		file("f", data);
		assertTrue(server.start());
		assertArrayEquals(data, read("f"));
	}

	@Test
	public void repeatedAckMakesReadResendBlock() throws Exception {
		byte[] data = bytes(1300);
		file("f", data);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		TFTPDataPacket block = (TFTPDataPacket) exchange(new TFTPReadRequestPacket(localhost, port, "f", TFTP.BINARY_MODE), TFTPPacket.DATA, 1);
		// The server answers from a new session port, and later acks must go there, not to the
		// listening port.
		int session = block.getPort();
		out.write(block.getData(), block.getDataOffset(), block.getDataLength());
		block = (TFTPDataPacket) exchange(new TFTPAckPacket(localhost, session, 1), TFTPPacket.DATA, 2);
		out.write(block.getData(), block.getDataOffset(), block.getDataLength());
		// A repeated ack for block 1 makes the server send block 2 again instead of advancing. The
		// data is 1300 bytes, split as 512 + 512 + 276, so block 3 is short and ends the transfer.
		exchange(new TFTPAckPacket(localhost, session, 1), TFTPPacket.DATA, 2);
		block = (TFTPDataPacket) exchange(new TFTPAckPacket(localhost, session, 2), TFTPPacket.DATA, 3);
		out.write(block.getData(), block.getDataOffset(), block.getDataLength());
		client.send(new TFTPAckPacket(localhost, session, 3));
		assertArrayEquals(data, out.toByteArray());
	}

	@Test
	public void repeatedDataBlockIsAcknowledgedAgainAndWrittenOnce() throws Exception {
		File target = file("target", new byte[0]);
		byte[] data = bytes(1800);
		int session = exchange(new TFTPWriteRequestPacket(localhost, port, "target", TFTP.BINARY_MODE), TFTPPacket.ACKNOWLEDGEMENT, 0).getPort();
		// Block 1 arrives twice and must be acknowledged twice but stored once. The data is 1800
		// bytes, so block 4 starts at offset 1536 and carries 264 bytes, which ends the write.
		for (int block : new int[] { 1, 1, 2, 3, 4 }) {
			int offset = (block - 1) * 512;
			exchange(new TFTPDataPacket(localhost, session, block, data, offset, Math.min(512, data.length - offset)), TFTPPacket.ACKNOWLEDGEMENT, block);
		}
		server.stop();
		assertArrayEquals(data, Files.readAllBytes(target.toPath()));
	}
}
