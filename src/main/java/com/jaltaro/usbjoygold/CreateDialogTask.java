/*
 * Builds the device-picker AlertDialog around the service's device list view and stores it in the
 * service's dialog field, where the other dialog tasks find it.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;

class CreateDialogTask implements Runnable {
    final BluetoothService bluetoothService;
    private final Context context;

    CreateDialogTask(BluetoothService bluetoothService, Context context) {
        this.bluetoothService = bluetoothService;
        this.context = context;
    }

    @Override
    public void run() {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(context, R.style.Theme_AppCompat_Light_Dialog_Alert);
        dialogBuilder.setView(bluetoothService.deviceListView);
        bluetoothService.dialog = dialogBuilder.create();
        // The window type must be set before the dialog is first shown. The value comes from the
        // service's getWindowType.
        bluetoothService.dialog.getWindow().setType( bluetoothService.getWindowType());
    }
}
