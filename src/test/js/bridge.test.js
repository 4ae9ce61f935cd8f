// Runs the two page-side assets of WebXdcRunner in a bare context with a stand-in of the host
// object that WebViewCompat.addWebMessageListener injects (PocketMaiHost).
const test = require("node:test");
const assert = require("node:assert");
const fs = require("node:fs");
const path = require("node:path");
const vm = require("node:vm");

function page() {
    const posted = [];
    const storage = {};
    const window = { localStorage: { getItem: (k) => storage[k] || null, setItem: (k, v) => { storage[k] = v; } } };
    window.PocketMaiHost = { postMessage: (text) => posted.push(JSON.parse(text)) };
    window.window = window;
    const assets = path.join(__dirname, "../../main/assets");
    // Joined as WebXdcRunner joins them.
    const script = ["webxdc.js", "pocketmai.js"].map((f) => fs.readFileSync(path.join(assets, f), "utf8")).join("\n");
    vm.runInNewContext(script, window);
    return { window, posted };
}

test("webxdc delivers stored updates after the serial it asked for, once", async () => {
    const { window, posted } = page();
    const seen = [];
    const ready = window.webxdc.setUpdateListener((u) => seen.push(u), 1);
    assert.deepStrictEqual(posted, [{ type: "ready", serial: 1 }]);
    window.__webxdcDeliver([{ serial: 2, payloadJSON: '{"move":"e4"}', info: "e4" }, { serial: 3, payloadJSON: "7" }]);
    await ready;
    window.__webxdcDeliver([{ serial: 3, payloadJSON: "7" }]);
    assert.deepStrictEqual(JSON.parse(JSON.stringify(seen)), [
        { serial: 2, max_serial: 3, payload: { move: "e4" }, info: "e4" },
        { serial: 3, max_serial: 3, payload: 7 },
    ]);
});

test("webxdc sends updates as JSON text and text to chat", () => {
    const { window, posted } = page();
    window.webxdc.sendUpdate({ payload: { n: 1 }, summary: "one" }, "");
    window.webxdc.sendToChat({ text: "hello" });
    assert.deepStrictEqual(posted, [{ type: "sendUpdate", payload: '{"n":1}', summary: "one" }, { type: "sendToChat", text: "hello" }]);
    assert.match(window.webxdc.selfAddr, /@/);
    assert.ok(window.webxdc.selfName);
});

test("pocketmai streams events of a completion, then its result, and cancels by id", async () => {
    const { window, posted } = page();
    const events = [];
    const done = window.pocketmai.complete({ messages: [{ role: "user", content: "hi" }] }, (e) => events.push(e.delta));
    const request = posted[0];
    assert.deepStrictEqual(request, { type: "pocketmai", id: done.id, method: "complete", options: { messages: [{ role: "user", content: "hi" }] } });
    window.__pocketmaiReply({ id: done.id, event: "delta", delta: "h" });
    window.__pocketmaiReply({ id: done.id, event: "delta", delta: "i" });
    window.__pocketmaiReply({ id: done.id, result: { text: "hi" } });
    assert.deepStrictEqual(await done, { text: "hi" });
    assert.deepStrictEqual(events, ["h", "i"]);

    const stopped = window.pocketmai.complete({});
    window.pocketmai.cancel(stopped);
    assert.deepStrictEqual(posted[2], { type: "pocketmai", id: stopped.id, method: "cancel" });
    window.__pocketmaiReply({ id: stopped.id, error: { code: "AbortError", message: "Cancelled" } });
    await assert.rejects(stopped, { name: "AbortError", message: "Cancelled" });
});

test("pocketmai asks for permissions and passes the host's errors on", async () => {
    const { window, posted } = page();
    const asked = window.pocketmai.requestPermissions({ capabilities: ["microphone"] });
    assert.deepStrictEqual(posted[0].options, { capabilities: ["microphone"] });
    window.__pocketmaiReply({ id: asked.id, error: { code: "NotSupportedError", message: "no" } });
    await assert.rejects(asked, { name: "NotSupportedError" });
    const caps = window.pocketmai.capabilities();
    window.__pocketmaiReply({ id: caps.id, result: { host: "pocketmai", version: 1 } });
    assert.strictEqual((await caps).host, "pocketmai");
});
