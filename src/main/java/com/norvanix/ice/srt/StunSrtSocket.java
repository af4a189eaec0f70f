/*
 * Carries ICE traffic over an SRT connection on a fixed local port, exposing it through the
 * AbstractStunSocket interface. The constructor starts in passive mode with a listening
 * TargetSrtSocket and hands it to an AcceptWorker on the shared poll executor. Once a peer
 * connects, a ReceiveWorker reads raw bytes, runs them through the SrtDecoder and feeds each
 * decoded object to handleReceived. Raw buffers are queued under a shared lock and drained one at
 * a time by the blocking receive call, while STUN, channel-data and ICE messages go straight to
 * the base-class handlers. setType can switch once to active mode, replacing the listener with a
 * SourceSrtSocket that dials the remote candidate.
 */
package com.norvanix.ice.srt;

import com.norvanix.protocol.message.ChannelData;
import com.norvanix.protocol.message.IceMessage;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.crypto.CryptoKeys;
import com.norvanix.ice.codec.SrtDecoder;
import com.norvanix.ice.codec.SrtEncoder;
import com.norvanix.ice.Component;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.ice.socket.AbstractStunSocket;
import com.norvanix.media.utils.BufferUtils;
import com.norvanix.srt.SourceSrtSocket;
import com.norvanix.srt.SrtSocket;
import com.norvanix.srt.TargetSrtSocket;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.stream.Collectors;

import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Candidate;
import org.ice4j.ice.CandidateTcpType;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.ice4j.message.Message;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StunSrtSocket extends AbstractStunSocket {

	private static final Logger log = LoggerFactory.getLogger("StunSrtSocket");

	/**
	 * One executor for all instances runs the blocking accept and read loops, so each open
	 * connection keeps one of its threads busy.
	 */
	private static final Executor pollExecutor = ExecutorFactory.newExecutor("ICE-SRT-POLL");

	/**
	 * Guards receivedBuffers and is the monitor that receive waits on; handleReceived notifies it
	 * when a buffer arrives, and close notifies all waiters.
	 */
	private final Object lock = new Object();

	private final int port;

	private final SrtDecoder srtDecoder;
	private final SrtEncoder srtEncoder;
	/**
	 * FIFO of decoded raw buffers not yet consumed by receive; the receive worker thread fills it
	 * and receive drains it, both under lock.
	 */
	private final LinkedList<ChannelBuffer> receivedBuffers = new LinkedList<>();

	/**
	 * Not final because setType replaces the listening socket with a connecting one; send and
	 * close act on whichever socket is current.
	 */
	private SrtSocket socket;
	private final TransportAddress localAddress;
	private int soTimeout = 0;
	private boolean runningSctpOverDtls = false;
	/**
	 * Starts as PASSIVE to match the listening socket created in the constructor; setType moves it
	 * to ACTIVE at most once.
	 */
	private CandidateTcpType tcpType = CandidateTcpType.PASSIVE;

	public StunSrtSocket(int port, Component component) {
		super(component);
		if (log.isDebugEnabled())
			log.debug("Create StunSrtSocket on {} port", port);
		this.port = port;

		srtDecoder = new SrtDecoder();
		srtEncoder = new SrtEncoder(component.getParentStream().getParentAgent().getStunStack());

		InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
		TargetSrtSocket srtSocket = new TargetSrtSocket(address);
		socket = srtSocket;
		localAddress = new TransportAddress(address, getTransport());
		// Accepting blocks, so it runs off the constructor's thread; the worker starts the receive
		// loop itself once a peer connects.
		pollExecutor.execute(new AcceptWorker(srtSocket));
	}


	@Override
	public void close() {
		super.close();
		log.info("Close socket on {} port", port);
		// Closing the SRT socket ends the worker loops, and notifying the lock wakes any thread
		// blocked in receive so it sees closed and throws instead of waiting out its timeout.
		socket.close();
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	protected LocalCandidate findLocalCandidate(RemoteCandidate remoteCandidate) {
		return candidates.findLocalCandidate(localAddress);
	}

	/**
	 * Called from the receive worker with each object the SrtDecoder produced. Raw ChannelBuffers
	 * are queued for receive and one waiting reader is woken; the typed messages below are
	 * dispatched after the lock is released.
	 */
	public void handleReceived(Object message, SocketAddress remoteAddress) throws Exception {
		synchronized (lock) {
			if (message instanceof ChannelBuffer) {
				ChannelBuffer receivedBuffer = (ChannelBuffer) message;
				receivedBuffers.add(receivedBuffer);
				lock.notify();
			}

		}
		if (message instanceof Message) {
			handleMessage((Message) message, remoteAddress);
		} else if (message instanceof ChannelData) {
			handleChannelData(remoteAddress, (ChannelData) message);
		} else if (message instanceof IceMessage) {
			handleIceMessage(remoteAddress, (IceMessage)message);
		}

	}

	@Override
	public void send(Object message, InetSocketAddress remoteAddress) {
		if (!closed) {
			// DatagramPackets are written without encoding, using the packet's length; any other
			// object is serialized by the SrtEncoder first.
			if (message instanceof DatagramPacket) {
				DatagramPacket packet = (DatagramPacket) message;
				byte[] buffer = packet.getData();
				if (log.isDebugEnabled()) {
					log.debug("Send dtls {} bytes", packet.getLength());
				}

				socket.write(buffer, packet.getLength());

			} else {
				try {
					ChannelBuffer msg = srtEncoder.encode(message);
					byte[] buffer = BufferUtils.toByteArray(msg);

					if (log.isDebugEnabled()) {
						log.debug("Send data {} bytes", buffer.length);
					}
					socket.write(buffer, buffer.length);

				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		} else {
			log.warn("Channel not exist for remote address " + remoteAddress);
		}
	}

	@Override
	public List<SocketAddress> getAvailableOrigins() {
		return candidates.getRemoteCandidates().stream().map(Candidate::getTransportAddress).collect(Collectors.toList());
	}

	@Override
	public SocketAddress getLocalAddress() {
		return localAddress;
	}

	@Override
	public void receive(DatagramPacket p) throws IOException {
		if (closed) {
			throw new StunSocketClosedException("Udp Socket " + localAddress + " closed");
		}
		synchronized (lock) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Try to receive");
				}

				// Takes one queued buffer if present; otherwise waits once on the lock and tries
				// again. With soTimeout 0, Object.wait(0) blocks until notified, so only a new
				// buffer, close or an interrupt ends the wait. The wakeup may find the queue still
				// empty, which is why closed and the queue are both checked again.
				if (!readBuffered(p)) {
					lock.wait(soTimeout);
					if (closed) {
						throw new StunSocketClosedException("Udp Socket " + localAddress + " closed");
					}
					if (!readBuffered(p)) {
						if (log.isDebugEnabled()) {
							log.debug("Failed to receive");
						}
						// When running SCTP over DTLS an empty wait is not a timeout: receive
						// returns normally and leaves p unchanged.
						if (!runningSctpOverDtls)
							throw new SocketTimeoutException("Receive socket Timeout");

					}
				}
			} catch (InterruptedException e) {
				// An interrupted wait is reported to the caller as a closed socket, not as
				// InterruptedException.
				throw new StunSocketClosedException("Udp Socket " + localAddress + " closed");
			}

			if (log.isDebugEnabled()) {
				log.debug("Succeed to receive");
			}
		}
	}

	/**
	 * Copies the oldest queued buffer into p's array from offset 0 and sets p's length to match;
	 * the caller must hold the lock and p's array must be at least as long as the buffer. The
	 * address set on p comes from the base class's remoteAddress field.
	 */
	private boolean readBuffered(DatagramPacket p) {
		if (!receivedBuffers.isEmpty()) {
			ChannelBuffer receivedBuffer = receivedBuffers.pollFirst();
			byte[] bytesMessage = new byte[receivedBuffer.readableBytes()];
			receivedBuffer.readBytes(bytesMessage);
			System.arraycopy(bytesMessage, 0, p.getData(), 0, bytesMessage.length);
			p.setAddress(remoteAddress.getAddress());
			p.setLength(bytesMessage.length);
			return true;
		}
		return false;
	}

	@Override
	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	@Override
	protected void setCipherKeys(CryptoKeys keys) {
		// Decoder and encoder receive the same client and server keys, so both directions change
		// keys together.
		srtDecoder.setClientKey(keys.getClientKey());
		srtDecoder.setServerKey(keys.getServerKey());
		srtEncoder.setClientKey(keys.getClientKey());
		srtEncoder.setServerKey(keys.getServerKey());
	}

	@Override
	public void setType(CandidateTcpType type, RemoteCandidate remoteCandidate) {
		// Only a PASSIVE-to-ACTIVE change is acted on; asking for the current type does nothing
		// and any other change throws.
		if (!tcpType.equals(type)) {
			if (type.equals(CandidateTcpType.ACTIVE)) {
				log.info("Change srt type to active");
				tcpType = type;
				// The listener is closed before a SourceSrtSocket is created on the same local
				// address and port; the AcceptWorker loop exits once it sees its socket closed or
				// opened.
				socket.close();

				InetSocketAddress address = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
				SourceSrtSocket srtSocket = new SourceSrtSocket(address);
				socket = srtSocket;

				// connect to remote candidate
				TransportAddress hostAddress = remoteCandidate.getHostAddress();
				InetSocketAddress remoteAddress = new InetSocketAddress(hostAddress.getHostAddress(), hostAddress.getPort());
				if (log.isDebugEnabled())
					log.debug("Connect to {}", remoteAddress);
				// connect runs on the caller's thread, so setType blocks until it returns; only
				// then is a receive loop started on the new socket.
				srtSocket.connect(remoteAddress);
				if (log.isDebugEnabled())
					log.debug("Connected to {}", remoteAddress);
				pollExecutor.execute(new ReceiveWorker(srtSocket));

			} else {
				throw new IllegalArgumentException("Can't change tcp ice type from ACTIVE to PASSIVE");
			}
		}
	}

	@Override
	public Transport getTransport() {
		return Transport.SRT;
	}

	@Override
	protected void notifyDecoderReady() {
		srtDecoder.setReady();
	}

	@Override
	public void setRunningSCTPOverDTLS(boolean val) {
		runningSctpOverDtls = val;
	}



	/**
	 * Loops on accept until the listener is opened or closed. A successful accept hands the same
	 * socket to a ReceiveWorker and stops; exceptions are logged and the loop tries again.
	 */
	private class AcceptWorker implements Runnable {
		private final TargetSrtSocket socket;

		public AcceptWorker(TargetSrtSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			if (log.isDebugEnabled())
				log.debug("Trying to accept connection - start");
			while (!socket.isOpened()) {
				try {
					if (log.isDebugEnabled())
						log.debug("Trying to accept connection - waiting");
					boolean accepted = socket.accept();

					if (accepted) {
						if (log.isDebugEnabled())
							log.debug("Srt connection accepted");
						pollExecutor.execute(new ReceiveWorker(socket));
						break;
					} else {
						if (log.isDebugEnabled())
							log.debug("Srt connection is NOT accepted");
						if (socket.isClosed()) {
							if (log.isDebugEnabled())
								log.debug("Srt connection is closed");
							break;
						}
					}
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
			}
			if (log.isDebugEnabled())
				log.debug("Trying to accept connection - end");
		}
	}

	/**
	 * Reads while the socket is opened, decodes each chunk with the shared SrtDecoder and passes
	 * every decoded object to handleReceived with the socket's remote address. A failure in a read
	 * or in handling one object is logged and the loop continues.
	 */
	private class ReceiveWorker implements Runnable {
		private final SrtSocket socket;

		public ReceiveWorker(SrtSocket socket) {
			this.socket = socket;
		}


		@Override
		public void run() {
			if (log.isDebugEnabled())
				log.debug("SrtReceiverWorker: Srt opened: {}", socket.isOpened());
			while (socket.isOpened()) {
				try {
					// A fresh array per read matters because wrappedBuffer shares the array
					// instead of copying it, and queued buffers may still be read later by
					// receive.
					byte[] input = new byte[1456];
					int read = socket.read(input, input.length);
					if (read > 0) {
						if (log.isDebugEnabled()) {
							log.debug("Received from socket {} bytes", read);
						}

						ChannelBuffer buffer = ChannelBuffers.wrappedBuffer(input, 0, read);
						srtDecoder.decode(buffer).forEach(b -> {
							try {
								handleReceived(b, socket.getRemoteAddress());
							} catch (Exception ex) {
								log.error(ex.getMessage(), ex);
							}
						});

					}
				} catch (Throwable t) {
					log.error(t.getMessage(), t);
				}
			}
			if (log.isDebugEnabled())
				log.debug("SrtReceiverWorker end: Socket closed or is not opened");

		}

	}
}
