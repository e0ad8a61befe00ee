/*
 * Drives the plugin end to end inside a Robolectric BridgeActivity. Each call posts a JSON message
 * into the WebView's androidBridge interface, drains every looper, then parses the JavaScript the
 * bridge last evaluated. startHost builds a fresh host with BLE present, both permissions granted
 * and the adapter on, and tests switch one of these off to reach a rejection path. FlipperZero
 * fakes must be created before the call that needs them, so that scan and connect find them.
 * callbackId only grows, so the newest id always belongs to the last message posted.
 */
package com.elrevia.bm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.MessageHandler;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

/** Runs the plugin in Capacitor's BridgeActivity, calling it as Capacitor's JS bridge does. */
@RunWith(RobolectricTestRunner.class)
public class ElreviaFlipperBlePluginTest {
    private static final String FLIPPER = "F0:00:00:00:00:01";
    private static final String REZ = "F0:00:00:00:00:02";
    /**
     * The order matters: the permission request test compares this array element by element with
     * what the plugin asked for.
     */
    private static final String[] BLE = {Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT};

    private BridgeActivity activity;
    private WebView webView;
    private int callbackId;

    @Before
    public void startHost() {
        // The WebView package is set before the activity is built, so the bridge sees one when it
        // starts.
        PackageInfo webViewPackage = new PackageInfo();
        webViewPackage.packageName = "com.google.android.webview";
        webViewPackage.versionName = "120.0.0";
        ShadowWebView.setCurrentWebViewPackage(webViewPackage);
        activity = Robolectric.buildActivity(BridgeActivity.class).setup().get();
        webView = activity.getBridge().getWebView();
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(activity.getApplication()).grantPermissions(BLE);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    }

    /** Sends a call as Capacitor's JS bridge does and returns the reply that reaches window.Capacitor. */
    private JSONObject call(String method, String options) throws Exception {
        send(method, options);
        return reply();
    }

    private void send(String method, String options) throws Exception {
        post(method, options);
        settle();
    }

    private void post(String method, String options) throws Exception {
        MessageHandler bridge = (MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge");
        // The pre-increment makes the first message's id "1", and callbackId then always equals
        // the id of the latest message.
        bridge.postMessage(new JSONObject().put("type", "message").put("callbackId", String.valueOf(++callbackId))
                .put("pluginId", "ElreviaFlipperBle").put("methodName", method).put("options", new JSONObject(options)).toString());
    }

    private static void settle() {
        // Idling one looper can post work to a looper already idled in the same pass, so a second
        // pass picks up one such hand-off.
        for (int i = 0; i < 2; i++) for (Looper l : ShadowLooper.getAllLoopers()) shadowOf(l).idle();
    }

    private JSONObject reply() throws Exception {
        settle();
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        // The evaluated script is a call whose single argument is the JSON reply, so the text
        // between the first '(' and the last ')' is that JSON.
        return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    }

    private String rejection(String method, String options) throws Exception {
        return call(method, options).getJSONObject("error").getString("message");
    }

    private FlipperZero connected(String address) throws Exception {
        // The fake is built before connect so the device it registers is the one the plugin opens
        // a link to.
        FlipperZero flipper = new FlipperZero(activity, "Flipper Zr", address, true);
        assertTrue(call("connect", "{address: '" + address + "'}").getJSONObject("data").getBoolean("connected"));
        return flipper;
    }

    @Test
    public void isSupportedFollowsTheBleFeature() throws Exception {
        assertTrue(call("isSupported", "{}").getJSONObject("data").getBoolean("supported"));
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        assertFalse(call("isSupported", "{}").getJSONObject("data").getBoolean("supported"));
    }

    @Test
    public void ensurePermissionsAnswersAtOnceWhenHeld() throws Exception {
        assertTrue(call("ensurePermissions", "{}").getJSONObject("data").getBoolean("granted"));
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void ensurePermissionsFollowsTheUsersAnswer() throws Exception {
        for (boolean yes : new boolean[] {false, true}) {
            // Each round rebuilds the host so the previous round's permission request and reply
            // are not read again.
            startHost();
            shadowOf(activity.getApplication()).denyPermissions(BLE);
            send("ensurePermissions", "{}");
            PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
            assertArrayEquals(BLE, request.requestedPermissions);
            // The shadow's grant is set as well, so the answer holds whether the plugin reads the
            // result array or checks the permission again.
            if (yes) shadowOf(activity.getApplication()).grantPermissions(BLE);
            int answer = yes ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            activity.onRequestPermissionsResult(request.requestCode, BLE, new int[] {answer, answer});
            assertEquals(yes, reply().getJSONObject("data").getBoolean("granted"));
        }
    }

    @Test
    public void scanListsEachFlipperOnceAndStops() throws Exception {
        // The constructor already advertises this device once, so it appears twice in the scan
        // results, and the test checks that it is listed only once.
        new FlipperZero(activity, "Flipper Zr", FLIPPER, true).advertise();
        new FlipperZero(activity, "REZ 7", REZ, true);
        // Neither "Pixel 8" nor the nameless device may appear in the list, so only the
        // Flipper-named advertisers count.
        new FlipperZero(activity, "Pixel 8", "F0:00:00:00:00:03", true);
        new FlipperZero(activity, null, "F0:00:00:00:00:04", true);
        send("scan", "{}");
        // Only one reply is read afterwards, so this checks that an overlapping scan does not
        // leave two device lists or a second running scan.
        send("scan", "{}"); // before the first one ends
        // Moving the main looper six seconds ahead lets the scan's timed stop run before the reply
        // is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        JSONArray devices = reply().getJSONObject("data").getJSONArray("devices");
        Map<String, String> found = new HashMap<>();
        for (int i = 0; i < devices.length(); i++) {
            found.put(devices.getJSONObject(i).getString("address"), devices.getJSONObject(i).getString("name"));
        }
        assertEquals(Map.of(FLIPPER, "Flipper Zr", REZ, "REZ 7"), found);
        assertEquals(2, devices.length());
        // An empty callback list on the shadow scanner shows that the scan was stopped, not merely
        // answered.
        assertTrue(shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner()).getScanCallbacks().isEmpty());
    }

    @Test
    public void scanNeedsPermissionAndAdapter() throws Exception {
        shadowOf(activity.getApplication()).denyPermissions(BLE);
        assertEquals("Bluetooth permission not granted", rejection("scan", "{}"));
        shadowOf(activity.getApplication()).grantPermissions(BLE);
        shadowOf(activity.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(false);
        assertEquals("Bluetooth is off", rejection("scan", "{}"));
    }

    @Test
    public void connectResolvesOnceIndicationsAreOn() throws Exception {
        assertTrue(connected(FLIPPER).indicating);
    }

    @Test
    public void connectRejectsWithoutAddressServiceLinkOrIndications() throws Exception {
        assertEquals("no adapter/address", rejection("connect", "{}"));
        new FlipperZero(activity, "Flipper Zr", FLIPPER, false);
        assertEquals("Flipper serial service not found", rejection("connect", "{address: '" + FLIPPER + "'}"));
        // drop before connect clears inRange, so the fake answers the connection with GATT_FAILURE
        // and STATE_DISCONNECTED.
        new FlipperZero(activity, "Flipper Zr", REZ, true).drop();
        assertEquals("disconnected", rejection("connect", "{address: '" + REZ + "'}"));
        new FlipperZero(activity, "Flipper Zr", "F0:00:00:00:00:03", true).refusesIndications = true;
        assertEquals("could not enable indications", rejection("connect", "{address: 'F0:00:00:00:00:03'}"));
    }

    @Test
    public void writeSendsChunksOneAtATime() throws Exception {
        assertEquals("not connected", rejection("write", "{b64: 'AA=='}"));
        FlipperZero flipper = connected(FLIPPER);
        // Bytes 0 to 402 make each chunk's position checkable: 400 bytes split as 180, 180 and 40,
        // then the second write's 3 bytes follow as their own chunk.
        byte[] data = new byte[403];
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        // The second write comes while the first one's chunks are still going out.
        post("write", "{b64: '" + Base64.getEncoder().encodeToString(Arrays.copyOf(data, 400)) + "'}");
        post("write", "{b64: '" + Base64.getEncoder().encodeToString(Arrays.copyOfRange(data, 400, 403)) + "'}");
        // reply() sees only the last script evaluated, which is the answer to the second write and
        // so comes after both writes are done.
        assertTrue(reply().getBoolean("success"));
        assertArrayEquals(new int[] {180, 180, 40, 3}, flipper.received.stream().mapToInt(c -> c.length).toArray());
        int at = 0;
        // at is read as the start index before at += chunk.length moves it to the end, so the
        // chunks must be contiguous and in order.
        for (byte[] chunk : flipper.received) assertArrayEquals(Arrays.copyOfRange(data, at, at += chunk.length), chunk);
    }

    @Test
    public void flipperDataReachesItsListener() throws Exception {
        FlipperZero flipper = connected(FLIPPER);
        send("addListener", "{eventName: 'flipperData'}");
        flipper.indicate(new byte[] {1, 2, 3});
        // "AQID" is the Base64 form of the bytes 1, 2, 3.
        assertEquals("AQID", reply().getJSONObject("data").getString("b64"));
    }

    @Test
    public void disconnectClosesTheLink() throws Exception {
        FlipperZero flipper = connected(FLIPPER);
        assertTrue(call("disconnect", "{}").getBoolean("success"));
        assertTrue(shadowOf(flipper.gatt).isClosed());
    }

    @Test
    public void droppedLinkFiresFlipperDisconnected() throws Exception {
        FlipperZero flipper = connected(FLIPPER);
        send("addListener", "{eventName: 'flipperDisconnected'}");
        flipper.drop();
        // The event is delivered on the addListener message's callback id, which is the latest one
        // because no message was posted after it.
        assertEquals(String.valueOf(callbackId), reply().getString("callbackId"));
    }
}
