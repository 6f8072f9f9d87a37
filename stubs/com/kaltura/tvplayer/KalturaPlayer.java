// Stand-in for the Kaltura player SDK (not on Maven Central): a player with state and a plain view, no decoding; an entry plays as a silent placeholder clip.
package com.kaltura.tvplayer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import com.kaltura.netkit.utils.ErrorElement;
import com.kaltura.playkit.PKEvent;
import com.kaltura.playkit.PKMediaEntry;
import com.kaltura.playkit.PlayerEvent;
import com.kaltura.playkit.PlayerState;
import com.kaltura.playkit.player.PKAspectRatioResizeMode;

import java.util.ArrayList;
import java.util.List;

public class KalturaPlayer {
    /** Length of the placeholder clip every entry plays. */
    static final long PLACEHOLDER_DURATION_MS = 20_000L;
    private static final long TICK_MS = 200L;

    private static Integer ovpPartnerId;
    private static String ovpServerUrl;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Object[]> listeners = new ArrayList<>();
    private final PlaceholderVideoView playerView;
    private final Integer partnerId;
    private PKMediaEntry mediaEntry;
    private PlayerState state = PlayerState.IDLE;
    private boolean playing;
    private long position;
    private long lastTick;
    private float volume = 1f;
    private PKAspectRatioResizeMode resizeMode = PKAspectRatioResizeMode.fit;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            position = Math.min(getDuration(), position + now - lastTick);
            lastTick = now;
            playerView.invalidate();
            if (position >= getDuration()) {
                playing = false;
                send(new PlayerEvent(PlayerEvent.Type.ENDED));
                setState(PlayerState.IDLE);
            } else {
                handler.postDelayed(this, TICK_MS);
            }
        }
    };

    protected KalturaPlayer(Context context, PlayerInitOptions options) {
        partnerId = options.partnerId;
        playerView = new PlaceholderVideoView(context);
    }

    /** Names the video platform's server and partner; entries load only after this. */
    public static void initializeOVP(Context context, int partnerId, String serverUrl) {
        ovpPartnerId = partnerId;
        ovpServerUrl = serverUrl;
    }

    public interface OnEntryLoadListener {
        void onEntryLoadComplete(MediaOptions mediaOptions, PKMediaEntry mediaEntry, ErrorElement error);
    }

    /** The entry is answered on the main looper, then the player is READY (it does not start by itself). */
    public void loadMedia(OVPMediaOptions options, OnEntryLoadListener listener) {
        stopPlayback();
        mediaEntry = null;
        position = 0;
        setState(PlayerState.LOADING);
        handler.post(() -> {
            // Loading only checks that initializeOVP ran with this player's partner and that an
            // entry id was given; no server is asked, so any non-empty id loads, whereas the real
            // player requests the entry from the OVP server.
            String error = ovpPartnerId == null || ovpServerUrl == null ? "Player not initialized"
                    : !ovpPartnerId.equals(partnerId) ? "Partner " + partnerId + " is not the initialized partner"
                    : options.getEntryId() == null || options.getEntryId().isEmpty() ? "Missing entry id" : null;
            if (error != null) {
                listener.onEntryLoadComplete(options, null, new ErrorElement(error));
                setState(PlayerState.IDLE);
                return;
            }
            // Every entry gets the same 20-second placeholder duration, not the length of the
            // media itself.
            mediaEntry = new PKMediaEntry(options.getEntryId(), PLACEHOLDER_DURATION_MS);
            listener.onEntryLoadComplete(options, mediaEntry, null);
            send(new PlayerEvent(PlayerEvent.Type.LOADED_METADATA));
            setState(PlayerState.READY);
        });
    }

    public View getPlayerView() {
        return playerView;
    }

    public PKMediaEntry getMediaEntry() {
        return mediaEntry;
    }

    public boolean isPlaying() {
        return playing;
    }

    public long getCurrentPosition() {
        return position;
    }

    public long getDuration() {
        return mediaEntry == null ? -1 : mediaEntry.getDuration();
    }

    public void setVolume(float volume) {
        // The volume is only clamped to 0..1 and stored; nothing is heard, so no later code uses
        // it.
        this.volume = Math.max(0f, Math.min(1f, volume));
    }

    public void updateSurfaceAspectRatioResizeMode(PKAspectRatioResizeMode mode) {
        // The mode is stored but the placeholder view draws the same bar whatever mode is set.
        resizeMode = mode;
    }

    public void play() {
        if (mediaEntry == null || playing) return;
        if (position >= getDuration()) position = 0;
        playing = true;
        lastTick = SystemClock.uptimeMillis();
        handler.postDelayed(tick, TICK_MS);
        send(new PlayerEvent(PlayerEvent.Type.PLAY));
        setState(PlayerState.READY);
        send(new PlayerEvent(PlayerEvent.Type.PLAYING));
    }

    public void pause() {
        if (!playing) return;
        stopPlayback();
        // Pausing sends PAUSE but leaves the state READY, so no StateChanged event follows it
        // here.
        send(new PlayerEvent(PlayerEvent.Type.PAUSE));
    }

    /** Stops the clip and lets go of its entry and listeners; the player is not used again. */
    public void destroy() {
        stopPlayback();
        listeners.clear();
        mediaEntry = null;
    }

    public void seekTo(long positionMs) {
        position = Math.max(0, Math.min(positionMs, Math.max(0, getDuration())));
        lastTick = SystemClock.uptimeMillis();
        playerView.invalidate();
    }

    /** Without an ads plugin there is no controller. */
    public <T> T getController(Class<T> type) {
        return null;
    }

    public <E extends PKEvent> void addListener(Object owner, Class<E> type, PKEvent.Listener<E> listener) {
        listeners.add(new Object[]{owner, type, listener});
    }

    public void addListener(Object owner, Enum<?> type, PKEvent.Listener<PKEvent> listener) {
        listeners.add(new Object[]{owner, type, listener});
    }

    public void removeListeners(Object owner) {
        listeners.removeIf(l -> l[0] == owner);
    }

    private void stopPlayback() {
        playing = false;
        handler.removeCallbacks(tick);
    }

    private void setState(PlayerState newState) {
        if (newState == state) return;
        PlayerState old = state;
        state = newState;
        send(new PlayerEvent.StateChanged(newState, old));
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void send(PlayerEvent event) {
        for (Object[] l : new ArrayList<>(listeners)) {
            boolean match = l[1] instanceof Class ? ((Class<?>) l[1]).isInstance(event) : l[1] == event.eventType();
            if (match) ((PKEvent.Listener) l[2]).onEvent(event);
        }
    }

    /** The picture: a dark surface with a bar for the position in the clip. */
    private final class PlaceholderVideoView extends View {
        private final Paint paint = new Paint();

        PlaceholderVideoView(Context context) {
            super(context);
            setBackgroundColor(Color.rgb(0x20, 0x20, 0x20));
            paint.setColor(Color.rgb(0xE0, 0xE0, 0xE0));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            long duration = getDuration();
            if (duration > 0) canvas.drawRect(0, getHeight() - 8, getWidth() * (float) position / duration, getHeight(), paint);
        }
    }
}
