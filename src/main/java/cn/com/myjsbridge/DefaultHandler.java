/*
 * Ignores every message and never replies, until setDefaultHandler replaces it.
 */
package cn.com.myjsbridge;

/** The handler a BridgeWebView starts with: it answers nothing. */
public class DefaultHandler implements BridgeHandler
{
    @Override
    public void handler(String data, CallBackFunction function)
    {
    }
}
