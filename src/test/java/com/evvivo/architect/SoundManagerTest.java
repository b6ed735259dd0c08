/*
 * Robolectric tests for SoundManager, driven both directly and through the view's callback
 * handler, observing each MediaPlayer through Robolectric's ShadowMediaPlayer. Only A has
 * registered media info (1000 ms duration, 10 ms preparation delay), so BAD fails to prepare; each
 * created player's shadow is appended to players in creation order. The listener flattens
 * callbacks into strings in events, and run() advances the main looper's clock, so preparation and
 * completion happen only while run is called.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SoundManagerTest {

    private static final String A = "https://world.test/a.mp3", BAD = "https://world.test/none.mp3";
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Activity activity;
    private SoundManager sounds;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(A), new ShadowMediaPlayer.MediaInfo(1000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        sounds = new SoundManager(activity, new SoundEventListener() {
            public void onSoundEvent(String id, int playbackId, int event) { events.add("event " + id); }
            public void onSoundError(String id, int playbackId, String message) { events.add("error " + id + " " + playbackId); }
            public void onSoundFinishedPlaying(String id, int playbackId, int loops) { events.add("finished " + id + " " + playbackId + " " + loops); }
            public void onSoundFinishedLoading(String id) { events.add("loaded " + id); }
        });
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Package-visible and static so VideoPlayerManagerTest can reuse it: it calls onCreate, then
     * reads the private callbackHandler by reflection.
     */
    static CallbackHandler engine(ArchitectView view) throws Exception {
        view.onCreate(new ArchitectStartupConfiguration());
        Field handler = ArchitectView.class.getDeclaredField("callbackHandler");
        handler.setAccessible(true);
        return (CallbackHandler) handler.get(view);
    }

    @Test
    public void playsWorldSoundAsEngineAsks() throws Exception {
        CallbackHandler engine = engine(new ArchitectView(activity));
        engine.soundLoadUrlCallback(A);
        engine.soundPlayCallback(A);
        run(10);
        // Index 0 is the player created for loading; the playback gets its own player at index 1.
        ShadowMediaPlayer playback = players.get(1);
        assertEquals(DataSource.toDataSource(A), playback.getDataSource());
        assertEquals(State.STARTED, playback.getState());
    }

    @Test
    public void reportsLoadedAndFinishedAfterEveryLoop() {
        sounds.loadSound(A);
        run(10);
        // once plays one loop and twice plays two loops of the 1000 ms clip.
        int once = sounds.playSound(A), twice = sounds.playSoundLoop(A, 2);
        run(1010);
        // After 1010 ms only the single-loop playback has finished, and loading is reported once
        // although both plays use A.
        assertEquals(List.of("loaded " + A, "finished " + A + " " + once + " 1"), events);
        run(1000);
        // The two-loop playback needs another 1000 ms and reports a loop count of 2.
        assertEquals("finished " + A + " " + twice + " 2", events.get(2));
    }

    @Test
    public void pausesResumesAndStopsOnePlaybackOfTwo() {
        int first = sounds.playSound(A), second = sounds.playSound(A);
        run(10);
        ShadowMediaPlayer one = players.get(1), two = players.get(2);
        sounds.pauseSound(first);
        assertEquals(State.PAUSED, one.getState());
        assertEquals(State.STARTED, two.getState());
        sounds.resumeSound(first);
        sounds.stopSound(second);
        assertEquals(State.STARTED, one.getState());
        // Stopping releases that playback's player to END, while pausing kept the other one in
        // PAUSED without touching its sibling.
        assertEquals(State.END, two.getState());
        run(1000);
        // A stopped playback reports no finished event; only the first one does.
        assertEquals(List.of("loaded " + A, "finished " + A + " " + first + " 1"), events);
    }

    @Test
    public void reportsFailingSourceWithPlaybackIdMinusOne() {
        sounds.loadSound(BAD);
        // A source that cannot be prepared gives -1 instead of a playback id.
        assertEquals(-1, sounds.playSound(BAD));
        sounds.loadSound(A);
        // players.get(2) is the player created by loadSound(A); an error raised on it is reported
        // against A with playback id -1.
        players.get(2).invokeErrorListener(1, 0);
        // BAD yields two errors, one from the load and one from the failed play.
        assertEquals(List.of("error " + BAD + " -1", "error " + BAD + " -1", "error " + A + " -1"), events);
        // The player that failed to load BAD is released.
        assertEquals(State.END, players.get(0).getState());
    }

    @Test
    public void loadsNoSoundAfterLowMemory() throws Exception {
        ArchitectView view = new ArchitectView(activity);
        CallbackHandler engine = engine(view);
        // After onLowMemory a load request from the engine creates no player at all.
        view.onLowMemory();
        engine.soundLoadUrlCallback(A);
        assertTrue(players.isEmpty());
    }
}
