/*
 * Drives the main screen under Robolectric against a real YTAudioPlayer instance instead of a
 * stub. The setup step creates the service first and registers its binder, so the activity's
 * bindService call is answered by that same object. Tests then click views, flush the main looper
 * and check three things together: the service's playing state, the MediaPlayer the service made,
 * and the "value" and "playing" keys in the default preferences. The setup must run before
 * launch(), or the activity's bind finds no binder to deliver.
 */
package nr.co.yourtanpura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ImageButton;
import android.widget.NumberPicker;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * These are the same default preferences the activity writes, so tests can seed a scale before
     * launch and read back what taps saved.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private YTAudioPlayer service;
    /**
     * Always the most recently created MediaPlayer, set by the create listener. When the service
     * replaces its player, this field moves to the new one, and tests compare it with an earlier
     * saved reference.
     */
    private MediaPlayer player;

    /** Does the host's part: bindService delivers the real service's binder; media sources open. */
    @Before
    public void bindTheRealService() {
        // Every data source is reported with a 1000 ms duration and no preparation delay, so the
        // shadow accepts whatever source the service opens and preparation finishes as soon as the
        // looper idles.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
        // Creating the service here runs its onCreate before any activity exists, so its first
        // player and its audio-focus request are already recorded when a test starts.
        service = Robolectric.buildService(YTAudioPlayer.class).create().get();
        Intent intent = new Intent(app, YTAudioPlayer.class);
        // From now on, bindService with this intent hands the activity the binder this service
        // returned, delivered through the normal connection callback.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), service.onBind(intent));
    }

    private ActivityController<MainActivity> launch() {
        // setup() runs the create, start and resume steps; the following idle lets posted work
        // such as onServiceConnected run before the test touches views.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return controller;
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int playIcon(MainActivity activity) {
        // The icon is identified by the resource id its drawable was inflated from, so it can be
        // compared with R.drawable.play or R.drawable.stop.
        return shadowOf(((ImageButton) activity.findViewById(R.id.playBtn)).getDrawable()).getCreatedFromResId();
    }

    private NumberPicker wheel(MainActivity activity) {
        return (NumberPicker) activity.findViewById(R.id.scalePicker);
    }

    @Test
    public void opensOnTheSavedScaleAndStartsThePlayer() {
        // "value" stores the wheel index; 5 selects the sixth entry, "C#", of the list below.
        prefs.edit().putInt("value", 5).commit();
        MainActivity activity = launch().get();

        assertFalse(activity.getActionBar().isShowing());
        NumberPicker picker = wheel(activity);
        // Fourteen entries give indices 0 to 13, and entries with a leading dot belong to the
        // lower octave.
        assertArrayEquals(new String[] {".G#", ".A", ".A#", ".B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A"},
                picker.getDisplayedValues());
        assertFalse(picker.getWrapSelectorWheel());
        assertEquals(5, picker.getValue());
        // The activity both starts and binds the service, so the service is started as well as
        // bound.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(YTAudioPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());
    }

    @Test
    public void playStartsTheLoopingDroneAndASecondTapStopsIt() {
        MainActivity activity = launch().get();

        // With nothing saved, the first play uses index 0 and writes both 0 and playing=true.
        activity.findViewById(R.id.playBtn).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertTrue(player.isLooping());
        assertEquals(R.drawable.stop, playIcon(activity));
        assertEquals(0, prefs.getInt("value", -1));
        assertTrue(prefs.getBoolean("playing", false));

        // Stopping needs no idle; the icon and the flag change at once.
        activity.findViewById(R.id.playBtn).performClick();
        assertFalse(service.isPlaying());
        assertEquals(R.drawable.play, playIcon(activity));
        assertFalse(prefs.getBoolean("playing", true));
    }

    @Test
    public void afterAnUnbindTheReboundServicePlaysOnANewPlayer() {
        MediaPlayer released = player;
        // An unbind followed by a rebind must leave the service able to play; the player it plays
        // on is a different object from the one captured at creation.
        service.onUnbind(new Intent(app, YTAudioPlayer.class));
        service.onRebind(new Intent(app, YTAudioPlayer.class));

        launch().get().findViewById(R.id.playBtn).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertNotSame(released, player);
    }

    @Test
    public void withoutAConnectedServiceTapsAndLeavingDoNothing() {
        ActivityController<MainActivity> controller = launch();
        // Simulates the service dropping away, so every handler below runs with no service
        // connected.
        shadowOf(app).getBoundServiceConnections().get(0).onServiceDisconnected(null);

        for (int id : new int[] {R.id.playBtn, R.id.prevBtn, R.id.nextBtn})
            controller.get().findViewById(id).performClick();
        // Leaving the screen with no service must not fail either.
        controller.pause();

        assertEquals(R.drawable.play, playIcon(controller.get()));
        assertEquals(0, wheel(controller.get()).getValue());
        // This is still the player from service creation, and it was never started.
        assertFalse(player.isPlaying());
    }

    @Test
    public void prevAndNextWrapAroundAndMoveTheWheel() {
        MainActivity activity = launch().get();

        // prev from index 0 wraps to 13, the last entry, and starts playing it.
        activity.findViewById(R.id.prevBtn).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(13, prefs.getInt("value", -1));
        assertEquals(13, wheel(activity).getValue());
        assertEquals(R.drawable.stop, playIcon(activity));

        // next from 13 wraps back to 0.
        activity.findViewById(R.id.nextBtn).performClick();
        idle();
        assertTrue(service.isPlaying());
        assertEquals(0, prefs.getInt("value", -1));
        assertEquals(0, wheel(activity).getValue());
    }

    @Test
    public void scrollingTheWheelPlaysAndSavesThatScale() {
        MainActivity activity = launch().get();
        NumberPicker picker = wheel(activity);

        picker.setValue(7);
        // setValue on its own does not fire the listener, so the test calls it directly with old
        // value 0 and new value 7.
        shadowOf(picker).getOnValueChangeListener().onValueChange(picker, 0, 7);
        idle();

        assertTrue(service.isPlaying());
        assertEquals(7, prefs.getInt("value", -1));
        assertEquals(R.drawable.stop, playIcon(activity));
    }

    @Test
    public void volumeSliderSetsTenthsOfFullGain() {
        ActivityController<MainActivity> controller = launch();
        SeekBar slider = (SeekBar) controller.get().findViewById(R.id.volumeSlider);
        // Ten steps map to tenths of full gain: progress 5 gives 5 / 10 = 0.5 on each channel.
        assertEquals(10, slider.getMax());

        slider.setProgress(5);

        assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0.0001f);
        assertEquals(0.5f, shadowOf(player).getRightVolume(), 0.0001f);

        // Rotating restores the slider before the new screen is bound again.
        controller.recreate();
        assertEquals(5, ((SeekBar) controller.get().findViewById(R.id.volumeSlider)).getProgress());
    }

    @Test
    public void leavingWhilePlayingPostsANotificationUntilTheScreenCloses() {
        ActivityController<MainActivity> controller = launch();
        controller.get().findViewById(R.id.playBtn).performClick();
        idle();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        controller.pause();
        // Pausing while playing posts a notification under this fixed id; its content intent
        // reopens MainActivity.
        Notification notification = shadowOf(manager).getNotification(30031988);
        assertEquals(R.drawable.small_icon, notification.getSmallIcon().getResId());
        assertEquals("Your Tanpura is running", notification.extras.getString(Notification.EXTRA_TITLE));
        Intent reopens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), reopens.getComponent().getClassName());
        assertTrue(prefs.getBoolean("playing", false));

        // A second launch binds again and shows stop because the service is still playing.
        MainActivity back = launch().get();
        assertEquals(R.drawable.stop, playIcon(back));

        // Stopped from the reopened screen, the first one shows play when it resumes.
        back.findViewById(R.id.playBtn).performClick();
        // On resume the first screen reads the service state again instead of keeping its stale
        // stop icon.
        controller.resume();
        assertEquals(R.drawable.play, playIcon(controller.get()));

        // Destroying the screen cancels the notification, clears the flag, stops the service and
        // unbinds it.
        controller.stop().destroy();
        assertNull(shadowOf(manager).getNotification(30031988));
        assertFalse(prefs.getBoolean("playing", true));
        assertEquals(YTAudioPlayer.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
    }

    @Test
    public void audioFocusChangesPauseDuckResumeAndRelease() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // The service asks for audio focus at creation and passes itself as the listener.
        assertSame(service, shadowOf(audio).getLastAudioFocusRequest().listener);
        MainActivity activity = launch().get();
        activity.findViewById(R.id.playBtn).performClick();
        idle();
        activity.findViewById(R.id.playBtn).performClick();
        // A drone the user stopped stays stopped when a transient loss ends.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        idle();
        // The player is stopped, not paused, so the GAIN above did not restart it.
        assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
        activity.findViewById(R.id.playBtn).performClick();
        idle();

        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.isPlaying());
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.isPlaying());
        // Ducking drops the volume to 0.1, and the next GAIN puts it back to 1.0.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        assertEquals(0.1f, shadowOf(player).getLeftVolume(), 0.0001f);
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(1.0f, shadowOf(player).getLeftVolume(), 0.0001f);

        MediaPlayer released = player;
        // A permanent loss releases the player, so its shadow reaches END.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(released).getState());
        // After that, GAIN creates a new player but does not start playback.
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertNotSame(released, player);
        assertFalse(service.isPlaying());
    }

    @Test
    public void afterAPermanentFocusLossPlayStopAndVolumeStillWork() {
        MainActivity activity = launch().get();
        service.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        // Play after a permanent loss works on the new player, and the slider still reaches it:
        // progress 3 gives 0.3.
        activity.findViewById(R.id.playBtn).performClick();
        idle();
        assertTrue(service.isPlaying());
        ((SeekBar) activity.findViewById(R.id.volumeSlider)).setProgress(3);
        assertEquals(0.3f, shadowOf(player).getLeftVolume(), 0.0001f);
        activity.findViewById(R.id.playBtn).performClick();
        assertFalse(service.isPlaying());
    }

    @Test
    public void menuButtonOpensTheToolsScreen() {
        MainActivity activity = launch().get();

        activity.findViewById(R.id.menuBtn).performClick();

        // The menu button starts ToolsActivity; building that activity from the captured intent
        // confirms all five buttons are visible.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ToolsActivity.class.getName(), intent.getComponent().getClassName());
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        for (int id : new int[] {R.id.closeBtn, R.id.reportBtn, R.id.rateBtn, R.id.shareBtn, R.id.socialBtn})
            assertEquals(android.view.View.VISIBLE, tools.findViewById(id).getVisibility());
    }
}
