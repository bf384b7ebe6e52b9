/*
 * Runs both directions of the page bridge on one WebView. send wraps native data with an optional
 * callbackId and dispatches it as a javascript: URL; BridgeWebViewClient hands intercepted message
 * URLs to handleMessage. That method either completes a waiting send callback by responseId or
 * passes the data to the default handler, with a function that answers by the page's callbackId.
 * loadBridgeScript must run after each page load before the page can use the bridge.
 */
package cn.com.myjsbridge;

import android.content.Context;
import android.net.Uri;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A WebView that talks to its page. The page-side script (WebViewJavascriptBridge.js, a resource beside this class) hands each
 * message on as MESSAGE_URL followed by the URI-encoded JSON {data, callbackId} or {responseId, responseData};
 * messages to the page go to WebViewJavascriptBridge._handleMessageFromNative in the same form.
 */
public class BridgeWebView extends WebView
{
    static final String                   TAG               = BridgeWebView.class.getSimpleName();
    static final String                   MESSAGE_URL       = "myjsbridge://message/";
    static final String                   SCRIPT            = "WebViewJavascriptBridge.js";

    /**
     * Open native requests keyed by callbackId; an entry is removed when its reply arrives, so a
     * callback runs at most once and unanswered ones stay.
     */
    private final Map<String, CallBackFunction> responseCallbacks = new HashMap<String, CallBackFunction>();
    private BridgeHandler                 defaultHandler    = new DefaultHandler();
    /**
     * Grows only when a callback is registered, so ids run native_1, native_2 and so on.
     */
    private long                          uniqueId          = 0;

    public BridgeWebView(Context context)
    {
        super(context);
    }

    public void setDefaultHandler(BridgeHandler handler)
    {
        defaultHandler = handler;
    }

    /** Delivers data to the page's handler; the page's reply reaches responseCallback. */
    public void send(String data, CallBackFunction responseCallback)
    {
        JSONObject message = new JSONObject();
        try {
            message.put("data", data);
            if (responseCallback != null) {
                String callbackId = "native_" + (++uniqueId);
                responseCallbacks.put(callbackId, responseCallback);
                message.put("callbackId", callbackId);
            }
        }
        catch (JSONException e) {
            Log.w(TAG, e);
        }
        // Sent even without a callback; the page then gets no callbackId and cannot reply.
        dispatch(message);
    }

    void handleMessage(String encoded)
    {
        try {
            JSONObject message = new JSONObject(Uri.decode(encoded));
            if (message.has("responseId")) {
                // An unknown or already used responseId finds nothing, and the reply is dropped.
                CallBackFunction callback = responseCallbacks.remove(message.getString("responseId"));
                if (callback != null) {
                    callback.onCallBack(message.optString("responseData", null));
                }
                return;
            }
            final String callbackId = message.optString("callbackId", null);
            defaultHandler.handler(message.optString("data", null), new CallBackFunction() {
                @Override
                public void onCallBack(String data)
                {
                    // The page asked for no reply, so nothing is sent.
                    if (callbackId == null) return;
                    JSONObject response = new JSONObject();
                    try {
                        response.put("responseId", callbackId);
                        response.put("responseData", data);
                    }
                    catch (JSONException e) {
                        Log.w(TAG, e);
                    }
                    dispatch(response);
                }
            });
        }
        catch (JSONException e) {
            // Text that is not JSON is logged and dropped without reaching any handler.
            Log.w(TAG, "not a bridge message: " + encoded, e);
        }
    }

    void loadBridgeScript()
    {
        StringBuilder script = new StringBuilder();
        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(BridgeWebView.class.getResourceAsStream(SCRIPT), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null;) {
                    // Line breaks are kept so the script's line comments and statements stay
                    // apart.
                    script.append(line).append('\n');
                }
            }
            finally {
                reader.close();
            }
        }
        catch (IOException e) {
            Log.e(TAG, "no " + SCRIPT, e);
            return;
        }
        // The whole script runs as one javascript: URL in the current page.
        loadUrl("javascript:" + script);
    }

    private void dispatch(JSONObject message)
    {
        // a javascript: URL is percent-decoded before it runs; '%' stands only inside JSON strings
        loadUrl("javascript:WebViewJavascriptBridge._handleMessageFromNative(" + message.toString().replace("%", "\\u0025") + ");");
    }
}
