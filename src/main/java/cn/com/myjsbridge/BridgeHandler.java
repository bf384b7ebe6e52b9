/*
 * Contract for page messages: the data plus a function for the reply.
 */
package cn.com.myjsbridge;

/** Handles a message that the page sends; the reply goes back through the function. */
public interface BridgeHandler
{
    void handler(String data, CallBackFunction function);
}
