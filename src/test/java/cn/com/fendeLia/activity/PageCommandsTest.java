/*
 * Drives the activity through its WebViewClient as the page would, checking that each page command
 * leads to the right intent, toast or finish, and that BridgeWebView.send and a page reply
 * complete the round trip. toPage reads back what the activity last sent by parsing the last
 * loaded javascript: URL.
 */
package cn.com.fendeLia.activity;

import static cn.com.fendeLia.activity.ToumiEntryActivityTest.commandFromPage;
import static cn.com.fendeLia.activity.ToumiEntryActivityTest.fromPage;
import static cn.com.fendeLia.activity.ToumiEntryActivityTest.open;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import cn.com.myjsbridge.CallBackFunction;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The page's commands through the bridge, and the bridge's way back to the page. */
@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest
{
    /**
     * The prefix that dispatch puts before every message to the page.
     */
    static final String TO_PAGE = "javascript:WebViewJavascriptBridge._handleMessageFromNative(";

    /** The last message the activity sent to the page. */
    static JSONObject toPage(ToumiEntryActivity activity) throws Exception
    {
        String url = shadowOf(activity.mWebView).getLastLoadedUrl();
        // Fails when the last load was anything else, such as the bridge script or the entry page.
        assertTrue(url, url.startsWith(TO_PAGE) && url.endsWith(");"));
        return new JSONObject(url.substring(TO_PAGE.length(), url.length() - 2));
    }

    @Test
    public void pageFinishedGetsTheBridgeScript()
    {
        ToumiEntryActivity activity = open(false);
        // Finishing a page must inject the bridge script, seen by the declaration it contains,
        // while an ordinary link is left to the WebView.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, ToumiEntryActivityTest.ENTRY);
        String url = shadowOf(activity.mWebView).getLastLoadedUrl();
        assertTrue(url.startsWith("javascript:"));
        assertTrue(url.contains("window.WebViewJavascriptBridge = {"));
        assertFalse(shadowOf(activity.mWebView).getWebViewClient().shouldOverrideUrlLoading(activity.mWebView, "http://localhost/next.html"));
    }

    @Test
    public void closeClosesTheScreen() throws Exception
    {
        ToumiEntryActivity activity = open(false);
        commandFromPage(activity, "{\"cmd\":\"close\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backActsAsTheBackKey() throws Exception
    {
        ToumiEntryActivity activity = open(false);
        // Without a title bar the first back only warns with a toast; with one it closes at once.
        commandFromPage(activity, "{\"cmd\":\"back\"}");
        assertEquals("再按一次退出投米RA", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        activity = open(true);
        commandFromPage(activity, "{\"cmd\":\"back\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void addTitlebarOpensAnEntryScreenWithTitleBar() throws Exception
    {
        ToumiEntryActivity activity = open(false);
        // An empty leftText still yields the default left text, and the page's dwURL becomes the
        // new screen's entry URL.
        commandFromPage(activity, "{\"cmd\":\"addTitlebar\",\"data\":{\"dwURL\":\"http://localhost/deposit.html\",\"leftText\":\"\",\"middleText\":\"入金\"}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(ToumiEntryActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("http://localhost/deposit.html", intent.getStringExtra(ToumiEntryActivity.ENTRY_URL));
        assertTrue(intent.getBooleanExtra(ToumiEntryActivity.SHOW_TITLE_BAR, false));
        assertEquals("返回", intent.getStringExtra(ToumiEntryActivity.TITLEBAR_LEFT));
        assertEquals("入金", intent.getStringExtra(ToumiEntryActivity.TITLEBAR_MIDDLE));
    }

    @Test
    public void openAppStoreOpensTheStoreOrSaysThereIsNone() throws Exception
    {
        ToumiEntryActivity activity = open(false);
        commandFromPage(activity, "{\"cmd\":\"openAppStore\"}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("market", intent.getData().getScheme());

        // Makes startActivity fail when no activity matches, so the second command must fall back
        // to the no-store toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        commandFromPage(activity, "{\"cmd\":\"openAppStore\"}");
        assertEquals("未找到应用商店", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void dialOpensTheDialer() throws Exception
    {
        ToumiEntryActivity activity = open(false);
        // The dial number becomes a tel: Uri for the dialer, not a direct call.
        commandFromPage(activity, "{\"cmd\":\"dial\",\"data\":{\"dial_number\":\"4008201818\"}}");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, intent.getAction());
        assertEquals("tel:4008201818", intent.getDataString());
    }

    @Test
    public void sendReachesThePageAndItsReplyTheCallback() throws Exception
    {
        ToumiEntryActivity activity = open(false);
        final String[] reply = new String[1];
        // The % checks that dispatch escapes it out of the URL while the page still gets the data
        // unchanged.
        activity.mWebView.send("{\"cmd\":\"ping\",\"rate\":\"5%\"}", new CallBackFunction() {
            @Override
            public void onCallBack(String data)
            {
                reply[0] = data;
            }
        });
        JSONObject message = toPage(activity);
        assertEquals("{\"cmd\":\"ping\",\"rate\":\"5%\"}", message.getString("data"));
        assertFalse(shadowOf(activity.mWebView).getLastLoadedUrl().contains("%"));

        // Answering with the callbackId as responseId must reach the callback registered by send.
        fromPage(activity, new JSONObject().put("responseId", message.getString("callbackId"))
                .put("responseData", "{\"cmd\":\"ok\"}").toString());
        assertEquals("{\"cmd\":\"ok\"}", reply[0]);
    }

    @Test
    public void messagesThatAreNotJsonChangeNothing() throws Exception
    {
        ToumiEntryActivity activity = open(false);
        // Broken bridge text, a data value that is not JSON, and dial without data must each be
        // ignored.
        fromPage(activity, "not json");
        commandFromPage(activity, "not json");
        commandFromPage(activity, "{\"cmd\":\"dial\"}");
        assertFalse(activity.isFinishing());
        // Nothing started and no toast shown means each was dropped silently.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertNull(ShadowToast.getTextOfLatestToast());
    }
}
