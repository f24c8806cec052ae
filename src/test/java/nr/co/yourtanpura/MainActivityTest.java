package nr.co.yourtanpura;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /** Does the host's part of binding: bindService delivers the real service's binder. */
    private MainActivity launch() {
        YTAudioPlayer player = Robolectric.buildService(YTAudioPlayer.class).create().get();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), YTAudioPlayer.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, intent.getComponent(), player.onBind(intent));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    @Test
    public void opensOnTheSavedScaleAndStartsThePlayer() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putInt("value", 5).commit();
        MainActivity activity = launch();

        assertFalse(activity.getActionBar().isShowing());
        NumberPicker picker = (NumberPicker) activity.findViewById(R.id.scalePicker);
        assertArrayEquals(new String[] {".G#", ".A", ".A#", ".B", "C", "C#", "D", "D#", "E", "F", "F#", "G", "G#", "A"},
                picker.getDisplayedValues());
        assertFalse(picker.getWrapSelectorWheel());
        assertEquals(5, picker.getValue());
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(YTAudioPlayer.class.getName(), started.getComponent().getClassName());
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
    }

    @Test
    public void menuButtonOpensTheToolsScreen() {
        MainActivity activity = launch();

        activity.findViewById(R.id.menuBtn).performClick();

        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ToolsActivity.class.getName(), intent.getComponent().getClassName());
        ToolsActivity tools = Robolectric.buildActivity(ToolsActivity.class, intent).setup().get();
        for (int id : new int[] {R.id.closeBtn, R.id.reportBtn, R.id.rateBtn, R.id.shareBtn, R.id.socialBtn})
            assertEquals(android.view.View.VISIBLE, tools.findViewById(id).getVisibility());
    }
}
