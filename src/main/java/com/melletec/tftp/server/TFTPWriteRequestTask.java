package com.melletec.tftp.server;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.log4j.Logger;

public class TFTPWriteRequestTask extends TFTPRequestTask {	
	
	private static final Logger log = Logger.getLogger(TFTPWriteRequestTask.class);	
	
	public TFTPWriteRequestTask(InetAddress addr, InetAddress localAddr, int port, String filename, int mode) {
		super(addr, localAddr, port, filename, mode);
	}

	protected void handleRequest(TFTP tftp) throws Exception {
		
		log.info("Start handling write request : " + filename);
		
		// Open file
		File file = new File(filename);
		// Non-short-circuit & runs both checks. The target must already exist and be writable, so
		// a write request never creates a file.
		if (!(file.exists() & file.canWrite())) {
			TFTPErrorPacket errorPacket = new TFTPErrorPacket(addr, port, TFTPErrorPacket.ACCESS_VIOLATION, "Access violation");
			tftp.send(errorPacket);
			log.error("Transfer aborted : " + errorPacket.getMessage());
			return;
		}
		boolean lastBlock = false; 
		int lastAckBlockNumber = 0;

		// Block 0 acknowledges the write request itself.
		TFTPAckPacket lastAckPacket = new TFTPAckPacket(addr, port, lastAckBlockNumber);				
		TFTPPacket received = null;
		OutputStream stream = new BufferedOutputStream(new FileOutputStream(file));
		boolean cyclicAckBlockNumber = false;
		try {

			do {
				// Each pass first acknowledges the previous block. Once the last block is in, that
				// final ack is sent and the loop ends.
				tftp.send(lastAckPacket);
				if (lastBlock) {
					break;
				}
			
				// Deal with block numbers which max is 65535
				if (lastAckBlockNumber < 0xFFFF) {
					lastAckBlockNumber ++;
					cyclicAckBlockNumber = false;
				}
				else {
					lastAckBlockNumber = 0;
					cyclicAckBlockNumber = true;
				}
				lastAckPacket.setBlockNumber(lastAckBlockNumber);
			
				// Read response packet
				received = tftp.receive();
				if (received.getType() != TFTPPacket.DATA) {
					log.error("Transfer aborted : wrong packet type");
					tftp.send(new TFTPErrorPacket(addr, port, TFTPErrorPacket.UNDEFINED, "Wrong packet type"));
					stream.close();
					received = null;
					return;
				}

				TFTPDataPacket packet = (TFTPDataPacket) received;
				// A zero-length data packet ends the transfer, as for a file that is a multiple of 512
				// bytes.
				if (packet.getDataLength() < 1) {
					// Acknowledge the terminating empty data packet
					tftp.send(lastAckPacket);
					break;
				}
			
				// Only the expected block is written, so a repeated packet is not written twice.
				if (packet.getBlockNumber() == lastAckBlockNumber) {
					stream.write(packet.getData(), packet.getDataOffset(), packet.getDataLength());
					// A block shorter than 512 bytes is the last one; the next pass sends its ack and
					// stops.
					if (packet.getDataLength() < TFTPPacket.SEGMENT_SIZE) {
						lastBlock = true;
					}
				} else {
					// Any other block (a repeat, when its ack was lost) gets the ack of the last block
					// written again, and the next pass still expects the same block.
					lastAckBlockNumber = (lastAckBlockNumber + 0xFFFF) % 0x10000;
					lastAckPacket.setBlockNumber(lastAckBlockNumber);
				}
			} while (true);
		
			stream.flush();
			stream.close();
			stream = null;
			log.info("File received successfully");
		} finally {
			// A transfer that fails or times out still closes the file, which writes out the blocks
			// received.
			if (stream != null)
				stream.close();
		}

	}

}
