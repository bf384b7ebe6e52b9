/*
 * Builds the small JSON texts the native side sends to the page, always returning a JSON text even
 * when a put fails.
 */
package cn.com.fendeLia.utils;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

/** The JSON texts that go to the page. */
public class WebPageUtils
{
    /** {key: value} */
    public static String getJsonString(String key, String value)
    {
        JSONObject json = new JSONObject();
        try {
            json.put(key, value);
        }
        catch (JSONException e) {
            Log.e("WebPageUtils", key, e);
        }
        return json.toString();
    }

    /** {"cmd": cmd, "time": time, "data": the JSON object in data} */
    public static String getJsonString(String cmd, String time, String data)
    {
        JSONObject json = new JSONObject();
        try {
            json.put("cmd", cmd);
            json.put("time", time);
            // data must be a JSON object text; otherwise the failure is logged and the result
            // holds only cmd and time.
            json.put("data", new JSONObject(data));
        }
        catch (JSONException e) {
            Log.e("WebPageUtils", cmd, e);
        }
        return json.toString();
    }
}
