/* The page side of cn.com.myjsbridge. BridgeWebView loads it as one javascript: URL, which may lose its
   line breaks: no line comments here, and every statement ends with a semicolon. */
(function () {
    if (window.WebViewJavascriptBridge) {
        return;
    }
    var callbacks = {};
    var uniqueId = 0;
    var messageHandler = null;

    function post(message) {
        var frame = document.createElement('iframe');
        frame.style.display = 'none';
        frame.src = 'myjsbridge://message/' + encodeURIComponent(JSON.stringify(message));
        document.documentElement.appendChild(frame);
        setTimeout(function () {
            frame.parentNode.removeChild(frame);
        }, 0);
    }

    window.WebViewJavascriptBridge = {
        send: function (data, responseCallback) {
            var message = {data: data};
            if (responseCallback) {
                message.callbackId = 'js_' + (++uniqueId);
                callbacks[message.callbackId] = responseCallback;
            }
            post(message);
        },
        init: function (handler) {
            messageHandler = handler;
        },
        _handleMessageFromNative: function (message) {
            if (message.responseId) {
                var callback = callbacks[message.responseId];
                delete callbacks[message.responseId];
                if (callback) {
                    callback(message.responseData);
                }
            } else if (messageHandler) {
                messageHandler(message.data, function (responseData) {
                    if (message.callbackId) {
                        post({responseId: message.callbackId, responseData: responseData});
                    }
                });
            }
        }
    };

    var readyEvent = document.createEvent('Events');
    readyEvent.initEvent('WebViewJavascriptBridgeReady', false, false);
    document.dispatchEvent(readyEvent);
})();
