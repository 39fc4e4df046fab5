/*
 * Builds the same two-line row layout as the characteristic list, but for the BluetoothDevice
 * items of a BluetoothController: the device name above its address.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class DeviceAdapter extends ArrayAdapter
{
    final BluetoothController owner;
    /**
     * Read once. dpToPx rounds to the nearest pixel: 10 dp at density 1.5 gives (int)(15 + 0.5) =
     * 15.
     */
    final float density;

    public DeviceAdapter(BluetoothController bluetoothcontroller, Context context, int i, List list)
    {
        super(context, i, list);
        owner = bluetoothcontroller;
        density = owner.context.getResources().getDisplayMetrics().density;
    }

    private int dpToPx(int i)
    {
        return (int)(density * (float)i + 0.5F);
    }

    /**
     * getName can return null for a device that has not reported a name, and setText then shows an
     * empty line. The selected colour is not applied here; LeDeviceClickListener sets it on the
     * tapped view.
     */
    public View getView(int i, View view, ViewGroup viewgroup)
    {
        LinearLayout linearlayout = new LinearLayout(owner.context);
        linearlayout.setLayoutParams(new android.widget.AbsListView.LayoutParams(-1, -2, -2));
        linearlayout.setOrientation(1);
        linearlayout.setId(View.generateViewId());
        TextView textview = new TextView(owner.context);
        textview.setTextSize(2, 20F);
        textview.setTextColor(owner.textColor);
        textview.setPadding(dpToPx(15), dpToPx(10), dpToPx(15), 0);
        textview.setId(View.generateViewId());
        TextView textview1 = new TextView(owner.context);
        textview1.setTextSize(2, 14F);
        textview1.setTextColor(owner.detailColor);
        textview1.setPadding(dpToPx(15), dpToPx(5), dpToPx(15), dpToPx(5));
        textview1.setId(View.generateViewId());
        linearlayout.addView(textview);
        linearlayout.addView(textview1);
        textview.setText(((BluetoothDevice)super.getItem(i)).getName());
        textview1.setText(((BluetoothDevice)super.getItem(i)).getAddress());
        linearlayout.setBackgroundColor(owner.backgroundColor);
        return linearlayout;
    }
}
