/*
 * Receives a string reply crossing the bridge, in either direction.
 */
package cn.com.myjsbridge;

/** Receives a reply that crosses the bridge. */
public interface CallBackFunction
{
    void onCallBack(String data);
}
