/*
 * Tests the screen's own behaviour and supplies the helpers the other test classes share: open
 * starts the activity with the entry URL and an optional title bar, and fromPage and
 * commandFromPage feed text to the bridge the same way the page script would.
 */
package cn.com.fendeLia.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebSettings;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The screen's jobs: page, title bar, loading bar, back key. */
@RunWith(RobolectricTestRunner.class)
public class ToumiEntryActivityTest
{
    static final String ENTRY = "http://localhost/entry.html";

    static ToumiEntryActivity open(boolean titleBar)
    {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ToumiEntryActivity.class)
                .putExtra(ToumiEntryActivity.ENTRY_URL, ENTRY);
        if (titleBar) {
            intent.putExtra(ToumiEntryActivity.SHOW_TITLE_BAR, true)
                    .putExtra(ToumiEntryActivity.TITLEBAR_LEFT, "返回")
                    .putExtra(ToumiEntryActivity.TITLEBAR_MIDDLE, "入金");
        }
        // setup runs the activity through create, start and resume, so the page load has already
        // been asked for when open returns.
        return Robolectric.buildActivity(ToumiEntryActivity.class, intent).setup().get();
    }

    /** Hands a message to the bridge as the page-side script does. */
    static void fromPage(ToumiEntryActivity activity, String message)
    {
        // Uri.encode matches the Uri.decode in BridgeWebView.handleMessage, and the prefix is
        // BridgeWebView.MESSAGE_URL.
        shadowOf(activity.mWebView).getWebViewClient()
                .shouldOverrideUrlLoading(activity.mWebView, "myjsbridge://message/" + Uri.encode(message));
    }

    static void commandFromPage(ToumiEntryActivity activity, String command) throws Exception
    {
        // The command travels as the string in data with no callbackId, so any reply to it is
        // dropped.
        fromPage(activity, new JSONObject().put("data", command).toString());
    }

    @Test
    public void opensTheEntryPage()
    {
        ToumiEntryActivity activity = open(false);
        WebSettings settings = activity.mWebView.getSettings();
        assertEquals(ENTRY, shadowOf(activity.mWebView).getLastLoadedUrl());
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertEquals(WebSettings.LOAD_NO_CACHE, settings.getCacheMode());
        // The title bar views are left unset when none was asked for.
        assertEquals(null, activity.leftText);
    }

    @Test
    public void titleBarShowsItsTextsAndItsLeftTextGoesBackThenCloses()
    {
        ToumiEntryActivity activity = open(true);
        assertTrue(activity.leftText.isShown());
        assertEquals("返回", activity.leftText.getText().toString());
        assertEquals("入金", activity.middleText.getText().toString());

        // Two history entries let the first click go back; after that the click closes the screen.
        shadowOf(activity.mWebView).pushEntryToHistory(ENTRY);
        shadowOf(activity.mWebView).pushEntryToHistory("http://localhost/next.html");
        activity.leftText.performClick();
        assertEquals(1, shadowOf(activity.mWebView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        activity.leftText.performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loadingBarFollowsTheProgress()
    {
        ToumiEntryActivity activity = open(false);
        assertEquals(View.GONE, activity.progressbar.getVisibility());
        // Mid-load progress shows the bar at that value, and 100 hides it again.
        shadowOf(activity.mWebView).getWebChromeClient().onProgressChanged(activity.mWebView, 40);
        assertEquals(View.VISIBLE, activity.progressbar.getVisibility());
        assertEquals(40, activity.progressbar.getProgress());
        shadowOf(activity.mWebView).getWebChromeClient().onProgressChanged(activity.mWebView, 100);
        assertEquals(View.GONE, activity.progressbar.getVisibility());
    }

    @Test
    public void backKeyWithoutTitleBarAsksTwice()
    {
        ToumiEntryActivity activity = open(false);
        // Without a title bar the first back press only warns; the second one closes.
        activity.onBackPressed();
        assertEquals("再按一次退出投米RA", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyWithTitleBarClosesAtOnce()
    {
        ToumiEntryActivity activity = open(true);
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // No warning toast means the title-bar screen skips the press-again step.
        assertEquals(null, ShadowToast.getTextOfLatestToast());
    }
}
