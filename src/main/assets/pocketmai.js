// window.pocketmai for a WebXDC app running in WebXdcRunner: inference through the app's configured
// provider. Calls go out through PocketMaiHost.postMessage as {type: "pocketmai", id, method,
// options}; answers come back through window.__pocketmaiReply as {id, result} or {id, error}, and
// streamed calls first get objects with an "event" key for the same id.
(function () {
    var pending = {};
    var next = 0;

    function call(method, options, onEvent) {
        var id = "pm-" + (++next);
        var promise = new Promise(function (resolve, reject) {
            pending[id] = { resolve: resolve, reject: reject, onEvent: onEvent };
            PocketMaiHost.postMessage(JSON.stringify({ type: "pocketmai", id: id, method: method, options: options || {} }));
        });
        promise.id = id;
        return promise;
    }

    window.__pocketmaiReply = function (reply) {
        var pendingCall = pending[reply.id];
        if (!pendingCall) return;
        if ("event" in reply) { if (pendingCall.onEvent) pendingCall.onEvent(reply); return; }
        delete pending[reply.id];
        if (reply.error) { var error = new Error(reply.error.message); error.name = reply.error.code; pendingCall.reject(error); }
        else pendingCall.resolve(reply.result);
    };

    window.pocketmai = {
        capabilities: function () { return call("capabilities"); },
        // options.capabilities lists what is asked for; the host grants only "inference".
        requestPermissions: function (options) { return call("requestPermissions", options); },
        providers: function () { return call("providers"); },
        models: function (options) { return call("models", options); },
        // onEvent gets each streamed event; the promise gives the final result. Its id is what
        // cancel takes.
        complete: function (options, onEvent) { return call("complete", options, onEvent); },
        // Takes a complete promise or its id. The host answers on that id: the promise fails with
        // AbortError.
        cancel: function (id) {
            PocketMaiHost.postMessage(JSON.stringify({ type: "pocketmai", id: id.id || id, method: "cancel" }));
        },
    };
})();
