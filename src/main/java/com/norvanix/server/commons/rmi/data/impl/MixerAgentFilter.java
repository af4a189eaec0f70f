/*
 * Holds a mixer's settings as one bean on top of AgentFilter, so the same object also carries the
 * agent's uri and stream names. Every setting is a private field with a getter and setter pair,
 * and the setters store what they get with no range checks. Eleven fields start with explicit
 * defaults; the rest keep Java's defaults of 0, 0.0, false or null until set. The class adds no
 * behaviour of its own, so matching still goes through AgentFilter.matches, which compares only
 * the uri and the two stream names, never a mixer setting.
 */
package com.norvanix.server.commons.rmi.data.impl;

/**
 * The settings of a mixer, a bean (the offline mixer's YAML keys are its properties). The offline
 * mixer reads the audio output, idle timeout, input buffering, hasAudio/hasVideo and the grid
 * layout (mixerVideoWidth, mixerVideoHeight, mixerVideoGridLayoutPadding); the others are carried.
 */
public class MixerAgentFilter extends AgentFilter {
    /**
     * Kept as a free string rather than an enum, so any codec name, misspelt or not, is stored as
     * given.
     */
    private String audioMixerOutputCodec = "mpeg4-generic";
    /**
     * With the defaults of 44100 and 2 channels, one second of output holds 44100 × 2 = 88200
     * samples. Neither value is checked, so 0 or a negative number is stored as given.
     */
    private int audioMixerOutputSampleRate = 44100;
    private int audioMixerOutputChannels = 2;
    /**
     * The idle timeout default is ten times the input buffering default, 2000 against 200. Nothing
     * here ties the two together, so either can be set alone.
     */
    private int mixerIdleTimeout = 2000;
    private int mixerInBufferingMs = 200;
    /**
     * The defaults give a 1280 by 720 frame, a 16:9 shape. Nothing checks that the pair stays
     * positive or keeps that ratio when one side is set alone.
     */
    private int mixerVideoHeight = 720;
    private int mixerVideoWidth = 1280;
    /**
     * Grid padding starts at 8, while the other layout paddings in the int list below start at 0
     * because they have no initializer.
     */
    private int mixerVideoGridLayoutPadding = 8;
    /**
     * These two booleans start true, unlike each boolean in the list further down, which starts
     * false. A configuration that omits them reads as true for both.
     */
    private boolean hasAudio = true;
    private boolean hasVideo = true;
    /**
     * A free string like the audio codec, so its value is not checked here.
     */
    private String videoOutputCodec = "H264";
    /**
     * None of these ints has an initializer, so each reads 0 until its setter runs. A 0 from one
     * of their getters cannot be told apart from an explicit 0.
     */
    private int audioMixerMaxDelay, mixerActivityTimerCoolOffPeriod, mixerActivityTimerTimeout,
            mixerAudioOnlyHeight, mixerAudioOnlyWidth, mixerAudioSilenceThreshold,
            mixerAudioThreads, mixerFontSize, mixerFontSizeAudioOnly, mixerOutBufferInitialSize,
            mixerOutBufferStartSize, mixerOutBufferPollingTime, mixerOutBufferMaxBufferingsAllowed,
            mixerTextPaddingLeft, mixerTextPaddingRight, mixerTextPaddingTop,
            mixerTextPaddingBottom, mixerVoiceActivitySwitchDelay,
            mixerVoiceActivityFrameThickness, mixerVideoThreads, mixerVideoStableFpsThreshold,
            mixerVideoQuality, mixerVideoFps, mixerVideoGridLayoutMiddlePadding,
            mixerVideoDesktopLayoutPadding, mixerVideoDesktopLayoutInlinePadding,
            mixerVideoBufferLength, mixerVideoBitrateKbps, mixerThreadTimeoutMs, mixerTextCutTop,
            mixerMinimalFontSize, mixerTextOutsideFramePadding;
    /**
     * These strings start null, and a getter returns null for any of them that was never set, so
     * code that reads them must allow for null.
     */
    private String mixerAppName, mixerLayoutClass, mixerDesktopAlign, mixerTextColour,
            mixerTextBackgroundColour, mixerVoiceActivityColour, mixerVideoProfileLevel,
            mixerVideoLayoutDesktopKeyWord, background, watermark, mixerTextFont, mixerType,
            mixerTextAlign;
    /**
     * These booleans start false. As bean properties they read through is-getters, so the property
     * record maps to isRecord and setRecord.
     */
    private boolean mixerAudioOpusFloatCoding, mixerAutoScaleDesktop, mixerDebugMode,
            mixerMcuAudio, mixerMcuVideo, mixerMcuMultithreadedMix, mixerMcuMultithreadedDelivery,
            mixerOutBufferEnabled, mixerShowSeparateAudioFrame, mixerTextBulkWriteWithBuffer,
            mixerTextBulkWrite, mixerVoiceActivity, mixerUseSdpState, mixerTextDisplayRoom,
            mixerPruneStreams, mixerDisplayStreamName, mixerTextAutoscale, record, mixerRealtime,
            mixerVoiceActivityFramePositionInner, mixerVideoDesktopFullscreen;
    /**
     * Both thresholds and the opacity start at 0.0. No check keeps the lower threshold below the
     * upper one or the opacity within any range.
     */
    private double mixerIncomingTimeRateLowerThreshold, mixerIncomingTimeRateUpperThreshold,
            mixerTextBackgroundOpacity;

    /**
     * Passes null for the uri and both stream names, so AgentFilter.matches called on a fresh
     * instance accepts any other filter, since each null field counts as a match. Setting any of
     * the three narrows it. The no-argument form lets a bean reader create the object before
     * calling setters.
     */
    public MixerAgentFilter() {
        super(null, null, null);
    }

    public String getAudioMixerOutputCodec() { return audioMixerOutputCodec; }
    public void setAudioMixerOutputCodec(String value) { audioMixerOutputCodec = value; }
    /**
     * Returns 44100 until a setter replaces it; the channel getter below likewise returns 2.
     */
    public int getAudioMixerOutputSampleRate() { return audioMixerOutputSampleRate; }
    public void setAudioMixerOutputSampleRate(int value) { audioMixerOutputSampleRate = value; }
    public int getAudioMixerOutputChannels() { return audioMixerOutputChannels; }
    public void setAudioMixerOutputChannels(int value) { audioMixerOutputChannels = value; }
    public int getAudioMixerMaxDelay() { return audioMixerMaxDelay; }
    public void setAudioMixerMaxDelay(int value) { audioMixerMaxDelay = value; }
    public String getMixerAppName() { return mixerAppName; }
    public void setMixerAppName(String value) { mixerAppName = value; }
    public int getMixerActivityTimerCoolOffPeriod() { return mixerActivityTimerCoolOffPeriod; }
    public void setMixerActivityTimerCoolOffPeriod(int value) { mixerActivityTimerCoolOffPeriod = value; }
    public int getMixerActivityTimerTimeout() { return mixerActivityTimerTimeout; }
    public void setMixerActivityTimerTimeout(int value) { mixerActivityTimerTimeout = value; }
    public int getMixerAudioOnlyHeight() { return mixerAudioOnlyHeight; }
    public void setMixerAudioOnlyHeight(int value) { mixerAudioOnlyHeight = value; }
    public int getMixerAudioOnlyWidth() { return mixerAudioOnlyWidth; }
    public void setMixerAudioOnlyWidth(int value) { mixerAudioOnlyWidth = value; }
    /**
     * The bean property behind this is-getter is mixerAudioOpusFloatCoding: the is prefix is
     * dropped and the next letter lowered.
     */
    public boolean isMixerAudioOpusFloatCoding() { return mixerAudioOpusFloatCoding; }
    public void setMixerAudioOpusFloatCoding(boolean value) { mixerAudioOpusFloatCoding = value; }
    public String getMixerLayoutClass() { return mixerLayoutClass; }
    public void setMixerLayoutClass(String value) { mixerLayoutClass = value; }
    public int getMixerAudioSilenceThreshold() { return mixerAudioSilenceThreshold; }
    public void setMixerAudioSilenceThreshold(int value) { mixerAudioSilenceThreshold = value; }
    public int getMixerAudioThreads() { return mixerAudioThreads; }
    public void setMixerAudioThreads(int value) { mixerAudioThreads = value; }
    public boolean isMixerAutoScaleDesktop() { return mixerAutoScaleDesktop; }
    public void setMixerAutoScaleDesktop(boolean value) { mixerAutoScaleDesktop = value; }
    public boolean isMixerDebugMode() { return mixerDebugMode; }
    public void setMixerDebugMode(boolean value) { mixerDebugMode = value; }
    public String getMixerDesktopAlign() { return mixerDesktopAlign; }
    public void setMixerDesktopAlign(String value) { mixerDesktopAlign = value; }
    public int getMixerFontSize() { return mixerFontSize; }
    public void setMixerFontSize(int value) { mixerFontSize = value; }
    public int getMixerFontSizeAudioOnly() { return mixerFontSizeAudioOnly; }
    public void setMixerFontSizeAudioOnly(int value) { mixerFontSizeAudioOnly = value; }
    /**
     * Returns 2000 unless set. The setter accepts 0 or a negative value without complaint.
     */
    public int getMixerIdleTimeout() { return mixerIdleTimeout; }
    public void setMixerIdleTimeout(int value) { mixerIdleTimeout = value; }
    public int getMixerInBufferingMs() { return mixerInBufferingMs; }
    public void setMixerInBufferingMs(int value) { mixerInBufferingMs = value; }
    /**
     * The lower and upper thresholds are set independently, so a lower value above the upper one
     * is stored without error.
     */
    public double getMixerIncomingTimeRateLowerThreshold() { return mixerIncomingTimeRateLowerThreshold; }
    public void setMixerIncomingTimeRateLowerThreshold(double value) { mixerIncomingTimeRateLowerThreshold = value; }
    public double getMixerIncomingTimeRateUpperThreshold() { return mixerIncomingTimeRateUpperThreshold; }
    public void setMixerIncomingTimeRateUpperThreshold(double value) { mixerIncomingTimeRateUpperThreshold = value; }
    public boolean isMixerMcuAudio() { return mixerMcuAudio; }
    public void setMixerMcuAudio(boolean value) { mixerMcuAudio = value; }
    public boolean isMixerMcuVideo() { return mixerMcuVideo; }
    public void setMixerMcuVideo(boolean value) { mixerMcuVideo = value; }
    public boolean isMixerMcuMultithreadedMix() { return mixerMcuMultithreadedMix; }
    public void setMixerMcuMultithreadedMix(boolean value) { mixerMcuMultithreadedMix = value; }
    public boolean isMixerMcuMultithreadedDelivery() { return mixerMcuMultithreadedDelivery; }
    public void setMixerMcuMultithreadedDelivery(boolean value) { mixerMcuMultithreadedDelivery = value; }
    /**
     * Starts false, while the out-buffer sizes, polling time and limit below all start at 0 until
     * their setters run.
     */
    public boolean isMixerOutBufferEnabled() { return mixerOutBufferEnabled; }
    public void setMixerOutBufferEnabled(boolean value) { mixerOutBufferEnabled = value; }
    public int getMixerOutBufferInitialSize() { return mixerOutBufferInitialSize; }
    public void setMixerOutBufferInitialSize(int value) { mixerOutBufferInitialSize = value; }
    public int getMixerOutBufferStartSize() { return mixerOutBufferStartSize; }
    public void setMixerOutBufferStartSize(int value) { mixerOutBufferStartSize = value; }
    public int getMixerOutBufferPollingTime() { return mixerOutBufferPollingTime; }
    public void setMixerOutBufferPollingTime(int value) { mixerOutBufferPollingTime = value; }
    public int getMixerOutBufferMaxBufferingsAllowed() { return mixerOutBufferMaxBufferingsAllowed; }
    public void setMixerOutBufferMaxBufferingsAllowed(int value) { mixerOutBufferMaxBufferingsAllowed = value; }
    public boolean isMixerShowSeparateAudioFrame() { return mixerShowSeparateAudioFrame; }
    public void setMixerShowSeparateAudioFrame(boolean value) { mixerShowSeparateAudioFrame = value; }
    public String getMixerTextColour() { return mixerTextColour; }
    public void setMixerTextColour(String value) { mixerTextColour = value; }
    public boolean isMixerTextBulkWriteWithBuffer() { return mixerTextBulkWriteWithBuffer; }
    public void setMixerTextBulkWriteWithBuffer(boolean value) { mixerTextBulkWriteWithBuffer = value; }
    public boolean isMixerTextBulkWrite() { return mixerTextBulkWrite; }
    public void setMixerTextBulkWrite(boolean value) { mixerTextBulkWrite = value; }
    /**
     * A double, unlike the int paddings around it, so a value such as 0.5 keeps its fraction.
     */
    public double getMixerTextBackgroundOpacity() { return mixerTextBackgroundOpacity; }
    public void setMixerTextBackgroundOpacity(double value) { mixerTextBackgroundOpacity = value; }
    public String getMixerTextBackgroundColour() { return mixerTextBackgroundColour; }
    public void setMixerTextBackgroundColour(String value) { mixerTextBackgroundColour = value; }
    public int getMixerTextPaddingLeft() { return mixerTextPaddingLeft; }
    public void setMixerTextPaddingLeft(int value) { mixerTextPaddingLeft = value; }
    public int getMixerTextPaddingRight() { return mixerTextPaddingRight; }
    public void setMixerTextPaddingRight(int value) { mixerTextPaddingRight = value; }
    public int getMixerTextPaddingTop() { return mixerTextPaddingTop; }
    public void setMixerTextPaddingTop(int value) { mixerTextPaddingTop = value; }
    public int getMixerTextPaddingBottom() { return mixerTextPaddingBottom; }
    public void setMixerTextPaddingBottom(int value) { mixerTextPaddingBottom = value; }
    public int getMixerVoiceActivitySwitchDelay() { return mixerVoiceActivitySwitchDelay; }
    public void setMixerVoiceActivitySwitchDelay(int value) { mixerVoiceActivitySwitchDelay = value; }
    public int getMixerVoiceActivityFrameThickness() { return mixerVoiceActivityFrameThickness; }
    public void setMixerVoiceActivityFrameThickness(int value) { mixerVoiceActivityFrameThickness = value; }
    public String getMixerVoiceActivityColour() { return mixerVoiceActivityColour; }
    public void setMixerVoiceActivityColour(String value) { mixerVoiceActivityColour = value; }
    public int getMixerVideoThreads() { return mixerVideoThreads; }
    public void setMixerVideoThreads(int value) { mixerVideoThreads = value; }
    public boolean isMixerVoiceActivity() { return mixerVoiceActivity; }
    public void setMixerVoiceActivity(boolean value) { mixerVoiceActivity = value; }
    public int getMixerVideoStableFpsThreshold() { return mixerVideoStableFpsThreshold; }
    public void setMixerVideoStableFpsThreshold(int value) { mixerVideoStableFpsThreshold = value; }
    public int getMixerVideoQuality() { return mixerVideoQuality; }
    public void setMixerVideoQuality(int value) { mixerVideoQuality = value; }
    public String getMixerVideoProfileLevel() { return mixerVideoProfileLevel; }
    public void setMixerVideoProfileLevel(String value) { mixerVideoProfileLevel = value; }
    public String getMixerVideoLayoutDesktopKeyWord() { return mixerVideoLayoutDesktopKeyWord; }
    public void setMixerVideoLayoutDesktopKeyWord(String value) { mixerVideoLayoutDesktopKeyWord = value; }
    /**
     * Returns 720 unless set. The width getter below returns 1280, and the grid padding getter
     * returns 8.
     */
    public int getMixerVideoHeight() { return mixerVideoHeight; }
    public void setMixerVideoHeight(int value) { mixerVideoHeight = value; }
    public int getMixerVideoWidth() { return mixerVideoWidth; }
    public void setMixerVideoWidth(int value) { mixerVideoWidth = value; }
    public int getMixerVideoGridLayoutPadding() { return mixerVideoGridLayoutPadding; }
    public void setMixerVideoGridLayoutPadding(int value) { mixerVideoGridLayoutPadding = value; }
    /**
     * Returns 0 unless set, since mixerVideoFps has no initializer; the same holds for the bitrate
     * and quality getters nearby.
     */
    public int getMixerVideoFps() { return mixerVideoFps; }
    public void setMixerVideoFps(int value) { mixerVideoFps = value; }
    public int getMixerVideoGridLayoutMiddlePadding() { return mixerVideoGridLayoutMiddlePadding; }
    public void setMixerVideoGridLayoutMiddlePadding(int value) { mixerVideoGridLayoutMiddlePadding = value; }
    public int getMixerVideoDesktopLayoutPadding() { return mixerVideoDesktopLayoutPadding; }
    public void setMixerVideoDesktopLayoutPadding(int value) { mixerVideoDesktopLayoutPadding = value; }
    public int getMixerVideoDesktopLayoutInlinePadding() { return mixerVideoDesktopLayoutInlinePadding; }
    public void setMixerVideoDesktopLayoutInlinePadding(int value) { mixerVideoDesktopLayoutInlinePadding = value; }
    public int getMixerVideoBufferLength() { return mixerVideoBufferLength; }
    public void setMixerVideoBufferLength(int value) { mixerVideoBufferLength = value; }
    public int getMixerVideoBitrateKbps() { return mixerVideoBitrateKbps; }
    public void setMixerVideoBitrateKbps(int value) { mixerVideoBitrateKbps = value; }
    public boolean isMixerUseSdpState() { return mixerUseSdpState; }
    public void setMixerUseSdpState(boolean value) { mixerUseSdpState = value; }
    public int getMixerThreadTimeoutMs() { return mixerThreadTimeoutMs; }
    public void setMixerThreadTimeoutMs(int value) { mixerThreadTimeoutMs = value; }
    public boolean isMixerTextDisplayRoom() { return mixerTextDisplayRoom; }
    public void setMixerTextDisplayRoom(boolean value) { mixerTextDisplayRoom = value; }
    public int getMixerTextCutTop() { return mixerTextCutTop; }
    public void setMixerTextCutTop(int value) { mixerTextCutTop = value; }
    public boolean isMixerPruneStreams() { return mixerPruneStreams; }
    public void setMixerPruneStreams(boolean value) { mixerPruneStreams = value; }
    public boolean isMixerDisplayStreamName() { return mixerDisplayStreamName; }
    public void setMixerDisplayStreamName(boolean value) { mixerDisplayStreamName = value; }
    public boolean isMixerTextAutoscale() { return mixerTextAutoscale; }
    public void setMixerTextAutoscale(boolean value) { mixerTextAutoscale = value; }
    public String getBackground() { return background; }
    public void setBackground(String value) { background = value; }
    /**
     * The isHasAudio and setHasAudio pair makes a bean property named hasAudio: the is prefix is
     * dropped and the next letter lowered. isHasVideo likewise gives hasVideo.
     */
    public boolean isHasAudio() { return hasAudio; }
    public void setHasAudio(boolean value) { hasAudio = value; }
    public boolean isHasVideo() { return hasVideo; }
    public void setHasVideo(boolean value) { hasVideo = value; }
    /**
     * Starts false like the other listed booleans; the bean property name here is record.
     */
    public boolean isRecord() { return record; }
    public void setRecord(boolean value) { record = value; }
    public String getWatermark() { return watermark; }
    public void setWatermark(String value) { watermark = value; }
    public boolean isMixerRealtime() { return mixerRealtime; }
    public void setMixerRealtime(boolean value) { mixerRealtime = value; }
    public String getMixerTextFont() { return mixerTextFont; }
    public void setMixerTextFont(String value) { mixerTextFont = value; }
    public int getMixerMinimalFontSize() { return mixerMinimalFontSize; }
    public void setMixerMinimalFontSize(int value) { mixerMinimalFontSize = value; }
    public boolean isMixerVoiceActivityFramePositionInner() { return mixerVoiceActivityFramePositionInner; }
    public void setMixerVoiceActivityFramePositionInner(boolean value) { mixerVoiceActivityFramePositionInner = value; }
    public String getMixerType() { return mixerType; }
    public void setMixerType(String value) { mixerType = value; }
    public int getMixerTextOutsideFramePadding() { return mixerTextOutsideFramePadding; }
    public void setMixerTextOutsideFramePadding(int value) { mixerTextOutsideFramePadding = value; }
    public String getMixerTextAlign() { return mixerTextAlign; }
    public void setMixerTextAlign(String value) { mixerTextAlign = value; }
    public boolean isMixerVideoDesktopFullscreen() { return mixerVideoDesktopFullscreen; }
    public void setMixerVideoDesktopFullscreen(boolean value) { mixerVideoDesktopFullscreen = value; }
    /**
     * Returns "H264" until set. Like the other string setters, setVideoOutputCodec also accepts
     * null, after which this returns null.
     */
    public String getVideoOutputCodec() { return videoOutputCodec; }
    public void setVideoOutputCodec(String value) { videoOutputCodec = value; }
}
