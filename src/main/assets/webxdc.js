// window.webxdc for a WebXDC app running in WebXdcRunner. Messages go to the app through
// PocketMaiHost.postMessage (a WebMessageListener); updates come back through
// window.__webxdcDeliver, either all those after the serial given in "ready", or one just sent.
(function () {
    var listener = null;
    var lastSerial = 0;
    var waiting = [];

    function post(message) { PocketMaiHost.postMessage(JSON.stringify(message)); }

    // The host keeps no address of its own, so one is made once per app and kept in its storage.
    function selfAddr() {
        try {
            var saved = localStorage.getItem("webxdc.selfAddr");
            if (!saved) { saved = "device-" + Math.random().toString(16).slice(2, 10) + "@pocketmai.local"; localStorage.setItem("webxdc.selfAddr", saved); }
            return saved;
        } catch (e) { return "device@pocketmai.local"; }
    }

    window.__webxdcDeliver = function (updates) {
        var last = updates.length ? updates[updates.length - 1].serial : lastSerial;
        updates.forEach(function (stored) {
            // Updates are delivered once; the host stores the payload as JSON text.
            if (!listener || stored.serial <= lastSerial) return;
            lastSerial = stored.serial;
            var update = { serial: stored.serial, max_serial: Math.max(last, stored.serial), payload: JSON.parse(stored.payloadJSON) };
            ["info", "document", "summary"].forEach(function (key) { if (stored[key] != null) update[key] = stored[key]; });
            listener(update);
        });
        // Each "ready" is answered by one delivery, which settles the oldest setUpdateListener.
        var done = waiting.shift();
        if (done) done();
    };

    window.webxdc = {
        selfAddr: selfAddr(),
        selfName: "Me",
        setUpdateListener: function (callback, serial) {
            listener = callback;
            lastSerial = serial || 0;
            return new Promise(function (resolve) { waiting.push(resolve); post({ type: "ready", serial: lastSerial }); });
        },
        // The payload travels as JSON text; the host checks its size and keeps it unparsed.
        sendUpdate: function (update) {
            post({ type: "sendUpdate", payload: JSON.stringify(update.payload), info: update.info, document: update.document, summary: update.summary });
        },
        sendToChat: function (message) {
            post({ type: "sendToChat", text: (message && message.text) || "" });
            return Promise.resolve();
        },
    };
})();
