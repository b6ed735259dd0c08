package com.evvivo.architect;

/**
 * Receives the events of the sounds that a world plays. Load failures carry playback id -1.
 */
interface SoundEventListener {

    void onSoundEvent(String soundArchitectId, int playbackId, int soundEvent);

    void onSoundError(String soundArchitectId, int playbackId, String message);

    void onSoundFinishedPlaying(String soundArchitectId, int playbackId, int loopCount);

    void onSoundFinishedLoading(String soundArchitectId);
}
