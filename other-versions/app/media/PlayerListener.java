/*
 * Receives player callbacks and view clicks and turns each one into calls on the PlayerView it was
 * built with, reading and writing that view's fields directly. The play-when-ready, playback-state
 * and discontinuity callbacks share one rule: when e() and S both hold, the ControlView in A is
 * hidden, otherwise f(false) runs. onTracksChanged keeps lastPeriodId between calls and uses the
 * shared period object as scratch for timeline lookups, to decide whether a track change must
 * reach o(false).
 */
package app.media;

import mediacore.BasePlayer;
import mediacore.Period;
import mediacore.PlaybackPosition;
import mediacore.Player;
import mediacore.PlayerEventListener;
import mediacore.Timeline;
import mediacore.Tracks;
import mediacore.VideoSize;

import playerimpl.PlayerImpl;

import android.os.Build;
import android.view.SurfaceView;
import android.view.View;

import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.util.Objects;

// Forwards player, click and controller events to the owning PlayerView.
public final class PlayerListener
        implements PlayerEventListener,
        View.OnClickListener,
        ControllerListener,
        ControllerCallback {
    /**
     * View whose fields and methods every callback here reads and drives; it is fixed at
     * construction.
     */
    public final PlayerView playerView;
    /**
     * Scratch Period passed to each getPeriod call in onTracksChanged, so its contents are
     * overwritten on every lookup and only hold the latest one.
     */
    public final Period period;
    /**
     * Uid of the period recorded when tracks were last seen for it; null when the timeline is
     * empty or the recorded period no longer matches the current window.
     */
    public Object lastPeriodId;

    public PlayerListener(PlayerView playerView) {
        this.playerView = playerView;
        this.period = new Period();
    }

    @Override
    public void onClick(View view) {
        playerView.j();
    }

    @Override
    public void onCues(captions.CueGroup cueGroup) {
        SubtitleView subtitleView = playerView.x;
        if (subtitleView != null) {
            subtitleView.setCues(cueGroup.cues);
        }
    }

    @Override
    public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
        playerView.l();
        if (playerView.e() && playerView.S) {
            ControlView controller = playerView.A;
            if (controller != null) {
                controller.hide();
            }
        } else {
            playerView.f(false);
        }
    }

    @Override
    public void onPlaybackStateChanged(int playbackState) {
        playerView.l();
        playerView.n();
        if (playerView.e() && playerView.S) {
            ControlView controller = playerView.A;
            if (controller != null) {
                controller.hide();
            }
        } else {
            playerView.f(false);
        }
    }

    @Override
    public void onPositionDiscontinuity(PlaybackPosition oldPosition, PlaybackPosition newPosition, int reason) {
        // Unlike the two state callbacks there is no else branch, so when e() and S do not both
        // hold nothing happens.
        if (playerView.e() && playerView.S) {
            ControlView controller = playerView.A;
            if (controller != null) {
                controller.hide();
            }
        }
    }

    @Override
    public void onRenderedFirstFrame() {
        if (playerView.r != null) {
            // Nothing here happens when r is null.
            playerView.r.setVisibility(View.INVISIBLE);
            // When b() is true only v is hidden, and only if present; otherwise d() runs instead.
            if (playerView.b()) {
                if (playerView.v != null) {
                    playerView.v.setVisibility(View.INVISIBLE);
                }
            } else {
                playerView.d();
            }
        }
    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {
        // The rest runs only on Android 14 (API 34); every other SDK level returns at once.
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return;
        }
        View surfaceView = playerView.s;
        // Also needs s to be a SurfaceView and U to be set; a null s fails instanceof and returns.
        if (!(surfaceView instanceof SurfaceView) || !playerView.U) {
            return;
        }
        surfacesync.SurfaceSyncHelper surfaceUtilHelper = playerView.u;
        // Throws NullPointerException when u is null, before anything is posted.
        Objects.requireNonNull(surfaceUtilHelper);
        // The work is posted to D rather than run here, wrapping the helper, the SurfaceView and a
        // kind-29 DeferredTask for the view, tagged 7.
        playerView.D.post(new camerabase.IndexedRunnable(surfaceUtilHelper, (SurfaceView) surfaceView, new deferred.DeferredTask(playerView, 29), 7));
    }

    @Override
    public void onTracksChanged(Tracks trackGroups) {
        PlayerView playerView = this.playerView;
        Player player = playerView.H;
        // getClass() throws NullPointerException if H is null, so a missing player fails here
        // rather than at the casts.
        player.getClass();
        BasePlayer playerCommands = (BasePlayer) player;
        Timeline timeline;
        // Without command 17 the timeline counts as empty, which clears lastPeriodId and falls
        // through to o(false).
        if (playerCommands.isCommandAvailable(17)) {
            timeline = ((PlayerImpl) player).getCurrentTimeline();
        } else {
            timeline = Timeline.EMPTY;
        }
        if (timeline.isEmpty()) {
            lastPeriodId = null;
        } else {
            // With command 30 and at least one current track group, the current period's uid is
            // recorded, with getPeriod asked to fill ids, and o(false) follows.
            if (playerCommands.isCommandAvailable(30) &&
                    !((PlayerImpl) player).getCurrentTracks().groups.isEmpty()) {
                lastPeriodId = timeline
                        .getPeriod(((PlayerImpl) player).getCurrentPeriodIndex(), period, true)
                        .uid;
            } else {
                // Otherwise the old id survives only if it is still in the timeline and its
                // period's window equals the current window; then the method returns without
                // o(false). Any other outcome clears it.
                Object previousPeriodId = lastPeriodId;
                if (previousPeriodId != null) {
                    int previousPeriodIndex = timeline.getIndexOfPeriod(previousPeriodId);
                    if (previousPeriodIndex != -1 &&
                            ((PlayerImpl) player).getCurrentWindowIndex() ==
                                    timeline.getPeriod(previousPeriodIndex, period, false).windowIndex) {
                        return;
                    }
                    lastPeriodId = null;
                }
            }
        }

        // Reached on every path except that early return.
        playerView.o(false);
    }

    @Override
    public void onVideoSizeChanged(VideoSize videoSize) {
        if (videoSize.equals(VideoSize.UNKNOWN)) {
            return;
        }
        Player player = playerView.H;
        // k() runs only with a player present whose playback state is not 1; UNKNOWN sizes never
        // get this far.
        if (player != null &&
                ((PlayerImpl) player).getPlaybackState() != 1) {
            playerView.k();
        }
    }
}
