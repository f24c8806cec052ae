/*
 * Exercises each button on the tools screen and inspects the intent it starts, which is captured
 * by the activity shadow instead of being launched. Build values, the set of installed or
 * resolvable packages, and network state are faked per test to choose between the branches.
 */
package nr.co.yourtanpura;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ToolsActivityTest {

    /**
     * The store web address that the share text ends with.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=nr.co.yourtanpura";
    private ToolsActivity activity;

    @Before
    public void openTheToolsScreen() {
        activity = Robolectric.buildActivity(ToolsActivity.class).setup().get();
    }

    /**
     * Returns null when the click started no activity.
     */
    private Intent tap(int id) {
        activity.findViewById(id).performClick();
        return shadowOf(activity).getNextStartedActivity();
    }

    private Intent share(int item) {
        // The share button only opens a dialog and starts nothing by itself.
        assertNull(tap(R.id.shareBtn));
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Spread the word", shadowOf(menu).getTitle().toString());
        // Item 0 is the first share target and item 1 the second, in that order.
        assertEquals(new String[] {"Facebook", "Twitter"}[item],
                ((MenuItem) menu.getListView().getAdapter().getItem(item)).getTitle());
        shadowOf(menu).clickOnItem(item);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void closeFinishesTheScreen() {
        activity.findViewById(R.id.closeBtn).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void reportOpensAMailChooserWithTheDeviceAndRelease() {
        ShadowBuild.setManufacturer("acme");
        ShadowBuild.setModel("X1");
        // The report button starts a chooser, and the mail intent sits inside it as EXTRA_INTENT.
        Intent mail = tap(R.id.reportBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("Report a bug/feedback", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        // The manufacturer is capitalised and put before the model: "acme" with "X1" becomes "Acme
        // X1".
        assertEquals("Device:Acme X1\nOS:" + Build.VERSION.RELEASE + "\nFeedback:\n",
                mail.getStringExtra(Intent.EXTRA_TEXT));

        // A model that already begins with the manufacturer is not doubled: "acme X2" yields "Acme
        // X2", not "Acme acme X2".
        ShadowBuild.setModel("acme X2");
        mail = tap(R.id.reportBtn).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Device:Acme X2\n"));
    }

    @Test
    public void rateOpensTheStorePage() {
        Intent rate = tap(R.id.rateBtn);
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=nr.co.yourtanpura", rate.getDataString());
    }

    @Test
    public void shareSendsToTheInstalledAppElseOpensItsWebAddress() {
        // With no app resolving a text send, the second item falls back to a web view intent
        // carrying the share text.
        Intent tweet = share(1);
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertEquals("https://www.twitter.com/intent/tweet?text=Get Your Tanpura for android here:\n" + STORE,
                tweet.getDataString());

        ResolveInfo facebook = new ResolveInfo();
        facebook.activityInfo = new ActivityInfo();
        facebook.activityInfo.packageName = "com.facebook.katana";
        // Once a package resolves ACTION_SEND for text/plain, the first item sends directly to
        // that package.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("text/plain"), facebook);
        Intent post = share(0);
        assertEquals(Intent.ACTION_SEND, post.getAction());
        assertEquals("com.facebook.katana", post.getPackage());
        assertEquals("Get Your Tanpura for android here:\n" + STORE, post.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void socialOpensTheBrowserPageElseTheFacebookApp() {
        // With the package absent, the browser address is used; after it is installed, the app's
        // profile link is used instead.
        assertEquals("https://www.facebook.com/sampleapppage", tap(R.id.socialBtn).getDataString());

        PackageInfo facebook = new PackageInfo();
        facebook.packageName = "com.facebook.katana";
        shadowOf(activity.getPackageManager()).installPackage(facebook);
        assertEquals("fb://profile/100000000000", tap(R.id.socialBtn).getDataString());
    }

    @Test
    public void offlineEachOutwardActionOnlyShowsAToast() {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        for (int id : new int[] {R.id.reportBtn, R.id.rateBtn, R.id.shareBtn, R.id.socialBtn}) {
            ShadowToast.reset();
            assertNull(tap(id));
            assertEquals("Internet connection not available", ShadowToast.getTextOfLatestToast());
        }
        // Offline, the share button does not even open its dialog.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
