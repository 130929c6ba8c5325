/*
 * Drives the help flow end to end under Robolectric. The drive list's toolbar menu records an
 * intent for HelpActivity, and the test builds that activity by hand from the intent. It then
 * checks the version text and clicks the website and privacy rows. A browser activity for https
 * VIEW intents is registered first, so that both link intents have an activity to resolve to.
 */
package com.renranor.datalock_bt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.renranor.datalock_bt.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    @Test
    public void helpFromTheMenuShowsTheVersionAndOpensTheWebsiteAndPrivacyLinks() {
        Application app = RuntimeEnvironment.getApplication();
        AndroidHost.start();
        IntentFilter browser = new IntentFilter(Intent.ACTION_VIEW);
        browser.addCategory(Intent.CATEGORY_DEFAULT);
        browser.addDataScheme("https");
        // The activity is added to the shadow package manager and then given a filter for VIEW,
        // DEFAULT and https, which is the shape of both link intents checked at the end.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(new ComponentName("org.example.browser", "Browser"));
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(new ComponentName("org.example.browser", "Browser"), browser);
        DeviceScanActivity list = Robolectric.buildActivity(DeviceScanActivity.class).setup().get();
        // Runs the tasks posted to the main looper during setup before the toolbar menu is
        // touched.
        shadowOf(Looper.getMainLooper()).idle();

        Toolbar toolbar = list.findViewById(R.id.toolbar);
        // performIdentifierAction runs the item's handler as a tap would. Robolectric only records
        // the resulting startActivity, so the intent is read back from the shadow application.
        toolbar.getMenu().performIdentifierAction(R.id.menu_help, 0);
        Intent help = shadowOf(app).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // The recorded intent is used to build HelpActivity, because Robolectric does not launch
        // started activities itself.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("21.15", ((TextView) helpActivity.findViewById(R.id.tv_versionValue)).getText().toString());
        helpActivity.findViewById(R.id.ll_Website).performClick();
        // Each row click records a VIEW intent, whose data must equal the parsed URL from the
        // matching string resource.
        assertEquals(Uri.parse(app.getString(R.string.support_url)), shadowOf(app).getNextStartedActivity().getData());
        helpActivity.findViewById(R.id.ll_privacy_policies).performClick();
        assertEquals(Uri.parse(app.getString(R.string.privacy_policies_url_main)), shadowOf(app).getNextStartedActivity().getData());
    }
}
