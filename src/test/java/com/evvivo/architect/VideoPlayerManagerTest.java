/*
 * Robolectric tests for video playback, both through the view's callback handler and through
 * VideoPlayerManager directly, plus handing a video to the device's own player by intent. Only V
 * has media info (5000 ms duration, 10 ms preparation delay), so other URLs fail to prepare. Each
 * created player's shadow is collected in order, and run() advances the main looper's clock.
 */
package com.evvivo.architect;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.evvivo.architect.abstraction.video.VideoEventListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerManagerTest {

    private static final String V = "https://world.test/v.mp4";
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private final List<String> events = new ArrayList<>();
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(V), new ShadowMediaPlayer.MediaInfo(5000, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    private static void run(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    @Test
    public void playsWorldVideoAsEngineAsks() throws Exception {
        // Reuses the helper that calls onCreate and reads the private callback handler.
        CallbackHandler engine = SoundManagerTest.engine(new ArchitectView(activity));
        engine.createVideoTexture(7, V);
        run(10);
        // The second argument is a start position in seconds: 3 becomes a raw position of 3000 ms.
        engine.playVideoCallback(7, 3);
        // Zero milliseconds runs tasks already posted without advancing the clock.
        run(0);
        ShadowMediaPlayer player = players.get(0);
        assertEquals(DataSource.toDataSource(V), player.getDataSource());
        assertEquals(State.STARTED, player.getState());
        assertEquals(3000, player.getCurrentPositionRaw());
        engine.destroyVideoCallback(7);
        // Destroying releases the player at once, with no looper idle needed.
        assertEquals(State.END, player.getState());
    }

    @Test
    public void reportsLoadedStartedFinishedAndErrors() {
        VideoPlayerManager videos = new VideoPlayerManager(new VideoEventListener() {
            public void onVideoError(long id, String error) { events.add("error " + id); }
            public void onVideoLoaded(long id) { events.add("loaded " + id); }
            public void onVideoFinishedPlaying(long id) { events.add("finished " + id); }
            public void onVideoPlaybackStarted(long id, int seconds) { events.add("started " + id + " " + seconds); }
            public void onVideoTextureUpdate(long id, int texture, float remaining, float[] matrix) { }
        });
        videos.createVideo(1, V);
        // The failing URL's error for id 2 is recorded before id 1 reports loaded.
        videos.createVideo(2, "https://world.test/none.mp4");
        run(10);
        videos.playVideo(1, 2);
        // Starting at 2 s of the 5 s clip, 3000 ms is enough to reach the end and report finished.
        run(3000);
        // Index 0 is id 1's player; an error after it finished is still reported for id 1.
        players.get(0).invokeErrorListener(1, 0);
        assertEquals(List.of("error 2", "loaded 1", "started 1 2", "finished 1", "error 1"), events);
    }

    @Test
    public void showsVideoInDevicePlayer() throws Exception {
        SoundManagerTest.engine(new ArchitectView(activity)).startVideoPlayerCallback(V);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse(V), intent.getData());
        assertEquals("video/*", intent.getType());
    }
}
