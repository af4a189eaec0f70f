/*
 * Serves HLS playlists for one requested stream by feeding that stream from the media engine into
 * an HLS segment writer. The constructor registers an engine connection. A playlist request in NEW
 * queues itself and calls init, which for a remote stream name first connects a remote agent;
 * initProvider then creates the writer and asks the engine to play. When the engine reports
 * PLAYING, the writer is attached and a timer polls until a playlist exists. onIoReady then
 * answers the queued requests and marks the provider ACTIVE, while shutdown answers waiting
 * requests with 404. State and the pending queue are only changed inside code synchronized on the
 * provider, including timer and writer callbacks.
 */
package com.norvanix.server.hls;

import com.norvanix.cdn.profile.IVideoStreamProfile;
import com.norvanix.cdn.profile.Profile;
import com.norvanix.cdn.profile.VideoStreamProfile;
import com.norvanix.concurrent.Scheduler;
import com.norvanix.media.codec.video.VideoCodec;
import com.norvanix.media.session.MediaSession;
import com.norvanix.media.session.MediaSessionRegistry;
import com.norvanix.media.output.ffmpeg.FFInitException;
import com.norvanix.media.output.ffmpeg.FFOutputWriterListener;
import com.norvanix.media.output.ffmpeg.IFFHLSOutputWriter;
import com.norvanix.media.output.ffmpeg.VideoConfig;
import com.norvanix.media.output.ffmpeg.WriteException;
import com.norvanix.media.output.hls.AbstractPlaylist;
import com.norvanix.media.output.hls.JavaHLSOutputWriter;
import com.norvanix.sdk.config.Config;
import com.norvanix.sdk.setting.Settings;
import com.norvanix.server.CdnRegistry;
import com.norvanix.server.client.TransferObject;
import com.norvanix.server.client.handler.MediaHandlerProxyCreator;
import com.norvanix.server.client.handler.wcs4.WCS4Handler;
import com.norvanix.server.commons.rmi.data.IContext;
import com.norvanix.server.commons.rmi.data.impl.AgentFilter;
import com.norvanix.server.commons.rmi.data.impl.Connection;
import com.norvanix.server.commons.rmi.data.impl.Stream;
import com.norvanix.server.commons.rmi.data.rest_config.RestMethodConfig;
import com.norvanix.server.commons.rmi.data.rest_config.RestPolicy;
import com.norvanix.server.commons.rmi.operations.exception.StreamNotFoundException;
import com.norvanix.server.hls2.Http1HlsHandler;
import com.norvanix.server.hls2.Http2StreamRequest;
import com.norvanix.server.hls2.HttpRequestContext;
import com.norvanix.server.hls2.HlsResponses;
import com.norvanix.server.hls2.RequestHandlerBase;
import com.norvanix.server.remote.RemoteAgent;
import com.norvanix.server.remote.RemoteAgentListener;
import com.norvanix.server.remote.RemoteAgents;
import com.norvanix.server.rmi.ManagerApiConnection;
import com.norvanix.util.TransferObjectConverter;
import com.norvanix.util.stream.StreamNames;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.jboss.netty.channel.MessageEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HLSStreamProvider implements HlsStream {
    
    private static final Logger log = LoggerFactory.getLogger("Netty4HLSStreamProvider");

    /**
     * Default SDP sent to the engine when playing: one H.264 video track and one audio track
     * offering three mpeg4-generic payload types at 48000, 32000 and 44100 Hz, both receive-only.
     */
    private static String hlsSdp = """
		v=0\r
		o=- 1988962254 1988962254 IN IP4 0.0.0.0\r
		c=IN IP4 0.0.0.0\r
		t=0 0\r
		a=sdplang:en\r
		m=video 0 RTP/AVP 112\r
		a=rtpmap:112 H264/90000\r
		a=fmtp:112 packetization-mode=1; profile-level-id=42001f\r
		a=recvonly\r
		m=audio 0 RTP/AVP 108 102 103\r
		a=rtpmap:108 mpeg4-generic/48000/2\r
		a=rtpmap:102 mpeg4-generic/32000/2\r
		a=rtpmap:103 mpeg4-generic/44100/2\r
		a=recvonly\r
		""";

	static {
		// Runs once when the class loads; configured hls.sdp text replaces the default, which is
		// passed as the fallback.
		hlsSdp = Config.getInstance().readConfigAsString("hls.sdp", hlsSdp);
	}

	private final String baseName;
	/**
	 * One engine handler per provider; every engine call passes this provider as the client.
	 */
	private final WCS4Handler wcs4Handler = MediaHandlerProxyCreator.getProxy(new WCS4Handler(), WCS4Handler.class);
	/** task queue, waiting for IO ready state */
	private final List<RequestHandlerBase> pendingRequests = new ArrayList<>();
	/**
	 * Maps a token to Optional.of(this) when authorized and Optional.empty() when refused, so both
	 * answers are cached; entries expire the configured number of seconds after being written, and
	 * values are soft references the GC may reclaim.
	 */
	private final Cache<String, Optional<HLSStreamProvider>> authCache;

	private Stream stream = new Stream();
	private HlsStreamState state = HlsStreamState.NEW;
	/**
	 * Written by touch without the lock and read through getLastActivityTime; volatile makes the
	 * latest write visible to other threads.
	 */
	private volatile long lastActivityTime = System.currentTimeMillis();
	private AbstractPlaylist playlist;
	private Timer ioTimer;
	private IFFHLSOutputWriter writer;
	/**
	 * Holds only the single writer, keyed by a default VideoStreamProfile.
	 */
	private Map<IVideoStreamProfile, IFFHLSOutputWriter> writersByProfile = new HashMap<>();
	/**
	 * Set when initProvider asks the engine to play; onIoReady measures the startup time from it.
	 */
	private long initStartTime = 0;

    /**
     * The media session id joins a random UUID to the client id; for example, base name cam1 gives
     * client id cam1-HLS and a session id ending in -cam1-HLS. The engine connection is opened
     * here, before any request can call init.
     */
    public HLSStreamProvider(String requestedStreamName) {
        baseName = HlsStream.toBaseName(requestedStreamName);
        String streamName = StreamNames.normalize(requestedStreamName);
        stream.setName(streamName);
        stream.setMediaSessionId(UUID.randomUUID() + "-" + getClientId());
        stream.setMediaProvider("HLS");
        stream.setMediaType("push");

        connectToServer();

		authCache = CacheBuilder.newBuilder().softValues()
				.expireAfterWrite(Settings.HLS_AUTH_TOKEN_CACHE.getValue(), TimeUnit.SECONDS)
				.build();
        
        if (log.isDebugEnabled()) log.debug("Created provider " + getProviderName() + " stream name " + streamName);
    }


    @Override
	public void messageReceived(MessageEvent event) {
	}

    @Override
	public synchronized void servePlaylist(RequestHandlerBase handler) {
    	touch();
    	
        switch (state) {
	        case NEW:
	        	//not started yet, add to pending
	        	pendingRequests.add(handler);
	        	init();
	        	break;
	        case INITIALIZING:
	        case WAIT_IO:
	        	//add request to pendng
	        	pendingRequests.add(handler);
	        	break;
	        case ACTIVE:
	        	sendPlaylist(handler, false);
	        	break;
	        case CLOSED:
	        	if (log.isDebugEnabled()) log.debug("Received request for " + getProviderName() + " in closed state!");
	        	handler.sendServerError();
	        	break;
        }
    }

	@Override
	public void messageSent(MessageEvent event) {
	}

	@Override
	public synchronized void serveDeltaPlaylist(RequestHandlerBase handler) {
    	touch();
    	
        switch (state) {
	        case NEW:
	        	pendingRequests.add(handler);
	        	init();
	        	break;
	        case INITIALIZING:
	        case WAIT_IO:
	        	//add request to pendng
	        	pendingRequests.add(handler);
	        	break;
	        case ACTIVE:
	        	sendPlaylist(handler, true);
	        	break;
	        case CLOSED:
	        	if (log.isDebugEnabled()) log.debug("Received request for " + getProviderName() + " in closed state!");
	        	handler.sendServerError();
	        	break;
        }
    }

	@Override
	public synchronized HlsStreamState getState() {
	    return state;
	}

	@Override
	public synchronized void init() {
        if (checkStreamAvailable(true)) {
        	initProvider();
        } else {
        	if (HlsStream.isRemoteStream(this.stream.getName())) {
        		//connect remote stream
        		try {
					connectStream(this.stream.getName());
				} catch (Exception e) {
					log.error("Failed to init HLS stream", e);
					shutdown();
				}
        	} else {
        		initProvider();
        	}
        }
	}

	public synchronized void initProvider() {
		if (log.isDebugEnabled()) log.debug("Init provider " + getProviderName() + " state " + getState());
		// The NEW guard means repeated calls, such as a retry after the remote agent already
		// exists, start the writer and the play request only once.
		if (checkStreamAvailable(false) && state.equals(HlsStreamState.NEW)) {
			state = HlsStreamState.INITIALIZING;
	        
	    	// This local variable shadows the field: it only supplies width and height for the
	    	// writer, while the field is the stream that gets played.
	    	Stream stream = createFeedStream();
	        
	        createWriter(stream);

	        // playing SDP to server
	        this.stream.setSdp(hlsSdp);
	        wcs4Handler.playStream(this, this.stream);
	        
	        initStartTime = System.currentTimeMillis();
		}
	}
    
    /**
	 * Checks if stream is available
	 * @param checkFeeder if false, the provider is shut down when the stream is not available
	 * @return true is stream is ready for playback
	 */
    private boolean checkStreamAvailable(boolean checkFeeder) {
   		// check if stream is available
        try {
			// A false answer is turned into a StreamNotFoundException so that it and any exception
			// from the check share one failure path.
			if (!wcs4Handler.availableStream(this, stream)) {
				throw new StreamNotFoundException("Stream not available, provider " + getProviderName());
			} else {
				return true;
			}
		} catch (Exception e) {
			log.info("Failed to check stream " + e.getMessage());
			if (log.isDebugEnabled()) log.debug(e.getMessage(), e);
			// Only the false path, used by initProvider, shuts down; init passes true so a missing
			// stream can still be fetched remotely.
			if (!checkFeeder) {
				shutdown();
			}
     		return false;
		}
    }

	public void connectStream(String remoteStreamName) throws Exception {
		AgentFilter filter = new AgentFilter(remoteStreamName, remoteStreamName, remoteStreamName);
		// An agent already registered for this name is reused and initProvider runs directly; the
		// same name fills all three filter fields.
		if (RemoteAgents.exists(filter)) {
			//already exist, retry
			if (log.isDebugEnabled()) log.debug("Agent " + remoteStreamName + " already exist");
			initProvider();
		} else {

			//simple play
			RemoteAgents.connect(filter, new RemoteAgentListener() {
				@Override
				public void onReadyToPlay(RemoteAgent source, String streamName) {
					// Play and initProvider run on the Scheduler with zero delay instead of inside
					// the agent callback.
					Scheduler.schedule(() -> {
						source.play();
						initProvider();
					}, 0l);
				}

				// Every failure or shutdown callback of the agent ends the provider.
				@Override
				public void onNotFound(String streamName) {
					log.warn("Stream " + streamName + " not found");
					shutdown();
				}

				@Override
				public void onConnectionFailed() {
					log.warn("Failed to connect to " + remoteStreamName);
					shutdown();
				}

				@Override
				public void onPlayFailed(String reason) {
					log.error("Failed to play stream " + baseName + ", cause " + reason);
					shutdown();
				}

				@Override
				public void onShutdown() {
					shutdown();
				}
			});
		}
	}

	private Stream createFeedStream() {
		Stream stream = new Stream();
    //try fing stream by CDN
    if (CdnRegistry.getInstance().hasProfile(this.stream.getName())) {
    	Profile profile = CdnRegistry.getInstance().getProfile(this.stream.getName());
    	if (log.isDebugEnabled()) log.debug("CDN stream profile " + profile);
    	if (profile.getVideo() != null) {
    		stream.setWidth(profile.getVideo().getWidth());
    		stream.setHeight(profile.getVideo().getHeight());
    	}
    } else {
    	MediaSession session = MediaSessionRegistry.getInstance().getSession(this.stream.getName());
    	stream = session.getStream();
    }
    
		if (log.isDebugEnabled()) log.debug("Provider " + getProviderName() + " feeding stream " + stream);
    return stream;
	}

	private void connectToServer() {
        Connection connection = new Connection();
        List<String> mediaProviders = new ArrayList<String>();
        mediaProviders.add("HLS");
        connection.setMediaProviders(mediaProviders);
        // The connection announces HLS as its media provider, uses the configured player size and
        // carries the CDN client ACL under the configured property name.
        connection.setAppCallbackClass("com.norvanix.server.client.handler.wcs4.WCS4CallbackHandler");
        connection.setWidth(Settings.HLS_PLAYER_WIDTH.getValue());
        connection.setHeight(Settings.HLS_PLAYER_HEIGHT.getValue());
        connection.setCustom(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), CdnRegistry.getInstance().getClientAcl());
        
        //connect to server
        wcs4Handler.connection(this, connection);

        log.info("HLS connected to server, id:" + getClientId());
    }
    
    private void sendPlaylist(RequestHandlerBase handler, boolean delta) {
    	List<RequestHandlerBase> handlers = new ArrayList<>();
    	handlers.add(handler);
		sendPlaylist(handlers, delta);
	}

	/**
	 * Picks the full or delta text once, encodes it as UTF-8 once and sends the same bytes to
	 * every handler; a failure on one handler is logged and the rest are still served.
	 */
	private synchronized void sendPlaylist(List<RequestHandlerBase> handlers, boolean delta) {
		touch();

    	String playlistSource = null;
    	
    	if (delta) {
    		playlistSource = playlist.getDeltaPlaylist();
    	} else {
    		playlistSource = playlist.getPlaylist();
    	}
    	
        if (playlistSource != null) {
        	if (log.isDebugEnabled()) log.debug("Found requested stream playlist " + playlistSource);
            byte[] playlist = playlistSource.getBytes(StandardCharsets.UTF_8);
            for (RequestHandlerBase handler : handlers) {
            	try {
            		// HTTP/2 streams get a plain byte response; any other handler is treated as an
            		// HTTP/1 context, whose connection is closed after the response unless the
            		// request is persistent.
            		if (handler instanceof Http2StreamRequest) {
            			Http2StreamRequest h = (Http2StreamRequest)handler;
            			HlsResponses.sendBytes(h, "application/vnd.apple.mpegurl", playlist);
            		} else {
            			HttpRequestContext ctx = (HttpRequestContext)handler;
            			Http1HlsHandler.sendResource(ctx.getContext(), ctx.getRequest(), "application/vnd.apple.mpegurl", playlist, !Http1HlsHandler.isPersistent(ctx.getRequest()));
            			//add to hls stream list if persistent connection
                    	if (Http1HlsHandler.isPersistent(ctx.getRequest())) {
                    		// Persistent HTTP/1 channels are kept as subscribers in the stream
                    		// registry.
                    		HlsSubscriber subscriber = new HlsSubscriber(handler.getContext().channel());
                    		HlsStreamRegistry.getInstance().register(subscriber);
                    	}
            		}
        		} catch (Throwable t) {
        			log.error("Failed to provide stream to " + handler.getContext().channel().remoteAddress() + " provider " + getProviderName(), t);
        		}
            }
        } else {
        	//not found
        	new ArrayList<>(handlers).forEach(h -> {
				h.sendNotFound();
			});
        	
        	log.error("Playlist doesn't exist!, provider " + getProviderName() + " stream " + stream.getName());
        }
    }
    
    @Override
	public synchronized void call(String methodName, Object... args) {
        if (log.isDebugEnabled()) log.debug("Provider " + getProviderName() + " received message from engine " + methodName);
        if ("notifyStreamStatusEvent".equals(methodName)) {
            Stream streamInfo = TransferObjectConverter.toStream((TransferObject) args[0]);
            this.stream = streamInfo;
            log.info("Provider " + getProviderName() + " notifyStreamStatusEvent: " + streamInfo);
            
			switch (streamInfo.getStatus()) {
				case PLAYING:
					// PLAYING acts only while INITIALIZING; the writer may already be running if
					// the preloader started it in createWriter.
					if (state == HlsStreamState.INITIALIZING) {
						if (!writer.isStarted()) {
							writer.start();
						}
						// A failed attach is only logged; the timer below still starts and polls.
						if (!wcs4Handler.setHLSOutputWriter(this, streamInfo, writer)) {
							log.error("Provider " + getProviderName() + " failed to set writer");
						}
						
						//wait until  stream is avail
						ioTimer = new Timer(baseName + "-HLS-IO");
						ioTimer.scheduleAtFixedRate(new TimerTask() {
							
							@Override
							public void run() {
								if (log.isDebugEnabled()) log.debug("Provider " + getProviderName() + " check stream io");
								if (playlist.getPlaylist() != null) {
									onIoReady();
									cancel();
									ioTimer.cancel();
								} else {
									if (getState() == HlsStreamState.CLOSED) {
										log.warn("Provider " + getProviderName() + " closed before IO");
										cancel();
										ioTimer.cancel();
									}
								}
							}
						}, 1000, 1000);
					}
					break;
				case STOPPED:
				// A stopped or failed stream closes the provider.
				case FAILED:
					this.shutdown();
					break;
				default:
					break;
			}
        }
        
        if ("notifyVideoFormat".equals(methodName)) {
        	TransferObject event = (TransferObject) args[0];
            int newWidth = event.getInteger("streamerVideoWidth");
            int newHeight = event.getInteger("streamerVideoHeight");
			stream.setWidth(newWidth);
			stream.setHeight(newHeight);
        }
    }
    
	private void createWriter(Stream stream) {
		if (log.isDebugEnabled()) log.debug("Create writer, provider " + getProviderName());
    	// make playlist directory
        String outputDir = HlsStream.getDirName(this.stream.getName(), false);
        String fullOutputDir = Config.getFullPath(Settings.HLS_DIR.getValue() + "/" + outputDir + "/");
        File file = new File(fullOutputDir);
        file.mkdirs();

        String playlistPath = fullOutputDir + outputDir;
        VideoConfig config = new VideoConfig(new VideoCodec());
        config.setWidth(stream.getWidth());
        config.setHeight(stream.getHeight());
        // Init and write failures are only logged; they do not change the provider state.
        FFOutputWriterListener listener = new FFOutputWriterListener() {
			
			@Override
			public void initFailed(FFInitException ffie) {
				log.error("HLS init failed, provider " + getProviderName(), ffie);
			}
			
			@Override
			public void writeFailed(WriteException we) {
				log.error("HLS write failed, provider " + getProviderName(), we);
			}
			
			@Override
			public void started() {
				if (log.isDebugEnabled()) log.debug("Writer started, provider " + getProviderName());
				// May run on the writer's thread. The provider lock is held from answering the
				// queued requests to clearing them, so that none queued meanwhile is dropped.
				synchronized (HLSStreamProvider.this) {
					sendPlaylist(pendingRequests, false);
					pendingRequests.clear();
				}
			}
		};
		// The low-latency setting chooses the writer kind; its playlist object is kept so requests
		// are answered from it directly.
		writer = IFFHLSOutputWriter.buildWriter(Settings.HLS_LL_ENABLED.getValue(), this.stream.getName(), playlistPath, this.stream.getMediaSessionId(), null, config, listener);
		
		writersByProfile.put(new VideoStreamProfile(), writer);

		playlist = writer.getPlaylist();
		// With the preloader on, the writer starts at once; otherwise it starts when the engine
		// reports PLAYING.
		if (Settings.HLS_PRELOADER_ENABLED.getValue()) {
			writer.start();
		}
		if (log.isDebugEnabled()) log.debug("Writer created, provider " + getProviderName());
	}
	
	@Override
	public void touch() {
		lastActivityTime = System.currentTimeMillis();
	}

	@Override
	public long getLastActivityTime() {
		return lastActivityTime;
	}

	@Override
	public synchronized void shutdown() {
		if (log.isDebugEnabled()) log.debug("Shutdown HLS provider " + getProviderName() + ", stream " + stream.getName() + ", state " + state);

		try {
			switch (state) {
			case NEW:
			case INITIALIZING:
			case WAIT_IO:
				//return 404
				for (RequestHandlerBase request : pendingRequests) {
					try {
						request.sendNotFound();
					} catch (Throwable t) {
						log.error("Failed to notify resource not found, client " + request.getContext().channel().remoteAddress(), t);
					}
				}
				pendingRequests.clear();
	        	break;
	        default:
	        	break;
			}
		} finally {
			//disc client
			try {
				if (wcs4Handler != null) wcs4Handler.disconnect(this, "Normal disconnect").get();
			} catch (Throwable e) {
				log.error("Failed to disconnect HLSProvider " + getClientId(), e);
			}
			state = HlsStreamState.CLOSED;
			HlsStreamRegistry.getInstance().remove(this);
			if ( writer != null && writer.isStarted()) {
				if (log.isDebugEnabled()) log.debug("Provider " + getProviderName() + " shutdown HLS writer");
				writer.shutdown();
			}
		}
	}

	@Override
	public Map<IVideoStreamProfile, IFFHLSOutputWriter> getWritersByProfile() {
		return this.writersByProfile;
	}

	private synchronized void onIoReady() {
		// Warns when more than 10 s passed since initProvider; for example, 12500 ms is reported
		// as 12 s by integer division.
		if (System.currentTimeMillis() - initStartTime > 10_000) {
			log.warn("Too long IO HLS initialization for " + getProviderName() + ", initialized in " + (System.currentTimeMillis() - initStartTime) / 1000 + " s");
		}
		// The queue may already be empty if the writer's started callback answered it.
		if (!pendingRequests.isEmpty()) {
			if (log.isDebugEnabled()) log.debug("IO ready, provide stream to waiting list, size "+pendingRequests.size()+" , initialized in " + (System.currentTimeMillis() - initStartTime) + " ms");
			
			sendPlaylist(pendingRequests, false);
		}
		pendingRequests.clear();
		// A shutdown that happened during polling keeps CLOSED instead of being overwritten.
		if (state != HlsStreamState.CLOSED) this.state = HlsStreamState.ACTIVE;
	}
	
	@Override
	public JavaHLSOutputWriter getJavaHLSOutputWriter() {
		return null;
	}

	@Override
	public IFFHLSOutputWriter getWriter(String name) {
		return writer;
	}

	@Override
	public String getProviderName() {
		// Remote streams are named by their full stream name, others by the base name.
		if (HlsStream.isRemoteStream(this.stream.getName())) {
			return this.stream.getName();
		}
		return this.baseName;
	}

	@Override
	public Stream getCurrentStream() {
		return stream;
	}

	@Override
	public int getPendingCount() {
		return pendingRequests.size();
	}

	@Override
	public void binaryCall(byte[] data) {

	}

	@Override
	public String getClientIp() {
		return null;
	}

	@Override
	public String getPageUrl() {
		return null;
	}

	@Override
	public void setPageUrl(String pageUrl) {
	}

	@Override
	public String getClientId() {
		// Also used inside the media session id and as the REST session id.
		return baseName + "-HLS";
	}

	@Override
	public void setClientId(String clientId) {
	}

	@Override
	public String getInternalUrl() {
		return null;
	}

	@Override
	public void disconnect(int code, String reason) {
	}

	@Override
	public String getAppKey() {
		return "defaultApp";
	}

	@Override
	public void setAppKey(String appKey) {
	}

	@Override
	public Map<String, RestMethodConfig> getRestClientConfig() {
		// Built fresh on each call; status events go out as notifications, and playHLS requests
		// exclude the listed stream fields.
		Map<String, RestMethodConfig> map = new HashMap<String, RestMethodConfig>();
		RestMethodConfig notifyConfig = new RestMethodConfig();
		notifyConfig.setRestPolicy(RestPolicy.NOTIFY);
		map.put("ConnectionStatusEvent", notifyConfig);
		map.put("StreamStatusEvent", notifyConfig);

		RestMethodConfig config = new RestMethodConfig();
		config.setRestPolicy(RestPolicy.NOTIFY);

		String fields = "remoteMediaElementId,sdp,timeShift,published,hasVideo,hasAudio,status,record,width,height,bitrate,minBitrate,maxBitrate,quality,parentMediaSessionId,createDate,endDate,history";
		config.setRestExclude(fields);

		map.put("playHLS", config);

		return map;
	}

	@Override
	public void setRestClientConfig(Map<String, RestMethodConfig> map) {
	}

	@Override
	public <T extends IContext> T injectRestContext(T context) {
		context.setAppKey(getAppKey());
		context.setSessionId(getClientId());
		return context;
	}

	@Override
	public WCS4Handler getWcs4Handler() {
		return wcs4Handler;
	}

	@Override
	public boolean isAuthorized(String appKey, String token, String clientId) {
		// check our auth cache
		Optional<HLSStreamProvider> provider = authCache.getIfPresent(token);
		if (provider != null) {
			return provider.isPresent();
		}

		// cache miss, ask the manager API
		try {
			Stream playStream = stream.clone();
			Map<String, String> customStream = new HashMap<>();
			customStream.put(Settings.CLIENT_ACL_PROPERTY_NAME.getValue(), token);
			playStream.setCustom("custom", customStream);
			injectRestContext(playStream);
			playStream.setSessionId(clientId);
			playStream.setAppKey(appKey);

			Map<String, RestMethodConfig> restClientConfig = getRestClientConfig();

			Stream res = (Stream) ManagerApiConnection.instance().getApiMethodResult(restClientConfig, "playHLS", playStream, true);

			// A non-null result is cached as authorized; a null result or any error is cached as
			// refused until the entry expires.
			if (res != null) {
				authCache.put(token, Optional.of(this));
				return true;
			} else {
				authCache.put(token, Optional.empty());
				return false;
			}
		} catch (Throwable e) {
			if (log.isDebugEnabled()) log.warn(e.getMessage(), e);
			authCache.put(token, Optional.empty());
			return false;
		}
	}

}
