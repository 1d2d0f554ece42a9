/*
 * Bundles a kind code with a target and an argument, so one Runnable type can carry many small
 * jobs for executors and handlers; run() switches on kind, casts target and argument to the types
 * that branch expects, and does the job on the calling thread. The branches cover audio source
 * buffers and release, GL surface setup, locked and stream reads, Flutter method calls, handling
 * of incoming RTSP messages and socket writes, recorder state changes, and forwarding to listeners
 * and helper classes. Nothing is kept between runs beyond the three final fields; each branch
 * works only on the objects passed in.
 */
package app.media;

import camerasession.Configuration;
import camerasession.InputSurfaceRequest;
import camerasession.SessionConfigHolder;

import camerabase.LiveObservable;
import camerabase.ObservableBase;
import camerabase.SurfaceProviderHandle;
import camerabase.SyncRunner;

import basics.Checks;
import basics.Logger;
import basics.LongObjectPair;

import immutables.ArrayFixedList;
import immutables.FixedMap;

import videorecord.RecordEvent;
import videorecord.VideoPipeline;
import videorecord.VideoSourceState;
import videorecord.VideoSurfaceNode;

import layoutowner.LayoutOwner;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.util.Size;
import android.util.SparseArray;
import android.view.Surface;

import androidx.media3.ui.PlayerView;

import com.adapty.internal.crossplatform.ui.AdaptyUiActivity;
import com.adapty.internal.crossplatform.ui.AdaptyUiOnboardingActivity;
import com.adapty.internal.crossplatform.ui.CrossplatformUiHelper;
import com.adapty.ui.AdaptyUI;
import com.adapty.ui.internal.cache.CacheCleanupService;
import com.adapty.ui.internal.utils.UtilsKt;
import com.adapty.utils.AdaptyLogLevel;
import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.cloudwebrtc.webrtc.utils.AnyThreadResult;
import com.cloudwebrtc.webrtc.utils.AnyThreadSink;

import io.flutter.plugin.common.MethodChannel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.regex.Matcher;

import kotlin.jvm.functions.Function0;

// Runs one of several deferred actions, selected by kind, on target and argument.
public final class TaskRunnable implements Runnable {

    /**
     * Selects the branch in run(); kinds 0 to 28 each have their own case, and any other value,
     * such as 29, falls to the default branch.
     */
    public final int kind;
    /**
     * Cast to the type the chosen branch expects; a target or argument of the wrong type throws
     * ClassCastException only when run() executes, not at construction.
     */
    public final Object target;
    public final Object argument;

    public TaskRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    /**
     * Body of kind 19. Teardown happens only when the source's state ordinal is 0 or 1; any other
     * ordinal skips it. Either way the completer taken from the argument is completed, with null
     * on success or with whatever Throwable the teardown threw.
     */
    private final void releaseSource() {
        audiosource.AudioSource source = (audiosource.AudioSource) this.target;
        futures.Completer completer = (futures.Completer) this.argument;
        try {
            int stateOrdinal = source.state.ordinal();
            if (stateOrdinal == 0 || stateOrdinal == 1) {
                // The buffer provider is detached and the read loop's stopped flag raised before
                // the stream shutdown is queued and reading stops; the state becomes RELEASED only
                // after all of these.
                source.setBufferProvider(null);
                source.readLoop.stopped.getAndSet(true);
                audiosource.AudioStream audioStream = source.audioStream;
                // Only the first release schedules the stream shutdown.
                if (!audioStream.released.getAndSet(true)) {
                    // The shutdown runs later on the stream's own executor as AudioStreamTask kind
                    // 3, not on this thread.
                    audioStream.executor.execute(new audiosource.AudioStreamTask(audioStream, 3));
                }
                source.stopReading();
                source.setState(audiosource.AudioSourceState.RELEASED);
            }
            completer.set(null);
        } catch (Throwable throwable) {
            completer.setException(throwable);
        }
    }

    @Override
    public final void run() {
        // Every case casts first and returns after its work, so a kind whose target or argument
        // has the wrong type throws before any work is done.
        switch (this.kind) {
            case 0:
                {
                    PlayerView view = (PlayerView) this.target;
                    Bitmap bitmap = (Bitmap) this.argument;
                    // The view and bitmap are passed on unchanged to PlayerView.a.
                    PlayerView.a(view, bitmap);
                    return;
                }
            case 1:
                {
                    surfaceeffects.SurfaceProcessor cameraRenderer = (surfaceeffects.SurfaceProcessor) this.target;
                    InputSurfaceRequest surfaceRequest = (InputSurfaceRequest) this.argument;

                    // The counter rises before the initialized and GL-thread checks, so it is
                    // raised even when one of them throws.
                    cameraRenderer.inputSurfaceCount++;

                    surfaceeffects.GlRenderer renderTarget = cameraRenderer.renderer;
                    boolean primary = surfaceRequest.primary;
                    Size resolution = surfaceRequest.resolution;

                    // Both checks must pass before any SurfaceTexture is made from the renderer's
                    // texture ids.
                    glsupport.GlUtils.checkInitialized(renderTarget.initialized, true);
                    glsupport.GlUtils.checkGlThread(renderTarget.glThread);

                    // Primary requests bind the renderer's primary texture id and all others the
                    // secondary one; the buffer size follows the request, so a 1280x720 request
                    // gives a 1280 by 720 buffer.
                    SurfaceTexture surfaceTexture =
                            new SurfaceTexture(primary ? renderTarget.primaryTextureId : renderTarget.secondaryTextureId);
                    surfaceTexture.setDefaultBufferSize(
                            resolution.getWidth(), resolution.getHeight());

                    Surface surface = new Surface(surfaceTexture);
                    // The surface is handed over with the GL executor and a releaser built from
                    // the processor, the texture and the surface.
                    surfaceRequest.provideSurface(surface, cameraRenderer.glExecutor, new surfaceeffects.InputSurfaceReleaser(cameraRenderer, surfaceTexture, surface));

                    // Only the secondary texture gets a frame-available listener, the processor
                    // itself on the GL handler; the primary texture is stored with no listener.
                    if (primary) {
                        cameraRenderer.primaryTexture = surfaceTexture;
                    } else {
                        cameraRenderer.secondaryTexture = surfaceTexture;
                        surfaceTexture.setOnFrameAvailableListener(cameraRenderer, cameraRenderer.glHandler);
                    }
                    return;
                }
            case 2:
                {
                    surfaceeffects.SurfaceProcessor outputRenderer = (surfaceeffects.SurfaceProcessor) this.target;
                    surfaceoutput.OutputSurface outputHandle = (surfaceoutput.OutputSurface) this.argument;

                    // The output is asked for its surface with a kind-2 MultiConsumer over the
                    // processor and this output, tied to the GL executor.
                    Surface surface = outputHandle.getSurface(outputRenderer.glExecutor, new functions.MultiConsumer(2, outputRenderer, outputHandle));
                    outputRenderer.renderer.registerOutputSurface(surface);
                    // The surface is recorded against its output handle, so a later lookup by
                    // handle finds the same surface the renderer registered.
                    outputRenderer.outputSurfaces.put(outputHandle, surface);
                    return;
                }
            case 3:
                {
                    // Target is the runner whose tracker and lock are used; argument is the
                    // TaskRunnable to run under that lock.
                    SyncRunner streamJanitor = (SyncRunner) this.target;
                    TaskRunnable delayedTask = (TaskRunnable) this.argument;

                    ((streamsync.StateTracker) streamJanitor.stateTracker).update();
                    streamsync.LockHolder disconnectLock = (streamsync.LockHolder) streamJanitor.lockHolder;

                    // prepare and the delayed task both run while this monitor is held and on this
                    // thread, so other code synchronizing on the same lock waits until the task
                    // finishes.
                    synchronized (disconnectLock.lock) {
                        disconnectLock.prepare();
                        delayedTask.run();
                    }
                    return;
                }
            case 4:
                {
                    streamsync.StreamReader streamReader = (streamsync.StreamReader) this.target;
                    playerimpl.ReadHolder readHolder = (playerimpl.ReadHolder) this.argument;
                    // The read result, taken with the reader's read mode and 0 as third argument,
                    // replaces whatever lastResult held.
                    streamReader.lastResult.set(streamReader.read(readHolder, streamReader.readMode, 0));

                    return;
                }
            case 5:
                {
                    flutterbridge.MethodSender methodSender = (flutterbridge.MethodSender) this.target;
                    flutterbridge.PendingCall methodCall = (flutterbridge.PendingCall) this.argument;

                    MethodChannel channel = methodSender.channel;
                    // With no channel the call is dropped silently; with one, the two-argument
                    // invokeMethod sends it without a result callback, so no reply comes back
                    // here.
                    if (channel != null) {
                        channel.invokeMethod(methodCall.method, methodCall.arguments);
                    }

                    return;
                }
            case 6:
                {
                    // Handles one incoming RTSP message given as its lines: element 0 is the start
                    // line, header lines follow up to the first empty string, and the rest is the
                    // body. A start line matching the status pattern is treated as a response;
                    // anything else is parsed as a request.
                    callbacks.PairedCallback rtspClient = (callbacks.PairedCallback) this.target;
                    immutables.FixedList incomingMessage = (immutables.FixedList) this.argument;

                    // The pair's second element is the session whose state this branch reads and
                    // changes; getClass below throws NullPointerException if it is null.
                    rtsp.RtspClient rtspSession = (rtsp.RtspClient) rtspClient.second;

                    rtspSession.getClass();
                    rtspmessaging.MessageTriple responseSender = rtspSession.messageSender;
                    SparseArray pendingRequests = rtspSession.pendingRequests;
                    if (rtsp.RtspMessageUtil.STATUS_LINE_PATTERN.matcher((CharSequence) incomingMessage.get(0)).matches()) {
                        // A response to one of our requests.
                        Matcher statusMatcher = rtsp.RtspMessageUtil.STATUS_LINE_PATTERN.matcher((CharSequence) incomingMessage.get(0));
                        Checks.checkArgument(statusMatcher.matches());
                        int statusCode = Integer.parseInt(statusMatcher.group(1));

                        // headerEnd must be positive: indexOf returns -1 when no empty line
                        // exists, which checkArgument rejects. For lines [status, "CSeq: 3", "",
                        // "v=0"] headerEnd is 2, the headers are element 1 and the body is element
                        // 3.
                        int headerEnd = incomingMessage.indexOf("");
                        Checks.checkArgument(headerEnd > 0);

                        rtsp.RtspHeadersBuilder headersBuilder = new rtsp.RtspHeadersBuilder();
                        headersBuilder.addAll(incomingMessage.subList(1, headerEnd));
                        rtsp.RtspHeaders headers = new rtsp.RtspHeaders(headersBuilder);
                        String messageBody = new LineJoiner(rtsp.RtspMessageUtil.LINE_SEPARATOR).join(incomingMessage.subList(headerEnd + 1, incomingMessage.size()));

                        // CSeq is parsed outside the try below, so a missing or non-numeric value
                        // throws NumberFormatException out of run() instead of reaching
                        // dispatchRtspError.
                        int cseq = Integer.parseInt(headers.get("CSeq"));

                        sessioninfo.SessionInfoListener sessionListener = rtspSession.sessionInfoListener;
                        rtsp.RtspRequest pending = (rtsp.RtspRequest) pendingRequests.get(cseq);

                        // A CSeq with no pending request is ignored; a matched one is removed
                        // first, so a repeated response with the same CSeq is ignored too.
                        if (pending != null) {
                            pendingRequests.remove(cseq);

                            int method = pending.method;

                            try {
                                // On 200 the work depends on the method of the request answered:
                                // several methods need nothing, and an unlisted one throws
                                // IllegalStateException, which the catch below does not cover.
                                if (statusCode == 200) {
                                    switch (method) {
                                        case 1:
                                        case 3:
                                        case 7:
                                        case 8:
                                        case 9:
                                        case 11:
                                        case 12:
                                            break;
                                        case 2:
                                            // The parsed session description goes out together
                                            // with the headers as a kind-9 PairedCallback.
                                            rtspClient.onDescribeResponse(new callbacks.PairedCallback(9, headers, rtsp.SessionDescriptionParser.parse(messageBody)));
                                            break;
                                        case 4:
                                            // An existing keep-alive monitor means this reply
                                            // needs no follow-up. Otherwise a non-empty Public
                                            // list lacking method 2 is reported as an error, while
                                            // an empty list counts as allowing it and a method-2
                                            // request with Accept: application/sdp goes to the
                                            // current URI.
                                            immutables.FixedList publicMethods = immutables.FixedList.copyOf(rtsp.RtspMessageUtil.parsePublicHeader(headers.get("Public")));
                                            if (rtspSession.keepAliveMonitor != null) {
                                                break;
                                            }
                                            if (!publicMethods.isEmpty() && !publicMethods.contains(2)) {
                                                sessionListener.onSessionInfoError("DESCRIBE not supported.", null);
                                                break;
                                            } else {
                                                Uri requestUri = rtspSession.uri;
                                                String sessionId = rtspSession.sessionId;
                                                responseSender.sendRequest(responseSender.buildRequest(2, sessionId, FixedMap.create(1, new Object[]{"Accept", "application/sdp"}, null), requestUri));
                                                break;
                                            }
                                        case 5:
                                            rtspClient.onPauseResponse();
                                            break;
                                        case 6:
                                            // A missing Range header falls back to
                                            // SessionTiming.DEFAULT; a missing or unparseable
                                            // RTP-Info header gives an empty track list rather
                                            // than an error.
                                            String rangeHeader = headers.get("Range");
                                            rtsp.SessionTiming playRange;
                                            if (rangeHeader == null) {
                                                playRange = rtsp.SessionTiming.DEFAULT;
                                            } else {
                                                playRange = rtsp.SessionTiming.parseTiming(rangeHeader);
                                            }
                                            ArrayFixedList rtpInfo;
                                            try {
                                                String rtpInfoHeader = headers.get("RTP-Info");
                                                if (rtpInfoHeader == null) {
                                                    immutables.FixedListIterator emptyIterator = immutables.FixedList.EMPTY_ITERATOR;
                                                    rtpInfo = ArrayFixedList.EMPTY;
                                                } else {
                                                    rtpInfo = rtsp.TrackTiming.parseTrackTimingList(rtspSession.uri, rtpInfoHeader);
                                                }
                                            } catch (mediacore.ContentParseException exception) {
                                                immutables.FixedListIterator emptyIterator = immutables.FixedList.EMPTY_ITERATOR;
                                                rtpInfo = ArrayFixedList.EMPTY;
                                            }

                                            immutables.FixedList trackInfoList = immutables.FixedList.copyOf(rtpInfo);
                                            int state = rtspSession.rtspState;
                                            // The session must be in state 1 or 2, else
                                            // IllegalStateException leaves run() uncaught;
                                            // afterwards it is in state 2.
                                            Checks.checkState(state == 1 || state == 2);
                                            rtspSession.rtspState = 2;

                                            // The keep-alive monitor is made once per session with
                                            // half the session timeout as its delay, so 60000 ms
                                            // gives 30000 ms, and isStarted keeps it from being
                                            // posted twice.
                                            if (rtspSession.keepAliveMonitor == null) {
                                                long delay = rtspSession.sessionTimeoutMs / 2;
                                                rtsp.KeepAliveMonitor keepAliveSender = new rtsp.KeepAliveMonitor(rtspSession, delay);
                                                rtspSession.keepAliveMonitor = keepAliveSender;

                                                if (!keepAliveSender.isStarted) {
                                                    keepAliveSender.isStarted = true;
                                                    keepAliveSender.keepAliveHandler.postDelayed(keepAliveSender, delay);
                                                }
                                            }

                                            // The pending seek position is reset to Long.MIN_VALUE
                                            // + 1, then the listener gets the range start through
                                            // msToUs together with the track list.
                                            rtspSession.pendingSeekPositionUs = -9223372036854775807L;
                                            rtspSession.playbackEventListener.onPlaybackStarted(mediautil.MediaUtil.msToUs(playRange.startTimeMs), trackInfoList);
                                            break;

                                        case 10:
                                            String sessionHeader = headers.get("Session");
                                            String transportHeader = headers.get("Transport");
                                            // Both Session and Transport are required; missing
                                            // either throws a malformed ContentParseException,
                                            // which the catch below turns into an RTSP error. With
                                            // both, the session must not be in state -1; it moves
                                            // to state 1 and takes its id and timeout from the
                                            // parsed Session header before continueSetup.
                                            if (sessionHeader != null && transportHeader != null) {
                                                LongObjectPair sessionInfo = rtsp.RtspMessageUtil.parseSessionHeader(sessionHeader);
                                                Checks.checkState(rtspSession.rtspState != -1);

                                                rtspSession.rtspState = 1;
                                                rtspSession.sessionId = (String) sessionInfo.objectValue;
                                                rtspSession.sessionTimeoutMs = sessionInfo.longValue;
                                                rtspSession.continueSetup();
                                                break;
                                            } else {
                                                throw mediacore.ContentParseException.createMalformed("Missing mandatory session or transport header", null);
                                            }
                                        default:
                                            throw new IllegalStateException();
                                    }

                                } else if (statusCode != 301 && statusCode != 302) {
                                    if (statusCode == 401) {
                                        // Only the first such 401 retries:
                                        // receivedAuthorizationRequest is set after the retry, so
                                        // a second 401 falls through to dispatchRtspError.
                                        if (rtspSession.credentials != null && !rtspSession.receivedAuthorizationRequest) {
                                            immutables.FixedList authenticateHeader = headers.namesAndValues.get(rtsp.RtspHeaders.canonicalize("WWW-Authenticate"));
                                            if (authenticateHeader.isEmpty()) {
                                                throw mediacore.ContentParseException.createMalformed("Missing WWW-Authenticate header in a 401 response.", null);
                                            }

                                            // Each WWW-Authenticate value is parsed in turn and
                                            // the loop stops at the first with mechanism 2; if
                                            // none has it, the last value parsed stays in
                                            // authenticationInfo. For values with mechanisms 1, 2,
                                            // 1 the second is kept.
                                            for (int i = 0; i < authenticateHeader.size(); i++) {
                                                rtspSession.authenticationInfo = rtsp.RtspMessageUtil.parseWwwAuthenticateHeader((String) authenticateHeader.get(i));
                                                if (
                                                        rtspSession.authenticationInfo.mechanism == 2) {
                                                    break;
                                                }
                                            }

                                            responseSender.retryLastRequest();
                                            rtspSession.receivedAuthorizationRequest = true;
                                            break;
                                        }
                                        rtsp.RtspClient.dispatchRtspError(rtspSession, new streamerrors.StreamException(rtsp.RtspMessageUtil.toMethodString(method) + " " + statusCode));
                                    } else if (statusCode == 461) {
                                        String clientErrorMessage = rtsp.RtspMessageUtil.toMethodString(method) + " " + statusCode;
                                        String transportHeader = pending.headers.get("Transport");

                                        // A 461 reply to a method-10 request whose own Transport
                                        // header lacks "TCP" becomes a TransportException; any
                                        // other 461 becomes a StreamException. Both carry the
                                        // method string, a space and the status.
                                        rtsp.RtspClient.dispatchRtspError(rtspSession, (method == 10 && !transportHeader.contains("TCP")) ? new rtsp.TransportException(clientErrorMessage) : new streamerrors.StreamException(clientErrorMessage));
                                    } else {
                                        rtsp.RtspClient.dispatchRtspError(rtspSession, new streamerrors.StreamException(rtsp.RtspMessageUtil.toMethodString(method) + " " + statusCode));
                                    }
                                } else {
                                    // Redirects move the session back to state 0 unless it is at
                                    // -1, which is kept.
                                    if (rtspSession.rtspState != -1) {
                                        rtspSession.rtspState = 0;
                                    }
                                    String location = headers.get("Location");
                                    // A redirect without Location reports an error and stops; with
                                    // one, the URI is replaced, credentials from the new URI's
                                    // user info replace the old ones, and a method-2 request with
                                    // Accept: application/sdp goes to the new URI.
                                    if (location == null) {
                                        sessionListener.onSessionInfoError("Redirection without new location.", null);
                                        break;
                                    }

                                    Uri newUri = Uri.parse(location);
                                    rtspSession.uri = newUri;
                                    rtspauth.UserCredentials newCredentials = rtsp.RtspMessageUtil.parseUserInfo(newUri);
                                    if (newCredentials != null) {
                                        rtspSession.credentials = newCredentials;
                                    }

                                    Uri requestUri = rtspSession.uri;
                                    String sessionId = rtspSession.sessionId;
                                    responseSender.sendRequest(responseSender.buildRequest(2, sessionId, FixedMap.create(1, new Object[]{"Accept", "application/sdp"}, null), requestUri));
                                }
                            } catch (mediacore.ContentParseException | IllegalArgumentException exception) {
                                rtsp.RtspClient.dispatchRtspError(rtspSession, new streamerrors.StreamException(exception));
                            }
                        }
                    } else {
                        // A request from the server; it is answered with 405.
                        Matcher requestMatcher = rtsp.RtspMessageUtil.REQUEST_LINE_PATTERN.matcher((CharSequence) incomingMessage.get(0));
                        // The method and URI parse results are not kept, so only a thrown parse
                        // failure has any effect.
                        Checks.checkArgument(requestMatcher.matches());
                        rtsp.RtspMessageUtil.parseMethodString(requestMatcher.group(1));
                        Uri.parse(requestMatcher.group(2));

                        // As with responses, headers run up to the first empty line, which must
                        // exist, and the body after it is joined with the line separator.
                        int separatorIndex = incomingMessage.indexOf("");
                        Checks.checkArgument(separatorIndex > 0);

                        rtsp.RtspHeadersBuilder requestHeadersBuilder = new rtsp.RtspHeadersBuilder();
                        requestHeadersBuilder.addAll(incomingMessage.subList(1, separatorIndex));
                        rtsp.RtspHeaders headers = new rtsp.RtspHeaders(requestHeadersBuilder);
                        new LineJoiner(rtsp.RtspMessageUtil.LINE_SEPARATOR).join(incomingMessage.subList(separatorIndex + 1, incomingMessage.size()));

                        int cseq = Integer.parseInt(headers.get("CSeq"));

                        rtsp.RtspClient requestSession = (rtsp.RtspClient) responseSender.first;
                        // The reply carries the request's CSeq plus the client's user agent and
                        // session id, with status 405 and an empty body.
                        rtsp.RtspHeadersBuilder methodReply = new rtsp.RtspHeadersBuilder(cseq, requestSession.userAgent, requestSession.sessionId);
                        rtsp.RtspHeaders replyHeaders = new rtsp.RtspHeaders(methodReply);

                        rtspmessaging.MessageTriple reply = new rtspmessaging.MessageTriple(405, replyHeaders, "");
                        rtsp.RtspHeaders statusHeaders = (rtsp.RtspHeaders) reply.second;
                        int statusCode = reply.number;

                        // The reply must carry CSeq, else checkArgument throws.
                        Checks.checkArgument(statusHeaders.get("CSeq") != null);

                        String reasonPhrase;

                        immutables.FixedListBuilder responseBuilder = new immutables.FixedListBuilder();
                        // Maps the status to its reason phrase; this branch builds 405, so "Method
                        // Not Allowed" is used, and a status outside the table throws
                        // IllegalArgumentException.
                        switch (statusCode) {
                            case 200:
                                reasonPhrase = "OK";
                                break;
                            case 301:
                                reasonPhrase = "Move Permanently";
                                break;
                            case 302:
                                reasonPhrase = "Move Temporarily";
                                break;
                            case 400:
                                reasonPhrase = "Bad Request";
                                break;
                            case 401:
                                reasonPhrase = "Unauthorized";
                                break;
                            case 404:
                                reasonPhrase = "Not Found";
                                break;
                            case 405:
                                reasonPhrase = "Method Not Allowed";
                                break;
                            case 454:
                                reasonPhrase = "Session Not Found";
                                break;
                            case 455:
                                reasonPhrase = "Method Not Valid In This State";
                                break;
                            case 456:
                                reasonPhrase = "Header Field Not Valid";
                                break;
                            case 457:
                                reasonPhrase = "Invalid Range";
                                break;
                            case 461:
                                reasonPhrase = "Unsupported Transport";
                                break;
                            case 500:
                                reasonPhrase = "Internal Server Error";
                                break;
                            case 505:
                                reasonPhrase = "RTSP Version Not Supported";
                                break;
                            default:
                                throw new IllegalArgumentException();
                        }

                        // The wire form is the status line, one "Name: value" line per value of
                        // each header, an empty line, then the body, for example "RTSP/1.0 405
                        // Method Not Allowed", "CSeq: 7", "", ""; Locale.US keeps the formatting
                        // independent of the device locale.
                        responseBuilder.add("RTSP/1.0 " + statusCode + " " + reasonPhrase);

                        immutables.ListMultimap headerValues = statusHeaders.namesAndValues;
                        Iterator iterator = headerValues.map.keySet().iterate();
                        String fieldName;
                        while (iterator.hasNext()) {
                            fieldName = (String) iterator.next();
                            immutables.FixedList valuesForField = headerValues.get(fieldName);

                            // A header with several values gives one line per value, in stored
                            // order.
                            for (int i = 0; i < valuesForField.size(); i++) {
                                responseBuilder.add(String.format(Locale.US, "%s: %s", fieldName, valuesForField.get(i)));
                            }
                        }

                        responseBuilder.add("");
                        responseBuilder.add((String) reply.first);

                        ArrayFixedList response = responseBuilder.build();
                        // The finished list of lines goes out on the client's message channel.
                        requestSession.messageChannel.send(response);
                        // The sender's number is raised to at least one past the server's CSeq:
                        // number 5 with CSeq 7 becomes 8, while number 9 with CSeq 7 stays 9.
                        responseSender.number = Math.max(responseSender.number, cseq + 1);
                    }
                    return;
                }
            case 7:
                {
                    rtsp.RtspSender writer = (rtsp.RtspSender) this.target;
                    byte[] sendBytes = (byte[]) this.argument;
                    // getClass throws NullPointerException for a null sender before the write; the
                    // whole array is then written to its output stream on this thread.
                    writer.getClass();

                    try {
                        writer.outputStream.write(sendBytes);
                    } catch (Exception exception) {
                        // A failed write fails the session, so the request waiting on it is
                        // answered with the error.
                        rtsp.RtspClient.dispatchRtspError(writer.client, new streamerrors.StreamException(exception));
                    }

                    return;
                }
            case 8:
                {
                    configs.ConfigSet configSet = (configs.ConfigSet) this.target;
                    SessionConfigHolder configHolder = (SessionConfigHolder) this.argument;
                    // Starts empty; a null config set leaves it empty rather than failing.
                    Set unused = new HashSet<>();

                    if (configSet != null) {
                        unused.addAll(configSet.values);
                    }

                    ((Configuration) configHolder.configuration).getClass();
                    return;
                }
            case 9:
                {
                    videorecord.Recorder recorder = (videorecord.Recorder) this.target;
                    VideoSourceState newState = (VideoSourceState) this.argument;

                    // The new state is stored before the comparison, so it is recorded even when
                    // it equals the old one.
                    VideoSourceState previousState = recorder.videoSourceState;
                    recorder.videoSourceState = newState;

                    if (previousState != newState) {
                        Logger.debug("Recorder", "Video source has transitioned to state: " + newState);

                        // Going INACTIVE with no active recording cancels any pending source retry
                        // once, guarded by its cancelled flag, with its future cancelled without
                        // interrupting and then cleared; the retry task is dropped and video is
                        // reset.
                        if (newState == VideoSourceState.INACTIVE) {
                            if (recorder.activeRecording == null) {
                                videorecord.RetryTask retryTask = recorder.sourceRetryTask;
                                if (retryTask != null) {
                                    if (!retryTask.cancelled) {
                                        retryTask.cancelled = true;
                                        Future future = retryTask.future;
                                        if (future != null) {
                                            future.cancel(false);
                                            retryTask.future = null;
                                        }
                                    }
                                    recorder.sourceRetryTask = null;
                                }
                                recorder.resetVideo(false);
                                return;
                            }

                            // With an active recording the video reset waits on this flag, and the
                            // in-progress recording, if present and not yet finalized, is
                            // finalized with code 4.
                            recorder.needsVideoReset = true;
                            videorecord.Recording recording = recorder.inProgressRecording;

                            if (recording == null || recording.finalized) {
                                return;
                            }

                            recorder.finalizeRecording(recording, 4, null);
                        } else if (newState == VideoSourceState.ACTIVE_NON_STREAMING) {
                            // The encoder is told it is idle only when a non-streaming timeout
                            // existed and this call cancelled it; cancel returns false for a
                            // timeout that already ran or was cancelled, so no notice is sent
                            // then.
                            Future nonStreamingTimeout = recorder.nonStreamingTimeout;
                            if (nonStreamingTimeout != null && nonStreamingTimeout.cancel(false)) {
                                encoders.Encoder videoEncoder = recorder.videoEncoder;
                                if (videoEncoder != null) {
                                    videorecord.Recorder.notifyEncoderIdle(videoEncoder);
                                }
                            }
                        }
                    } else {
                        Logger.debug("Recorder", "Video source transitions to the same state: " + newState);
                    }

                    return;
                }
            // Hands the runnable to the executor; when and where it runs depends on that executor.
            case 10:
                ((Executor) this.target).execute((Runnable) this.argument);
                return;
            case 11:
                {
                    videorecord.Recording liveRecording = (videorecord.Recording) this.target;
                    RecordEvent recorderEvent = (RecordEvent) this.argument;

                    // The event reaches the recording's listener on this thread.
                    liveRecording.eventListener.accept(recorderEvent);
                    return;
                }
            case 12:
                {
                    VideoPipeline videoPipeline = (VideoPipeline) this.target;
                    SurfaceProviderHandle detachedSurfaceProvider = (SurfaceProviderHandle) this.argument;

                    // Reset happens only when the detached provider is still the pipeline's
                    // current one; a provider that has since been replaced is ignored.
                    if (detachedSurfaceProvider == videoPipeline.surfaceProvider) {
                        videoPipeline.reset();
                    }
                    return;
                }
            case 13:
                {
                    videorecord.StateObserver observer = (videorecord.StateObserver) this.target;
                    ObservableBase observable = (LiveObservable) this.argument;

                    // The observer is removed from both the parent's list and the observable's own
                    // list.
                    observable.parent.observers.remove(observer);
                    observable.observers.remove(observer);
                    return;
                }
            case 14:
                {
                    VideoSurfaceNode videoSurfaceProcessorNode = (VideoSurfaceNode) this.target;
                    Surface surface = (Surface) this.argument;

                    videoSurfaceProcessorNode.surfaceListener.onSurface(surface);
                    return;
                }
            case 15:
                ((mediautil.EventConsumer) this.target).accept(this.argument);
                return;
            case 16:
                {
                    LayoutOwner owner = (LayoutOwner) this.target;
                    layoutmodel.LayoutSpec layout = (layoutmodel.LayoutSpec) this.argument;

                    owner.applyLayout(layout);
                    return;
                }
            case 17:
                {
                    callbacks.PairedCallback client = (callbacks.PairedCallback) this.target;
                    Throwable cause = (Throwable) this.argument;

                    client.getClass();
                    Logger.error("Recorder", "Error occurred after audio source started.", cause);

                    // Every error is logged above, but only an AudioSourceException is forwarded
                    // to the consumer in the pair's first element; others stop at the log.
                    if (cause instanceof audiosource.AudioSourceException) {
                        ((functions.MultiConsumer) client.first).accept(cause);
                    }

                    return;
                }
            case 18:
                {
                    audiosource.AudioSource audioSource = (audiosource.AudioSource) this.target;
                    encoders.BufferProvider bufferProvider = (encoders.BufferProvider) this.argument;

                    int stateOrdinal = audioSource.state.ordinal();

                    // In ordinals 0 and 1 the provider is swapped only when it differs, so passing
                    // the current provider again does nothing. Ordinal 2 throws AssertionError;
                    // any other ordinal is a no-op.
                    if (stateOrdinal == 0 || stateOrdinal == 1) {
                        if (audioSource.bufferProvider != bufferProvider) {
                            audioSource.setBufferProvider(bufferProvider);
                            return;
                        }
                        return;
                    }

                    if (stateOrdinal == 2) {
                        throw new AssertionError((Object) "AudioSource is released");
                    }

                    return;
                }
            case 19:
                // The release work is in releaseSource, which completes the completer carried as
                // argument.
                releaseSource();
                return;
            case 20:
                {
                    audiosource.AudioSource audioSource = (audiosource.AudioSource) this.target;
                    callbacks.PairedCallback videoRecorderRef = (callbacks.PairedCallback) this.argument;
                    double audioAmplitude = audioSource.audioAmplitude;

                    // Copies the source's current amplitude onto the recorder held as the pair's
                    // second element; a later change on the source shows up only when this runs
                    // again.
                    videorecord.Recorder recorderInstance = (videorecord.Recorder) videoRecorderRef.second;
                    recorderInstance.audioAmplitude = audioAmplitude;
                    return;
                }
            // Kinds 21 to 27 only cast their target and argument and pass both, target first, to a
            // static method.
            case 21:
                {
                    AdaptyUiActivity activity = (AdaptyUiActivity) this.target;
                    CrossplatformUiHelper helper = (CrossplatformUiHelper) this.argument;

                    CrossplatformUiHelper.e(activity, helper);
                    return;
                }
            case 22:
                {
                    AdaptyUiOnboardingActivity onboardingActivity = (AdaptyUiOnboardingActivity) this.target;
                    CrossplatformUiHelper uiHelper = (CrossplatformUiHelper) this.argument;

                    CrossplatformUiHelper.d(onboardingActivity, uiHelper);
                    return;
                }
            case 23:
                {
                    CacheCleanupService service = (CacheCleanupService) this.target;
                    AdaptyUI.MediaCacheConfiguration cacheConfig = (AdaptyUI.MediaCacheConfiguration) this.argument;

                    CacheCleanupService.b(service, cacheConfig);
                    return;
                }
            case 24:
                {
                    AdaptyLogLevel logLevel = (AdaptyLogLevel) this.target;
                    // The Function0<String> cast is unchecked: only Function0 itself is verified
                    // here, not its result type.
                    Function0<String> messageProvider = (Function0<String>) this.argument;

                    UtilsKt.a(logLevel, messageProvider);
                    return;
                }
            case 25:
                {
                    AudioSwitchManager audioSwitchManager = (AudioSwitchManager) this.target;
                    Class<? extends Object> audioDeviceClass = (Class<? extends Object>) this.argument;

                    AudioSwitchManager.g(audioSwitchManager, audioDeviceClass);
                    return;
                }
            case 26:
                {
                    AnyThreadResult anyThreadResult = (AnyThreadResult) this.target;
                    Object resultValue = this.argument;

                    AnyThreadResult.b(anyThreadResult, resultValue);
                    return;
                }
            case 27:
                {
                    AnyThreadSink anyThreadSink = (AnyThreadSink) this.target;
                    Object threadEvent = this.argument;
                    AnyThreadSink.a(anyThreadSink, threadEvent);
                    return;
                }
            case 28:
                {
                    com.google.firebase.messaging.l_2 firebaseMessagingMediator =
                            (com.google.firebase.messaging.l_2) this.target;
                    Intent messageIntent = (Intent) this.argument;

                    // Calls a on the mediator with the intent on this thread.
                    firebaseMessagingMediator.a(messageIntent);
                    return;
                }
            // Reached for kind 29 and every other value outside 0 to 28. The result of a() goes to
            // the result source, and an Exception goes to it instead, while an Error is not caught
            // and leaves run().
            default:
                {
                    com.google.firebase.messaging.s_2 firebaseInstanceIdReceiver =
                            (com.google.firebase.messaging.s_2) this.target;
                    tasks.ResultSource resultSource = (tasks.ResultSource) this.argument;
                    try {
                        resultSource.setResult(firebaseInstanceIdReceiver.a());
                    } catch (Exception exception) {
                        resultSource.setException(exception);
                    }
                    return;
                }
        }
    }

    /**
     * Used for socket writes: kind is fixed at 7 with the sender as target and the bytes as
     * argument, so run() writes them to the sender's output stream.
     */
    public TaskRunnable(rtsp.RtspSender sender, byte[] bytes, List list) {
        this.kind = 7;
        this.target = sender;
        this.argument = bytes;
    }
}
