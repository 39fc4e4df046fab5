/*
 * Handles a tap in the device picker: it highlights the tapped row, stops any discovery, tells the
 * callback which device was picked and starts a connect to it.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.view.View;
import android.widget.AdapterView;

class DeviceClickListener implements AdapterView.OnItemClickListener {
    final BluetoothService bluetoothService;
    private final BluetoothCallback listener;

    DeviceClickListener(BluetoothService bluetoothService, BluetoothCallback callback) {
        this.bluetoothService = bluetoothService;
        listener = callback;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int i, long l) {
        // getView builds every row anew with the normal background, so this highlight lasts only
        // until the row is rebuilt.
        view.setBackgroundColor(this.bluetoothService.selectedColor);
        if (this.bluetoothService.adapter != null && this.bluetoothService.adapter.isDiscovering()) {
            this.bluetoothService.adapter.cancelDiscovery();
        }
        if (this.bluetoothService.devices.get(i) != null) {
            this.listener.onDeviceSelected((BluetoothDevice) this.bluetoothService.devices.get(i));
            this.bluetoothService.connect((BluetoothDevice) this.bluetoothService.devices.get(i), true);
        }
    }
}
