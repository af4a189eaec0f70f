/*
 * Carries ICE traffic over Netty UDP channels bound to one port: an IPv4 channel always, and an
 * IPv6 channel when StunUtil allows it. Datagrams pass through the pipeline built by
 * StunPipelineFactory, which delivers decoded objects to the inner ReceiveHandler. Raw buffers are
 * queued under a shared lock for the blocking receive call, while STUN, channel-data and ICE
 * messages go to the base-class handlers. Outgoing traffic, key changes and the decoder-ready
 * signal are routed to the channel matching the address family of the remote address, so
 * setCipherKeys and notifyDecoderReady need remoteAddress to be set first.
 */
package com.norvanix.ice.udp;

import com.norvanix.protocol.session.dtls.DtlsSession;
import com.norvanix.protocol.session.sctp.SctpSession;
import com.norvanix.protocol.message.ChannelData;
import com.norvanix.protocol.message.IceMessage;
import com.norvanix.concurrent.ExecutorFactory;
import com.norvanix.crypto.CryptoKeys;
import com.norvanix.ice.codec.MuxDecoder;
import com.norvanix.ice.codec.MuxEncoder;
import com.norvanix.ice.codec.StunPipelineFactory;
import com.norvanix.ice.Component;
import com.norvanix.ice.DecoderReadyEvent;
import com.norvanix.ice.StunSocketClosedException;
import com.norvanix.ice.StunUtil;
import com.norvanix.ice.socket.AbstractStunSocket;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.rtmfp.util.HexUtil;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.Inet6Address;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketTimeoutException;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.ice4j.Transport;
import org.ice4j.TransportAddress;
import org.ice4j.ice.Candidate;
import org.ice4j.ice.LocalCandidate;
import org.ice4j.ice.RemoteCandidate;
import org.ice4j.ice.harvest.NorvanixHostCandidateHarvester;
import org.ice4j.message.Message;
import org.jboss.netty.bootstrap.ConnectionlessBootstrap;
import org.jboss.netty.buffer.ChannelBuffer;
import org.jboss.netty.buffer.ChannelBuffers;
import org.jboss.netty.channel.Channel;
import org.jboss.netty.channel.ChannelHandlerContext;
import org.jboss.netty.channel.Channels;
import org.jboss.netty.channel.ExceptionEvent;
import org.jboss.netty.channel.FixedReceiveBufferSizePredictorFactory;
import org.jboss.netty.channel.MessageEvent;
import org.jboss.netty.channel.SimpleChannelUpstreamHandler;
import org.jboss.netty.channel.socket.DatagramChannelFactory;
import org.jboss.netty.channel.socket.nio.NioDatagramChannelFactory;
import org.jboss.netty.channel.socket.oio.OioDatagramChannelFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StunUdpSocket extends AbstractStunSocket {

	private static final Logger log = LoggerFactory.getLogger("StunUdpSocket");

	private static final String serviceName = "STUN-UDP";
	private final ConnectionlessBootstrap bootstrap;
	private final Channel ipv4Channel;
	private final TransportAddress ipv4Address;
	private final Channel ipv6Channel;
	private final TransportAddress ipv6Address;

	/**
	 * Shared by all instances and chosen once at class load: NIO when the ICE_UDP_NIO setting is
	 * on, otherwise blocking OIO, both backed by one STUN-UDP executor.
	 */
	private static DatagramChannelFactory channelFactory;

	static {
		final ExecutorService service = ExecutorFactory.newExecutor(serviceName);
		if (Settings.ICE_UDP_NIO.getValue()) {
			channelFactory = new NioDatagramChannelFactory(service);
		} else {
			channelFactory = new OioDatagramChannelFactory(service);
		}
	}



	/**
	 * Guards receivedBuffers and is the monitor receive waits on; the handler notifies one waiter
	 * per queued buffer, and close wakes all of them.
	 */
	private final Object lock = new Object();
	private DtlsSession dtlsSession;
	private SctpSession sctpSession;
	private LinkedList<ChannelBuffer> receivedBuffers = new LinkedList<>();
	private int soTimeout = 0;
	private ReceiveHandler receiveHandler = new ReceiveHandler();
	private boolean runningSctpOverDtls = false;

	public StunUdpSocket(int port, Component component) throws Exception {
		super(component);
		bootstrap = new ConnectionlessBootstrap(channelFactory);
		bootstrap.setPipeline(new StunPipelineFactory(receiveHandler, component.getParentStream().getParentAgent().getStunStack()).getPipeline());
		// Each datagram is read into a fixed 1500-byte buffer instead of one that Netty sizes
		// adaptively.
		bootstrap.setOption("receiveBufferSizePredictorFactory", new FixedReceiveBufferSizePredictorFactory(1500));
		InetSocketAddress ipv4Addr = new InetSocketAddress(NorvanixHostCandidateHarvester.getStunLocalAddress(), port);
		ipv4Channel = bootstrap.bind(ipv4Addr);
		ipv4Address = new TransportAddress(ipv4Addr, getTransport());

		// When IPv6 can't be used, the IPv6 channel and address stay null; selectChannel then
		// returns null for IPv6 peers, and send only logs a warning.
		if (StunUtil.canUseIPV6()) {
			String ipv6 = Settings.IP_V6.getValue();
			InetSocketAddress ipv6Addr = new InetSocketAddress(Inet6Address.getByName(ipv6), port);
			ipv6Channel = bootstrap.bind(ipv6Addr);
			ipv6Address = new TransportAddress(ipv6Addr, getTransport());
		} else {
			ipv6Channel = null;
			ipv6Address = null;
		}
	}

	@Override
	public void close() {
		super.close();
		log.info("Close socket");
		// Closing the channels stops delivery to ReceiveHandler; notifying the lock lets blocked
		// receive calls see closed and throw.
		ipv4Channel.close();
		if(ipv6Channel != null) {
		    ipv6Channel.close();
        }
		synchronized (lock) {
			lock.notifyAll();
		}
	}

	@Override
	protected LocalCandidate findLocalCandidate(RemoteCandidate remoteCandidate) {
        LocalCandidate localCandidate;
        // Picks the local candidate of the same address family as the remote host, e.g. an IPv6
        // remote host is matched against ipv6Address.
        if (remoteCandidate.getHostAddress().getAddress() instanceof Inet6Address)
            localCandidate = candidates.findLocalCandidate(ipv6Address);
        else
            localCandidate = candidates.findLocalCandidate(ipv4Address);
		return localCandidate;
	}

    @Override
    public void send(Object message, InetSocketAddress remoteAddress) {
        // While closed, messages are dropped without any log.
        if (!closed) {
            Channel channel = selectChannel(remoteAddress);
            if (channel != null) {
                // DatagramPackets are wrapped without copying, honouring their offset and length;
                // other objects are written into the pipeline as they are.
                if (message instanceof DatagramPacket) {
                    if (log.isDebugEnabled())
                        log.debug("SEND DTLS " + HexUtil.toHex(((DatagramPacket) message).getData()));
                    DatagramPacket packet = (DatagramPacket) message;
                    Channels.write(channel, ChannelBuffers.wrappedBuffer(packet.getData(), packet.getOffset(), packet.getLength()), remoteAddress);
                } else {
                    Channels.write(channel, message, remoteAddress);
                }
            } else {
                log.warn("Channel not exist for remote address " + remoteAddress);
            }
        }
    }

    private Channel selectChannel(InetSocketAddress remoteAddress) {
        Channel channel;
        if (remoteAddress.getAddress() instanceof Inet6Address)
            channel = ipv6Channel;
        else
            channel = ipv4Channel;
        return channel;
    }

    @Override
    public List<SocketAddress> getAvailableOrigins() {
        return candidates.getRemoteCandidates().stream().map(Candidate::getTransportAddress).collect(Collectors.toList());
    }

    @Override
	public SocketAddress getLocalAddress() {
		SocketAddress localAddress;
		// With no remote address there is no channel to choose, so a wildcard address with port 0
		// is returned.
		if(remoteAddress != null)
			localAddress = selectChannel(remoteAddress).getLocalAddress();
		else
			localAddress = new InetSocketAddress(0);
		return localAddress;
	}

	@Override
	public void receive(DatagramPacket p) throws IOException {
		if (closed) {
			throw new StunSocketClosedException("Udp Socket " + ipv4Address + " closed");
		}
		synchronized (lock) {
			try {
				if (log.isDebugEnabled()) {
					log.debug("Try to receive");
				}

				// Same single wait-and-retry as above: soTimeout 0 makes wait block until
				// notified, and after waking, closed and the queue are both checked again.
				if (!readBuffered(p)) {
                    lock.wait(soTimeout);
					if (closed) {
						throw new StunSocketClosedException("Udp Socket " + ipv4Address + " closed");
					}
					if (!readBuffered(p)) {
						if (log.isDebugEnabled()) {
							log.debug("Failed to receive");
						}
                        // When running SCTP over DTLS an empty wait returns normally with p
                        // unchanged instead of throwing a timeout.
                        if (!runningSctpOverDtls)
                            throw new SocketTimeoutException("Receive socket Timeout");

					}
				}
			} catch (InterruptedException e) {
				throw new StunSocketClosedException("Udp Socket " + ipv4Address + " closed");
			}

			if (log.isDebugEnabled()) {
				log.debug("Succeed to receive");
			}
		}
	}

	/**
	 * Copies the oldest queued buffer into p's array from offset 0 and sets p's length; the caller
	 * holds the lock, and p's array must be at least as long as the buffer.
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
		// Only the channel for the current remote address's family is rekeyed; the codecs are
		// fetched by the pipeline names mux_decoder and mux_encoder and then cast, so those names
		// and types must match the pipeline.
		Channel channel = selectChannel(remoteAddress);
		MuxDecoder decoder = (MuxDecoder) channel.getPipeline().get("mux_decoder");
		decoder.setClientKey(keys.getClientKey());
		decoder.setServerKey(keys.getServerKey());
		MuxEncoder encoder = (MuxEncoder) channel.getPipeline().get("mux_encoder");
		encoder.setClientKey(keys.getClientKey());
		encoder.setServerKey(keys.getServerKey());
	}

	@Override
	public Transport getTransport() {
		return Transport.UDP;
	}

	@Override
	protected void notifyDecoderReady() {
		// The ready signal travels upstream through the selected channel's pipeline as a
		// DecoderReadyEvent, starting at the first upstream handler.
		Channels.fireMessageReceived(selectChannel(remoteAddress), new DecoderReadyEvent());
	}

	@Override
	public void setRunningSCTPOverDTLS(boolean val) {
		runningSctpOverDtls = val;
	}


	/**
	 * Last upstream handler in the pipeline; it receives objects the codecs have already decoded
	 * and splits them between the receive queue and the base-class handlers.
	 */
	private class ReceiveHandler extends SimpleChannelUpstreamHandler {
		@Override
		public void messageReceived(ChannelHandlerContext ctx, MessageEvent e) throws Exception {
			if (log.isDebugEnabled()) {
				log.debug("Message received " + e.getMessage().getClass() + " from " + e.getRemoteAddress());
			}

			// Only raw buffers are queued, and each wakes one waiting receive; typed messages are
			// handled below after the lock is released.
			synchronized (lock) {
				if (e.getMessage() instanceof ChannelBuffer) {
					ChannelBuffer receivedBuffer = (ChannelBuffer) e.getMessage();
					receivedBuffers.add(receivedBuffer);
					lock.notify();
				}

			}
			if (e.getMessage() instanceof Message) {
				handleMessage((Message) e.getMessage(), e.getRemoteAddress());
			} else if (e.getMessage() instanceof ChannelData) {
				handleChannelData(e.getRemoteAddress(), (ChannelData) e.getMessage());
			} else if (e.getMessage() instanceof IceMessage) {
				handleIceMessage(e.getRemoteAddress(), (IceMessage)e.getMessage());
			}

		}

		@Override
		public void exceptionCaught(ChannelHandlerContext ctx, ExceptionEvent e) throws Exception {
			// Channel errors are logged and swallowed here: nothing is queued and the channel
			// stays open, so a waiting receive only ends on timeout or close.
			log.warn(ctx.getChannel() + " Failed to send or receive message", e.getCause());
			if (log.isDebugEnabled()) {
				log.debug(ctx.getChannel() + " Cause " + ExceptionUtils.getFullStackTrace(e.getCause()));
			}
		}

	}

}
