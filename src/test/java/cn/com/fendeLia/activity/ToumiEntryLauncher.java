/*
 * Starts the screen once from JVM properties and prints what it shows, as a manual run rather than
 * a check: it asserts nothing.
 */
package cn.com.fendeLia.activity;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start: does the host app's part, with Robolectric as the host. Run it with
 * mvn test -Dtest=ToumiEntryLauncher -Dentry_url=... [-Dshow_title_bar=true -Dtitlebar_left=... -Dtitlebar_middle=...]
 */
@RunWith(RobolectricTestRunner.class)
public class ToumiEntryLauncher
{
    @Test
    public void start()
    {
        // Boolean.getBoolean is true only for the property text true; missing string properties
        // become null extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToumiEntryActivity.class)
                .putExtra(ToumiEntryActivity.ENTRY_URL, System.getProperty("entry_url"))
                .putExtra(ToumiEntryActivity.SHOW_TITLE_BAR, Boolean.getBoolean("show_title_bar"))
                .putExtra(ToumiEntryActivity.TITLEBAR_LEFT, System.getProperty("titlebar_left"))
                .putExtra(ToumiEntryActivity.TITLEBAR_MIDDLE, System.getProperty("titlebar_middle"));
        ToumiEntryActivity activity = Robolectric.buildActivity(ToumiEntryActivity.class, intent).setup().get();
        // leftText is set only for a title bar, so the check avoids a null dereference when none
        // was asked for.
        if (activity.leftText != null) {
            System.out.println("title bar: " + activity.leftText.getText() + " | " + activity.middleText.getText());
        }
        // The last URL the web view was asked to load, normally the entry URL.
        System.out.println("web view loaded: " + shadowOf(activity.mWebView).getLastLoadedUrl());
    }
}
