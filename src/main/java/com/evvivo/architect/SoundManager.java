package com.evvivo.architect;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.net.Uri;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Plays the sounds of a world with Android's MediaPlayer. A sound's id is the URI the world gave;
 * each playback has a MediaPlayer of its own and an id of its own.
 */
class SoundManager {

    static final String ASSET_URI_PREFIX = "file:///android_asset/";

    private final Context context;
    private final SoundEventListener listener;

    /** prepared players of the loaded sounds, by sound id */
    private final Map<String, MediaPlayer> sounds = new HashMap<>();

    /** the running playbacks, by playback id */
    private final Map<Integer, Playback> playbacks = new HashMap<>();

    private int nextPlaybackId = 0;

    SoundManager(final Context context, final SoundEventListener listener) {
        this.context = context;
        this.listener = listener;
    }

    /**
     * Prepares the sound and reports onSoundFinishedLoading, or onSoundError with playback id -1.
     */
    synchronized void loadSound(final String uri) {
        final MediaPlayer player;
        try {
            player = createPlayer(uri);
        } catch (final IOException e) {
            listener.onSoundError(uri, -1, e.getMessage());
            return;
        }
        player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(final MediaPlayer mp) {
                listener.onSoundFinishedLoading(uri);
            }
        });
        player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                listener.onSoundError(uri, -1, "MediaPlayer error " + what + ", " + extra);
                return true;
            }
        });
        final MediaPlayer previous = sounds.put(uri, player);
        if (previous != null) {
            previous.release();
        }
        player.prepareAsync();
    }

    synchronized int playSound(final String soundId) {
        return playSoundLoop(soundId, 1);
    }

    /**
     * Starts a new playback of the sound, loading it first when it was not loaded.
     *
     * @param loopCount how often the sound is played, -1 for ever
     * @return the playback's id, -1 when the sound can't be loaded
     */
    synchronized int playSoundLoop(final String soundId, final int loopCount) {
        if (!sounds.containsKey(soundId)) {
            loadSound(soundId);
            if (!sounds.containsKey(soundId)) {
                return -1;
            }
        }
        final int playbackId = nextPlaybackId++;
        try {
            final Playback playback = new Playback(soundId, playbackId, loopCount, createPlayer(soundId));
            playbacks.put(playbackId, playback);
            playback.player.prepareAsync();
        } catch (final IOException e) {
            listener.onSoundError(soundId, playbackId, e.getMessage());
        }
        return playbackId;
    }

    synchronized void pauseSound(final int playbackId) {
        final Playback playback = playbacks.get(playbackId);
        if (playback != null && playback.player.isPlaying()) {
            playback.player.pause();
        }
    }

    synchronized void resumeSound(final int playbackId) {
        final Playback playback = playbacks.get(playbackId);
        if (playback != null && !playback.player.isPlaying()) {
            playback.player.start();
        }
    }

    synchronized void stopSound(final int playbackId) {
        final Playback playback = playbacks.remove(playbackId);
        if (playback != null) {
            playback.player.release();
        }
    }

    /**
     * Releases the sound and all its playbacks.
     */
    synchronized void destroySound(final String soundId) {
        final MediaPlayer player = sounds.remove(soundId);
        if (player != null) {
            player.release();
        }
        final Iterator<Playback> it = playbacks.values().iterator();
        while (it.hasNext()) {
            final Playback playback = it.next();
            if (playback.soundId.equals(soundId)) {
                playback.player.release();
                it.remove();
            }
        }
    }

    /**
     * @return a player with the sound's source set; an asset URI is opened through the AssetManager
     */
    private MediaPlayer createPlayer(final String uri) throws IOException {
        final MediaPlayer player = new MediaPlayer();
        try {
            if (uri.startsWith(ASSET_URI_PREFIX)) {
                try (AssetFileDescriptor fd = context.getAssets().openFd(uri.substring(ASSET_URI_PREFIX.length()))) {
                    player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                }
            } else {
                player.setDataSource(context, Uri.parse(uri));
            }
        } catch (final IOException | RuntimeException e) {
            player.release();
            throw e instanceof IOException ? (IOException) e : new IOException(e.getMessage(), e);
        }
        return player;
    }

    /**
     * One playback of a sound: it starts once prepared and plays loopCount times.
     */
    private final class Playback implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

        final String soundId;
        final int playbackId;
        final int loopCount;
        final MediaPlayer player;
        private int timesPlayed = 0;

        Playback(final String soundId, final int playbackId, final int loopCount, final MediaPlayer player) {
            this.soundId = soundId;
            this.playbackId = playbackId;
            this.loopCount = loopCount;
            this.player = player;
            player.setLooping(loopCount < 0);
            player.setOnPreparedListener(this);
            player.setOnCompletionListener(this);
            player.setOnErrorListener(this);
        }

        @Override
        public void onPrepared(final MediaPlayer mp) {
            mp.start();
        }

        @Override
        public void onCompletion(final MediaPlayer mp) {
            timesPlayed++;
            if (timesPlayed < loopCount) {
                mp.seekTo(0);
                mp.start();
            } else {
                synchronized (SoundManager.this) {
                    playbacks.remove(playbackId);
                }
                mp.release();
                listener.onSoundFinishedPlaying(soundId, playbackId, loopCount);
            }
        }

        @Override
        public boolean onError(final MediaPlayer mp, final int what, final int extra) {
            listener.onSoundError(soundId, playbackId, "MediaPlayer error " + what + ", " + extra);
            return true;
        }
    }
}
