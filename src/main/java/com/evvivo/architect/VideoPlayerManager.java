/*
 * Routes the engine's video requests by id to one AndroidVideoPlayer per video. createVideo builds
 * the player, stores it and has it make its texture. play, pause, resume and stop look the id up
 * and do nothing when it is absent. destroyVideo takes the entry out before releasing it. All
 * players share the listener given at construction, and the map is a ConcurrentHashMap.
 */
package com.evvivo.architect;

import com.evvivo.architect.abstraction.video.VideoEventListener;
import com.evvivo.architect.impl.android.video.AndroidVideoPlayer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the video players of a world by video id. Requests for an unknown id do nothing.
 */
class VideoPlayerManager {

    private final VideoEventListener listener;
    /**
     * A second createVideo with the same id replaces the entry, so later calls reach only the
     * newest player.
     */
    private final Map<Long, AndroidVideoPlayer> players = new ConcurrentHashMap<>();

    VideoPlayerManager(final VideoEventListener listener) {
        this.listener = listener;
    }

    /**
     * Called on the engine's GL thread, where the player makes its texture.
     */
    void createVideo(final long videoId, final String videoPath) {
        final AndroidVideoPlayer player = new AndroidVideoPlayer(videoId, videoPath);
        // The entry exists before createTexture runs, so it stays in the map even when opening the
        // video fails and is reported through the listener.
        players.put(videoId, player);
        player.createTexture(listener);
    }

    void playVideo(final long videoId, final int numberOfSeconds) {
        final AndroidVideoPlayer player = players.get(videoId);
        if (player != null) {
            player.play(numberOfSeconds);
        }
    }

    void pauseVideo(final long videoId) {
        final AndroidVideoPlayer player = players.get(videoId);
        if (player != null) {
            player.pause();
        }
    }

    void resumeVideo(final long videoId) {
        final AndroidVideoPlayer player = players.get(videoId);
        if (player != null) {
            player.resume();
        }
    }

    void stopVideo(final long videoId) {
        final AndroidVideoPlayer player = players.get(videoId);
        if (player != null) {
            player.stop();
        }
    }

    void destroyVideo(final long videoId) {
        // remove rather than get frees the id, so a second destroyVideo finds nothing and does
        // nothing.
        final AndroidVideoPlayer player = players.remove(videoId);
        if (player != null) {
            player.release();
        }
    }
}
