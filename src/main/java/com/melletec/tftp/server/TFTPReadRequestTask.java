package com.melletec.tftp.server;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.InetAddress;
import java.util.BitSet;

import org.apache.commons.net.tftp.TFTP;
import org.apache.commons.net.tftp.TFTPAckPacket;
import org.apache.commons.net.tftp.TFTPDataPacket;
import org.apache.commons.net.tftp.TFTPErrorPacket;
import org.apache.commons.net.tftp.TFTPPacket;
import org.apache.log4j.Logger;

public class TFTPReadRequestTask extends TFTPRequestTask {
	
	private static final Logger log = Logger.getLogger(TFTPReadRequestTask.class);	
	
	public TFTPReadRequestTask(InetAddress addr, InetAddress localAddr, int port, String filename, int mode) {
		super(addr, localAddr, port, filename, mode);
	}

	protected void handleRequest(TFTP tftp) throws Exception {
		
		log.info("Start handling read request : " + filename);
		
		/*
		 * Open file
		 */
		File file = new File(filename);
		// Uses non-short-circuit & so all three checks always run. Unless the path exists, is not
		// a directory and is readable, error code 2 goes to the client and no stream is opened.
		if (!(file.exists() & !file.isDirectory() & file.canRead()))  {
			TFTPErrorPacket errorPacket = new TFTPErrorPacket(addr, port, 2, "File not found");
			tftp.send(errorPacket);
			log.error("Transfer aborted : " + errorPacket.getMessage());
			return;
		}
		BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
		try {
		
			/* 
			 * Initiate byte buffer (to make more data packets from bytes)
			 */
			byte[] buffer = new byte[TFTPPacket.SEGMENT_SIZE];
			long length = file.length();
			int lastRead = 0;
		
			/*
			 * Running index of the current block, used for retransmission tracking
			 */
			int expected = 1;
		
			/*
			 * Blocks already retransmitted
			 */
			BitSet retransmit = new BitSet();

			/*
			 * The ack and data packets used for send and receive.  
			 */
			TFTPDataPacket sent = null;
			TFTPPacket received = null;
				
			int blockNumber = 1;

			/*
			 * Deal with block numbers which max is 65535
			 */
			boolean twiceMaxReached = false;
				
			/*
			 * Send the data packet(s) with read blocks  
			 */
			while (length > 0) {			
			
				// Reading bytes from file to buffer
				lastRead = stream.read(buffer);
			
				// Build packet with buffer read
				sent = new TFTPDataPacket(addr, port, blockNumber, buffer, 0, lastRead);
			
				// Send the data packet, then wait for its acknowledgement
				tftp.send(sent);
				log.debug(String.format("DATA : %d", blockNumber));
			
				do {				
					// Read response packet
					received = tftp.receive();
					if (received.getType() != TFTPPacket.ACKNOWLEDGEMENT) {					
						log.error("Transfer aborted : wrong packet type");
						tftp.send(new TFTPErrorPacket(addr, port, TFTPErrorPacket.UNDEFINED, "Wrong packet type"));
						stream.close();
						received = null;
						return;
					}
				
					// Check received ack block number to detect lost data packets
					log.debug(String.format("ACK : %d", ((TFTPAckPacket)received).getBlockNumber()));
					// A shift of 1 means the client acknowledged the previous block again, so this
					// data block counts as lost. -0xFFFF is the wrap case: block 0 minus an ack of
					// 65535.
					int shift = blockNumber - ((TFTPAckPacket)received).getBlockNumber();
					if (shift == 1 || (twiceMaxReached && shift == -0xFFFF)) {
						log.debug("DETECT LOST PACKET : " + blockNumber);
						// The BitSet is indexed by the running count, not the wrapping block number.
						// Each block is therefore resent at most once.
						if (!retransmit.get(expected)) {
							log.debug("RETRANSMIT DATA PACKET : " + blockNumber);
							tftp.send(sent);
							retransmit.set(expected);
						}
					}
			
				} while (blockNumber != ((TFTPAckPacket)received).getBlockNumber());
			
				// Decrease the remaining length of the file
				length -= lastRead;
			
	            // Deal with block numbers which max is 65535
				if (blockNumber == 0xFFFF) {
	            	// Block numbers wrap from 65535 to 0, while expected keeps counting.
	            	blockNumber = 0;
	            	twiceMaxReached = true;
	            }
	            else {
	            	blockNumber ++;
	            }
			
				// For handling lost packet detection
				expected ++;
			}
		
			// A full last block (or an empty file, where the loop never ran) needs a zero-length block
			// to end the transfer. For example, a 1024-byte file sends blocks 1 and 2, then an empty
			// block 3.
			if (lastRead == TFTPPacket.SEGMENT_SIZE || expected == 1) {
				// If file is multiple of 512 bytes length (or empty), terminate the transfer
				// with a null length data packet.
				sent = new TFTPDataPacket(addr, port, blockNumber,
						buffer, 0, 0);
				tftp.send(sent);

				// Only one reply is read here, and its block number is not compared.
				received = tftp.receive();
				if (received.getType() != TFTPPacket.ACKNOWLEDGEMENT) {					
					log.error("Transfer aborted : wrong packet type");
					tftp.send(new TFTPErrorPacket(addr, port, TFTPErrorPacket.UNDEFINED, "Wrong packet type"));
				}
			}
		
			stream.close();
			stream = null;
			log.info("File sent successfully");
		} finally {
			// A transfer that fails or times out still closes the file.
			if (stream != null)
				stream.close();
		}
		
	}

}
