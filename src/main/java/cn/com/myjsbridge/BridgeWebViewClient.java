/*
 * Connects page loading to the bridge: message URLs go to BridgeWebView.handleMessage, and each
 * finished page gets the bridge script.
 */
package cn.com.myjsbridge;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/** Puts the page-side script into each loaded page and takes the bridge's URLs out of navigation. */
public class BridgeWebViewClient extends WebViewClient
{
    private final BridgeWebView webView;

    public BridgeWebViewClient(BridgeWebView webView)
    {
        this.webView = webView;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url)
    {
        if (url.startsWith(BridgeWebView.MESSAGE_URL)) {
            webView.handleMessage(url.substring(BridgeWebView.MESSAGE_URL.length()));
            // Returning true stops the WebView from navigating to the bridge URL.
            return true;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public void onPageFinished(WebView view, String url)
    {
        super.onPageFinished(view, url);
        // Each newly loaded page needs its own copy of the script, so it is injected on every
        // finish.
        webView.loadBridgeScript();
    }
}
