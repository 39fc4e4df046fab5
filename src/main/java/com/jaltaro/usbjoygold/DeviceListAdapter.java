/*
 * Draws each Bluetooth device in the picker as a two-line row, name above address. The row is
 * built in code, with padding in dp, text sizes in sp and colours taken from the service.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class DeviceListAdapter extends ArrayAdapter
{
    final BluetoothService bluetoothService;
    /**
     * Screen density, read once at construction and used by dpToPx.
     */
    final float density;

	public DeviceListAdapter(BluetoothService service, Context context, int textView, List devices) {
        super(context, textView, devices);
        this.bluetoothService = service;
        density = bluetoothService.context.getResources().getDisplayMetrics().density;
	}

	/**
	 * Rounds to the nearest pixel by adding 0.5 before the cast truncates. For example, at density
	 * 2.75, 15 dp gives 41.25 + 0.5 = 41.75, which becomes 41 px.
	 */
	private int dpToPx(int dp) {
		return (int) (dp * density + 0.5f);
	}

	@Override
	public View getView(int pos, View container, ViewGroup parent) {
		LinearLayout linearLayout = new LinearLayout(bluetoothService.context);
		linearLayout.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, -2));

		linearLayout.setOrientation(LinearLayout.VERTICAL);
		linearLayout.setId(View.generateViewId());

		TextView t1 = new TextView(bluetoothService.context);
		t1.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		t1.setTextColor(bluetoothService.nameColor);
		t1.setPadding(dpToPx(15),dpToPx(10),dpToPx(15),0);
		t1.setId(View.generateViewId());

		TextView t2= new TextView(bluetoothService.context);
		t2.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
		t2.setTextColor(bluetoothService.addressColor);
		t2.setPadding(dpToPx(15),dpToPx(5),dpToPx(15),dpToPx(5));
		t2.setId(View.generateViewId());

		linearLayout.addView(t1);
		linearLayout.addView(t2);

		BluetoothDevice device = (BluetoothDevice) super.getItem(pos);
		// getName can be null when the device's name is not known; the name line is then empty and
		// only the address shows.
		String name = device.getName();
		t1.setText(name);
		String address = ((BluetoothDevice) super.getItem(pos)).getAddress();
		t2.setText(address);
		linearLayout.setBackgroundColor(bluetoothService.backgroundColor);
		return linearLayout;
	}
}
