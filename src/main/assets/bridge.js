// The page side of the native bridge: BKBridge.call(method, params, callback) hands a call to
// NativeBridge.JsBridge with the params as URI-encoded JSON; native code answers a call by running
// BKBridge.ResultCallBack(callbackId, value), which runs that call's callback.
var BKBridge = (function () {
    var callbacks = {};
    var next = 0;
    return {
        call: function (method, params, callback) {
            var id = method + '_' + (++next);
            if (callback) {
                callbacks[id] = callback;
            }
            NativeBridge.JsBridge(method, id, encodeURIComponent(JSON.stringify(params || {})));
        },
        ResultCallBack: function (callbackId, value) {
            if (callbacks[callbackId]) {
                callbacks[callbackId](value);
            }
        }
    };
})();
