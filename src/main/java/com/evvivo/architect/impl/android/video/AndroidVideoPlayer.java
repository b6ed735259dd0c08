/*
 * Plays one video through Android's MediaPlayer into a Surface backed by a SurfaceTexture on an
 * external OES GL texture. Player and frame callbacks become VideoEventListener events tagged with
 * the video id. createTexture must run first, on the GL thread: it sets the listener, texture,
 * surface and player that every other method uses. Preparation is asynchronous and onPrepared
 * reports the load. onFrameAvailable latches each new frame and reports it with the texture matrix
 * and the remaining time.
 */
package com.evvivo.architect.impl.android.video;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import com.evvivo.architect.abstraction.video.VideoEventListener;

import java.io.IOException;

/**
 * One video of a world, played by Android's MediaPlayer into a SurfaceTexture on a GL texture.
 * The constructor only keeps id and URI; createTexture makes the texture and the player.
 */
public class AndroidVideoPlayer implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, SurfaceTexture.OnFrameAvailableListener {

    private final long videoId;
    private final String uri;

    private VideoEventListener listener;
    private MediaPlayer mediaPlayer;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    private int textureId;
    private final float[] textureMatrix = new float[16];

    public AndroidVideoPlayer(final long videoId, final String uri) {
        this.videoId = videoId;
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    /**
     * Makes the GL texture and starts preparing the video. Must be called on the engine's GL thread.
     */
    public void createTexture(final VideoEventListener listener) {
        this.listener = listener;
        // glGenTextures writes into an array, so a one-element array receives the new texture
        // name.
        final int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // Bound as an external OES texture, the target a SurfaceTexture streams camera or video
        // frames into.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);

        surfaceTexture = new SurfaceTexture(textureId);
        // This object receives every new frame in onFrameAvailable, which copies it into the
        // texture.
        surfaceTexture.setOnFrameAvailableListener(this);
        surface = new Surface(surfaceTexture);

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setSurface(surface);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(uri);
            // prepareAsync returns at once; onPrepared later reports the load, and onError reports
            // failures that happen while preparing.
            mediaPlayer.prepareAsync();
        } catch (final IOException | RuntimeException e) {
            listener.onVideoError(videoId, "Video " + uri + " can't be opened: " + e.getMessage());
        }
    }

    /**
     * Starts playback at the given second.
     */
    public void play(final int numberOfSeconds) {
        // seekTo takes milliseconds, so numberOfSeconds 3 seeks to 3000. The listener is told the
        // start second right after start().
        mediaPlayer.seekTo(numberOfSeconds * 1000);
        mediaPlayer.start();
        listener.onVideoPlaybackStarted(videoId, numberOfSeconds);
    }

    public void pause() {
        // The guard makes pausing an already paused player a no-op; resume below mirrors it for a
        // playing player.
        if (mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
        }
    }

    public void resume() {
        if (!mediaPlayer.isPlaying()) {
            mediaPlayer.start();
        }
    }

    /**
     * Stops playback and goes back to the start.
     */
    public void stop() {
        // pause() halts playback first, then seekTo(0) rewinds, so a later resume starts from the
        // beginning.
        pause();
        mediaPlayer.seekTo(0);
    }

    /**
     * Releases the player, the surface and the texture.
     */
    public void release() {
        mediaPlayer.release();
        surface.release();
        surfaceTexture.release();
        // glDeleteTextures also takes an array, so the id is wrapped in one. Like glGenTextures,
        // it needs the GL context current on the calling thread.
        GLES20.glDeleteTextures(1, new int[] {textureId}, 0);
    }

    @Override
    public void onPrepared(final MediaPlayer mp) {
        listener.onVideoLoaded(videoId);
    }

    @Override
    public void onCompletion(final MediaPlayer mp) {
        listener.onVideoFinishedPlaying(videoId);
    }

    @Override
    public boolean onError(final MediaPlayer mp, final int what, final int extra) {
        listener.onVideoError(videoId, "MediaPlayer error " + what + ", " + extra);
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    @Override
    public void onFrameAvailable(final SurfaceTexture texture) {
        // updateTexImage latches the newest frame into the texture and needs the GL context
        // current on this thread.
        texture.updateTexImage();
        texture.getTransformMatrix(textureMatrix);
        // Duration and position are in milliseconds: a 10000 ms video at position 2500 gives 7.5
        // remaining seconds.
        final float remainingSeconds = (mediaPlayer.getDuration() - mediaPlayer.getCurrentPosition()) / 1000f;
        listener.onVideoTextureUpdate(videoId, textureId, remainingSeconds, textureMatrix);
    }
}
