/*
 * Exposes a Bluetooth LE client for a Flipper serial service to the JavaScript side of a Capacitor
 * app, where JS can check support and permissions, scan for devices by name, connect, write bytes
 * and disconnect. A connect walks a fixed chain of GATT callbacks: link up, MTU negotiation,
 * service discovery, then enabling indications, and only the last step resolves the stored connect
 * call. Outgoing bytes are cut into chunks sized from the negotiated MTU and sent one at a time
 * from a locked queue, each finished write releasing the next. Incoming indications and link loss
 * reach JS as flipperData and flipperDisconnected events, while cleanupGatt resets the shared
 * link, characteristic and queue state.
 */
package com.elrevia.bm;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

/**
 * BLE central for a Flipper Zero. Speaks the Flipper serial BLE profile:
 *   service 8fe5b3d5-2e7f-4a98-2a48-7acc60fe0000
 *   RX (plugin -> Flipper, write):     19ed82ae-…-228e62fe0000
 *   TX (Flipper -> plugin, indicate):  19ed82ae-…-228e61fe0000
 *
 * Bytes are shuttled to/from JS as base64.
 */
@CapacitorPlugin(
        name = "ElreviaFlipperBle",
        permissions = {
                @Permission(alias = ElreviaFlipperBlePlugin.PERM_BLE, strings = {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                }),
                @Permission(alias = ElreviaFlipperBlePlugin.PERM_LEGACY, strings = {
                        Manifest.permission.ACCESS_FINE_LOCATION
                })
        }
)
public class ElreviaFlipperBlePlugin extends Plugin {

    // Aliases named in the annotation; ensurePermissions picks one of them according to the
    // running Android version.
    static final String PERM_BLE = "ble";
    static final String PERM_LEGACY = "bleLegacy";

    // How long a scan collects results before it stops and resolves, in milliseconds.
    private static final long SCAN_MS = 6000;

    private static final UUID SVC = UUID.fromString("8fe5b3d5-2e7f-4a98-2a48-7acc60fe0000");
    private static final UUID CHAR_RX = UUID.fromString("19ed82ae-ed21-4c9d-4145-228e62fe0000");
    private static final UUID CHAR_TX = UUID.fromString("19ed82ae-ed21-4c9d-4145-228e61fe0000");
    // Standard Client Characteristic Configuration descriptor; writing ENABLE_INDICATION_VALUE to
    // it on TX makes the device send indications.
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    // Matching devices from the current scan, keyed by address so repeated advertisements of one
    // device collapse into one entry; cleared at the start of each scan.
    private final Map<String, BluetoothDevice> seen = new HashMap<>();
    private BluetoothLeScanner scanner;
    private ScanCallback scanCb;

    private BluetoothGatt gatt;
    private BluetoothGattCharacteristic rxChar, txChar;
    // Negotiated ATT MTU, starting at 20 and reset to 20 when the MTU request fails; write derives
    // its chunk size from it.
    private int mtu = 20;
    // Connect call waiting for setup to finish; resolved in onDescriptorWrite, rejected by
    // failConnect or cleanupGatt, null otherwise.
    private PluginCall pendingConnect;

    // Chunks waiting to go to RX; the queue doubles as the lock for itself and the writing flag,
    // which is true while one chunk is with the stack, so at most one write is outstanding.
    private final ArrayDeque<byte[]> writeQ = new ArrayDeque<>();
    private boolean writing = false;
    // Posts the delayed scan stop onto the main thread.
    private final Handler main = new Handler(Looper.getMainLooper());

    private boolean has(String p) {
        return ContextCompat.checkSelfPermission(getContext(), p) == PackageManager.PERMISSION_GRANTED;
    }

    // API 31 and later need both Bluetooth runtime permissions; older versions need fine location
    // to get scan results.
    private boolean granted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return has(Manifest.permission.BLUETOOTH_SCAN) && has(Manifest.permission.BLUETOOTH_CONNECT);
        }
        return has(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    // Null when the system offers no Bluetooth service.
    private BluetoothAdapter adapter() {
        BluetoothManager m =
                (BluetoothManager) getContext().getSystemService(Context.BLUETOOTH_SERVICE);
        return m == null ? null : m.getAdapter();
    }

    // Checks hardware only: an adapter that is present but switched off still counts as supported.
    @PluginMethod
    public void isSupported(PluginCall call) {
        boolean ok = getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && adapter() != null;
        JSObject r = new JSObject();
        r.put("supported", ok);
        call.resolve(r);
    }

    // Resolves at once when already granted; otherwise requests the alias for the running version
    // and answers in permissionResult.
    @PluginMethod
    public void ensurePermissions(PluginCall call) {
        if (granted()) {
            JSObject r = new JSObject();
            r.put("granted", true);
            call.resolve(r);
        } else {
            requestPermissionForAlias(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PERM_BLE : PERM_LEGACY, call, "permissionResult");
        }
    }

    // Resolves with the state checked again, so a refusal comes back as granted false rather than
    // as a rejection.
    @PermissionCallback
    private void permissionResult(PluginCall call) {
        JSObject r = new JSObject();
        r.put("granted", granted());
        call.resolve(r);
    }

    @PluginMethod
    public void scan(PluginCall call) {
        if (!granted()) { call.reject("Bluetooth permission not granted"); return; }
        BluetoothAdapter a = adapter();
        if (a == null || !a.isEnabled()) { call.reject("Bluetooth is off"); return; }

        scanner = a.getBluetoothLeScanner();
        seen.clear();
        scanCb = new ScanCallback() {
            @Override public void onScanResult(int callbackType, ScanResult result) {
                BluetoothDevice d = result.getDevice();
                String name = d.getName();
                // Devices that advertise no name are skipped, since the filter works only on the
                // name.
                if (name == null) return;
                String lower = name.toLowerCase();
                // Case-insensitive substring match on the advertised name.
                if (lower.contains("flipper") || lower.contains("rez")) {
                    seen.put(d.getAddress(), d);
                }
            }
        };
        scanner.startScan(scanCb);
        // The scan runs for SCAN_MS (6 s), then stops its own callback (a later scan replaces the
        // fields) and resolves with everything collected.
        BluetoothLeScanner s = scanner; ScanCallback cb = scanCb;
        main.postDelayed(() -> {
            try { s.stopScan(cb); } catch (Exception ignored) {}
            JSArray list = new JSArray();
            // Names are read again while the list is built; an entry whose JSON fails to build is
            // left out.
            for (Map.Entry<String, BluetoothDevice> e : seen.entrySet()) {
                try {
                    JSONObject d = new JSONObject();
                    d.put("address", e.getKey());
                    d.put("name", e.getValue().getName());
                    list.put(d);
                } catch (Exception ignored) {}
            }
            JSObject r = new JSObject();
            r.put("devices", list);
            call.resolve(r);
        }, SCAN_MS);
    }

    @PluginMethod
    public void connect(PluginCall call) {
        if (!granted()) { call.reject("Bluetooth permission not granted"); return; }
        BluetoothAdapter a = adapter();
        String address = call.getString("address");
        if (a == null || address == null) { call.reject("no adapter/address"); return; }
        BluetoothDevice dev = a.getRemoteDevice(address);
        // Runs before pendingConnect is set: cleanupGatt rejects any stored connect call, so an
        // earlier unfinished connect fails with "disconnected" while this one stays pending.
        cleanupGatt();
        pendingConnect = call;
        // autoConnect false asks for a direct attempt and TRANSPORT_LE forces LE on dual-mode
        // devices; setup continues in gattCb.
        gatt = dev.connectGatt(getContext(), false, gattCb, BluetoothDevice.TRANSPORT_LE);
    }

    // Runs connect setup as a chain in which each callback starts the next GATT step, so the steps
    // never overlap.
    private final BluetoothGattCallback gattCb = new BluetoothGattCallback() {
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // The result of asking for 247, or its failure, arrives in onMtuChanged.
                g.requestMtu(247);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // The link is closed, which also fails a connect still in setup. The disconnect
                // event fires in every case.
                cleanupGatt();
                notifyListeners("flipperDisconnected", new JSObject());
            }
        }

        @Override public void onMtuChanged(BluetoothGatt g, int newMtu, int status) {
            // Service discovery runs whether or not the MTU request worked; after a failure,
            // writes fall back to 20-byte chunks.
            mtu = (status == BluetoothGatt.GATT_SUCCESS) ? newMtu : 20;
            g.discoverServices();
        }

        @Override public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService svc = g.getService(SVC);
            if (svc == null) { failConnect("Flipper serial service not found"); return; }
            rxChar = svc.getCharacteristic(CHAR_RX);
            txChar = svc.getCharacteristic(CHAR_TX);
            if (rxChar == null || txChar == null) { failConnect("Flipper serial characteristics not found"); return; }
            // The local notification switch and the descriptor write below are both needed before
            // TX values arrive.
            g.setCharacteristicNotification(txChar, true);
            BluetoothGattDescriptor cccd = txChar.getDescriptor(CCCD);
            if (cccd == null) { failConnect("no CCCD on the indicate characteristic"); return; }
            cccd.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            g.writeDescriptor(cccd);
        }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            // Only the CCCD write made during setup resolves the connect; once pendingConnect is
            // null, later descriptor writes are ignored.
            if (CCCD.equals(d.getUuid()) && pendingConnect != null) {
                if (status != BluetoothGatt.GATT_SUCCESS) { failConnect("could not enable indications"); return; }
                JSObject r = new JSObject();
                r.put("connected", true);
                pendingConnect.resolve(r);
                pendingConnect = null;
            }
        }

        // Fires when the previous chunk's write finishes; clearing the flag and pumping sends the
        // next queued chunk, whatever the status.
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            synchronized (writeQ) { writing = false; }
            pumpWrites();
        }

        // Two-argument form, which reads the value cached on the characteristic; only non-empty TX
        // values become flipperData events.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            if (!CHAR_TX.equals(c.getUuid())) return;
            byte[] v = c.getValue();
            if (v == null || v.length == 0) return;
            JSObject ev = new JSObject();
            ev.put("b64", Base64.encodeToString(v, Base64.NO_WRAP));
            notifyListeners("flipperData", ev);
        }

        // Three-argument form, which receives the value directly; it filters the same way and
        // sends the same event.
        @Override public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] value) {
            if (!CHAR_TX.equals(c.getUuid())) return;
            if (value == null || value.length == 0) return;
            JSObject ev = new JSObject();
            ev.put("b64", Base64.encodeToString(value, Base64.NO_WRAP));
            notifyListeners("flipperData", ev);
        }
    };

    @PluginMethod
    public void write(PluginCall call) {
        String b64 = call.getString("b64");
        if (b64 == null || gatt == null || rxChar == null) { call.reject("not connected"); return; }
        byte[] data = Base64.decode(b64, Base64.NO_WRAP);
        // MTU minus the 3-byte ATT header, capped at 180 and never below 20. With mtu 247,
        // min(244,180) gives 180; with mtu 20, max(20,17) gives 20. A 400-byte payload at 180
        // becomes chunks of 180, 180 and 40.
        int chunk = Math.max(20, Math.min(mtu - 3, 180));
        synchronized (writeQ) {
            for (int i = 0; i < data.length; i += chunk) {
                int end = Math.min(i + chunk, data.length);
                byte[] part = new byte[end - i];
                System.arraycopy(data, i, part, 0, part.length);
                writeQ.add(part);
            }
        }
        // The call resolves once the chunks are queued, not when they reach the device; empty
        // input queues nothing and still resolves.
        pumpWrites();
        call.resolve();
    }

    // Sends the head of the queue when no write is in flight and a link exists; otherwise it
    // returns and waits for onCharacteristicWrite or the next write call.
    private void pumpWrites() {
        synchronized (writeQ) {
            if (writing || writeQ.isEmpty() || gatt == null || rxChar == null) return;
            writing = true;
            byte[] part = writeQ.poll();
            // The default write type asks for a response, so onCharacteristicWrite reports on each
            // chunk before the next one goes out.
            rxChar.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
            rxChar.setValue(part);
            // A chunk the stack refuses goes back to the head of the queue.
            if (!gatt.writeCharacteristic(rxChar)) { writing = false; writeQ.addFirst(part); }
        }
    }

    @PluginMethod
    public void disconnect(PluginCall call) {
        // Tears down the link and queue and resolves without waiting for the stack.
        cleanupGatt();
        call.resolve();
    }

    // Shared teardown for connect, disconnect and link loss: it drops queued chunks, closes the
    // GATT client and rejects any connect still waiting with "disconnected".
    private void cleanupGatt() {
        // rxChar is cleared under the lock, so a running pumpWrites never sees it vanish.
        synchronized (writeQ) { writeQ.clear(); writing = false; rxChar = null; txChar = null; }
        if (gatt != null) {
            // Disconnect then close releases the client; errors from either are ignored and the
            // field is cleared afterwards.
            try { gatt.disconnect(); gatt.close(); } catch (Exception ignored) {}
            gatt = null;
        }
        if (pendingConnect != null) { pendingConnect.reject("disconnected"); pendingConnect = null; }
    }

    // Rejects the connect call still waiting, if any, and does nothing more.
    private void failConnect(String msg) {
        if (pendingConnect != null) { pendingConnect.reject(msg); pendingConnect = null; }
    }
}
