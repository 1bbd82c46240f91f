/*
 * Starts QtActivity under Robolectric and then calls JavaManager's static methods as the game
 * would, checking the results on shadowed Android objects. HostSoundPool replaces SoundPool's
 * native calls and records the last volume, rate and auto-pause state, so the assertions can read
 * what JavaManager sent. startGame resets JavaManager's statics through reflection before each
 * test, because they outlive a single test in the same JVM. The tests cover lifecycle state, sound
 * clamping, silencing, music tracks, pausing, intents, ads and analytics.
 */
package org.alvevex.necessitas.origo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import java.io.FileDescriptor;
import java.io.IOException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

// The host starts QtActivity; each test then calls JavaManager as the game does.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = JavaManagerTest.HostSoundPool.class)
public class JavaManagerTest {
    // The host's SoundPool: hands out sound and stream ids, keeps the last volume, rate and auto pause.
    @Implements(SoundPool.class)
    public static class HostSoundPool extends ShadowSoundPool {
        /**
         * One counter is shared by loads and plays, so ids only grow and a stream id never equals
         * a sound id: a first load returns 1 and a play after it returns 2.
         */
        static int ids;
        static float volume, rate;
        static boolean paused;

        @Implementation
        protected int _load(FileDescriptor fd, long offset, long length, int priority) { return ++ids; }

        @Implementation @Override
        protected int _play(int soundId, float left, float right, int priority, int loop, float rate) {
            // Only the left channel is kept, and it stands for the stream's volume in the
            // assertions.
            volume = left;
            return ++ids;
        }

        @Implementation
        protected void _setVolume(int streamId, float left, float right) { volume = left; }

        @Implementation
        protected void setRate(int streamId, float newRate) { rate = newRate; }

        /**
         * The flag lets silence and pauseAndResumeAudio check whether JavaManager paused the whole
         * pool.
         */
        @Implementation
        protected void autoPause() { paused = true; }

        @Implementation
        protected void autoResume() { paused = false; }
    }

    private ActivityController<QtActivity> host;
    private QtActivity activity;

    @Before
    public void startGame() {
        // JavaManager's statics as a new process has them.
        ReflectionHelpers.setStaticField(JavaManager.class, "soundPool", null);
        ReflectionHelpers.setStaticField(JavaManager.class, "mediaPlayer", null);
        ReflectionHelpers.setStaticField(JavaManager.class, "musicOn", false);
        ReflectionHelpers.setStaticField(JavaManager.class, "soundsSilenced", false);
        // With this at -1 no track is chosen, and the music test expects that turning music on
        // then loads the dream-of-life track.
        ReflectionHelpers.setStaticField(JavaManager.class, "playingMusicNumber", -1);
        // Every media source reports a 60000 ms duration and no preparation delay, so the player
        // prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // An asset's file descriptor becomes a data-source string keyed by its start offset, which
        // lets assertTrack tell which asset the player holds.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        // setup runs create, start and resume, so JavaManager is wired up and in the running
        // state.
        host = Robolectric.buildActivity(QtActivity.class).setup();
        activity = host.get();
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getStaticField(JavaManager.class, "mediaPlayer");
    }

    private void assertTrack(String asset) throws IOException {
        // The expected source is built the same way the transform above builds it.
        long offset = activity.getAssets().openFd(asset).getStartOffset();
        assertEquals(DataSource.toDataSource("asset at " + offset), shadowOf(player()).getDataSource());
    }

    private void loadComplete(int soundId) {
        // The load-complete callback is driven by hand with status 0, against the same pool
        // JavaManager holds.
        new JavaManager().onLoadComplete(ReflectionHelpers.getStaticField(JavaManager.class, "soundPool"), soundId, 0);
    }

    @Test
    public void start() {
        assertEquals(1, JavaManager.getState());
        assertEquals(WebSettings.getDefaultUserAgent(activity), JavaManager.getUserAgent());
        assertNotNull(JavaManager.gameAnalytics);
        // A nonzero id means the load worked, and soundRules shows that 0 means failure.
        assertNotEquals(0, JavaManager.loadSound("POL-rebel-long.ogg", false, 1));
        host.pause();
        assertEquals(0, JavaManager.getState());
    }

    @Test
    public void soundEffects() {
        // A looping sound loaded at 0.7 starts playing at 0.7 once its load completes, and
        // getStreamIdForSound then returns that loop's stream until a later playSound replaces it.
        int soundId = JavaManager.loadSound("POL-rebel-long.ogg", true, 0.7f);
        loadComplete(soundId);
        assertEquals(0.7f, HostSoundPool.volume, 0);
        int looping = JavaManager.getStreamIdForSound(soundId);
        int stream = JavaManager.playSound(soundId, 0.4f, false);
        assertNotEquals(0, looping);
        assertNotEquals(looping, stream);
        assertEquals(stream, JavaManager.getStreamIdForSound(soundId));
        JavaManager.setRate(stream, 1.5f);
        JavaManager.setVolume(stream, 0.3f);
        assertEquals(1.5f, HostSoundPool.rate, 0);
        assertEquals(0.3f, HostSoundPool.volume, 0);
    }

    @Test
    public void soundRules() {
        // Rate is clamped to 0.5 through 2 (0.1 becomes 0.5 and 3 becomes 2), and volume to 0
        // through 1 (1.5 becomes 1 and -1 becomes 0).
        JavaManager.setRate(1, 0.1f);
        assertEquals(0.5f, HostSoundPool.rate, 0);
        JavaManager.setRate(1, 3);
        assertEquals(2, HostSoundPool.rate, 0);
        JavaManager.setVolume(1, 1.5f);
        assertEquals(1, HostSoundPool.volume, 0);
        JavaManager.setVolume(1, -1);
        assertEquals(0, HostSoundPool.volume, 0);
        assertEquals(0, JavaManager.loadSound("missing.ogg", true, 1));

        int soundId = JavaManager.loadSound("POL-rebel-long.ogg", true, 0.7f);
        // Silencing before the load completes starts the loop at volume 0, and a later
        // setVolume(0.8) still sends 0.
        JavaManager.setSoundsSilenced(true);
        loadComplete(soundId);
        assertEquals(0, HostSoundPool.volume, 0);
        JavaManager.setVolume(1, 0.8f);
        assertEquals(0, HostSoundPool.volume, 0);

        // With no asset manager, even an existing asset fails to load.
        JavaManager.setAssetManager(null);
        assertEquals(0, JavaManager.loadSound("POL-rebel-long.ogg", false, 1));
    }

    @Test
    public void music() throws IOException {
        // Turning music on with no track chosen loads the default track, and playMusic(2) switches
        // to a looping rebel-long at volume 0.2. Turning it off and on again resumes rebel-long,
        // not the default.
        JavaManager.setMusicPlaying(true);
        assertTrack("POL-dream-of-life-medium.ogg");
        JavaManager.playMusic(2);
        assertTrack("POL-rebel-long.ogg");
        assertTrue(player().isPlaying());
        assertTrue(player().isLooping());
        assertEquals(0.2f, shadowOf(player()).getLeftVolume(), 0);
        JavaManager.setMusicPlaying(false);
        assertFalse(player().isPlaying());
        JavaManager.setMusicPlaying(true);
        assertTrack("POL-rebel-long.ogg");
        assertTrue(player().isPlaying());
    }

    @Test
    public void musicRules() throws IOException {
        // While music is off, asking for a track creates no player.
        JavaManager.playMusic(1);
        assertNull(player());
        JavaManager.setMusicPlaying(true);
        JavaManager.playMusic(1);
        shadowOf(player()).setCurrentPosition(5000);
        // Asking again for track 1, and then for 7, leaves the player at 5000 ms on the
        // leather-boots asset.
        JavaManager.playMusic(1);
        JavaManager.playMusic(7);
        assertEquals(5000, player().getCurrentPosition());
        assertTrack("POL-leather-boots-long.ogg");
    }

    @Test
    public void silence() {
        // Silencing stops the music, makes playSound return 0, and keeps music off even when it is
        // requested. Unsilencing restarts the music and leaves the sound pool unpaused.
        JavaManager.setMusicPlaying(true);
        JavaManager.setSoundsSilenced(true);
        assertFalse(player().isPlaying());
        assertEquals(0, JavaManager.playSound(JavaManager.loadSound("POL-rebel-long.ogg", false, 1), 1, false));
        JavaManager.setMusicPlaying(true);
        assertFalse(player().isPlaying());
        JavaManager.setSoundsSilenced(false);
        assertTrue(player().isPlaying());
        assertFalse(HostSoundPool.paused);
    }

    @Test
    public void pauseAndResumeAudio() {
        // pauseAll stops the music and auto-pauses the pool, and resumeAll undoes both.
        JavaManager.setMusicPlaying(true);
        JavaManager.pauseAll();
        assertFalse(player().isPlaying());
        assertTrue(HostSoundPool.paused);
        JavaManager.resumeAll();
        assertTrue(player().isPlaying());
        assertFalse(HostSoundPool.paused);
    }

    @Test
    public void userAgent() {
        JavaManager.setUserAgent("MotocrossMasters/1.0");
        assertEquals("MotocrossMasters/1.0", JavaManager.getUserAgent());
    }

    @Test
    public void facebookPage() {
        // With no app able to open the page link, the web address is started. Once a resolver for
        // the app link is registered, that link is used instead.
        JavaManager.launchFacebook();
        assertEquals(Uri.parse("https://www.facebook.com/ExampleGamePage"), shadowOf(activity).getNextStartedActivity().getData());
        Uri app = Uri.parse("fb://page/FACEBOOK_PAGE_ID");
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, app), new ResolveInfo());
        JavaManager.launchFacebook();
        assertEquals(app, shadowOf(activity).getNextStartedActivity().getData());
    }

    @Test
    public void openUrl() {
        JavaManager.openUrl("https://example.org/motocross");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.org/motocross"), started.getData());
    }

    @Test
    public void withoutActivity() {
        // Clearing the activity means neither intent starts, each call logs "Activity not set."
        // once for two entries in all, and the banner height reads -1.
        ReflectionHelpers.setStaticField(JavaManager.class, "mActivity", null);
        JavaManager.launchFacebook();
        JavaManager.openUrl("https://example.org/motocross");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(2, ShadowLog.getLogsForTag("JavaManager").stream().filter(log -> log.msg.equals("Activity not set.")).count());
        assertEquals(-1, JavaManager.getBannerHeight());
    }

    @Test
    public void ads() {
        // The banner is the content frame's first child, because onCreate adds no other view.
        View banner = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        JavaManager.hideBannerAds();
        assertEquals(View.GONE, banner.getVisibility());
        JavaManager.showBannerAds();
        assertEquals(View.VISIBLE, banner.getVisibility());
        // 50dp at the test display's density of 1 gives 50 pixels.
        assertEquals(50, JavaManager.getBannerHeight());
        JavaManager.displayInterstitial();
        assertEquals("interstitial shown", ShadowLog.getLogsForTag("InterstitialAd").get(0).msg);
    }

    @Test
    public void analytics() {
        // The stub logs numbers as Floats, so the value 42 appears as 42.0.
        JavaManager.newGameAnalyticsDesignEvent("race:finished", 42, "track1", 1, 2, 3);
        assertEquals("design event race:finished value 42.0 area track1 at 1.0, 2.0, 3.0",
                ShadowLog.getLogsForTag("GameAnalytics").get(0).msg);
    }
}
