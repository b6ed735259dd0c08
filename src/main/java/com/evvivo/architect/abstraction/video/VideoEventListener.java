package com.evvivo.architect.abstraction.video;

/**
 * Receives the events of the videos that a world plays.
 */
public interface VideoEventListener {

    void onVideoError(long videoManagerId, String error);

    void onVideoLoaded(long videoManagerId);

    void onVideoFinishedPlaying(long videoManagerId);

    void onVideoPlaybackStarted(long videoManagerId, int numberOfSeconds);

    void onVideoTextureUpdate(long videoManagerId, int textureId, float remainingVideoInSeconds, float[] textureMatrix);
}
