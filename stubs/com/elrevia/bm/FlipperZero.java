/*
 * Plays a Flipper through Robolectric's Bluetooth shadows: its connection interceptor swaps the
 * phone's GATT callback for Link, so each phone-side GATT operation reaches Link first. Link
 * relays the answers back to the saved callback, and some of them arrive only when the main looper
 * runs. Tests must therefore idle that looper before these answers arrive.
 */
package com.elrevia.bm;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Flipper Zero, a device these machines lack, played on Robolectric's Bluetooth. It
 * advertises under a name and an address; when the phone connects it reports the link up and offers
 * the Flipper serial service; it keeps each chunk written on RX, indicates on TX and can drop the link.
 * Its answers reach the phone later, on the main looper, as over the air.
 */
public class FlipperZero {
    private static final UUID GENERIC_ACCESS = UUID.fromString("00001800-0000-1000-8000-00805f9b34fb");

    final List<byte[]> received = new ArrayList<>();
    boolean indicating, refusesIndications;
    BluetoothGatt gatt;

    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final BluetoothGattService service;
    private final BluetoothGattCharacteristic tx = new BluetoothGattCharacteristic(
            UUID.fromString("19ed82ae-ed21-4c9d-4145-228e61fe0000"), BluetoothGattCharacteristic.PROPERTY_INDICATE, 0);
    private final Handler air = new Handler(Looper.getMainLooper());
    private BluetoothGattCallback phone;
    private boolean inRange = true, busy;

    /** A Flipper in range of the phone; without {@code serial} it offers Generic Access alone. */
    public FlipperZero(Context phoneContext, String name, String address, boolean serial) {
        adapter = phoneContext.getSystemService(BluetoothManager.class).getAdapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        service = new BluetoothGattService(serial ? UUID.fromString("8fe5b3d5-2e7f-4a98-2a48-7acc60fe0000") : GENERIC_ACCESS,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        if (serial) {
            service.addCharacteristic(new BluetoothGattCharacteristic(UUID.fromString("19ed82ae-ed21-4c9d-4145-228e62fe0000"),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
            service.addCharacteristic(tx);
            tx.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"),
                    BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        advertise();
    }

    void advertise() {
        // The scan result carries no scan record, unlike a real advertisement, so only the
        // device's name and address can set it apart.
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
    }

    void indicate(byte[] bytes) {
        if (!indicating) throw new IllegalStateException("the phone has not enabled indications");
        air.post(() -> phone.onCharacteristicChanged(gatt, tx, bytes));
    }

    /** Drops the link or, before the phone connects, leaves its range so that the connection fails. */
    void drop() {
        inRange = false;
        if (gatt != null) shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    private void connected(BluetoothGatt g) {
        gatt = g;
        phone = shadowOf(g).getGattCallback();
        shadowOf(g).setGattCallback(new Link());
        shadowOf(g).addDiscoverableService(service);
        air.post(() -> {
            if (inRange) shadowOf(g).notifyConnection(device.getAddress());
            else phone.onConnectionStateChange(g, BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        });
    }

    /** The Flipper's end of the link: it takes the phone's writes and answers through the phone's callback. */
    private class Link extends BluetoothGattCallback {
        // As on Android, a closed client hears nothing more.
        @Override public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            air.post(() -> { if (!shadowOf(g).isClosed()) phone.onConnectionStateChange(g, status, state); });
        }
        @Override public void onMtuChanged(BluetoothGatt g, int mtu, int status) { phone.onMtuChanged(g, mtu, status); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int status) { phone.onServicesDiscovered(g, status); }

        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            indicating = !refusesIndications && Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            phone.onDescriptorWrite(g, d, refusesIndications ? BluetoothGatt.GATT_FAILURE : status);
        }

        // A write sent while the last one is still unanswered is lost, as on a busy link.
        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (busy) return;
            busy = true;
            received.add(c.getValue());
            air.post(() -> {
                busy = false;
                phone.onCharacteristicWrite(g, c, status);
            });
        }
    }
}
