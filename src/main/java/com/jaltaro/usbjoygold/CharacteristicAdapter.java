/*
 * Builds a two-line row for each GATT characteristic in a BluetoothController list: the UUID in
 * large text over the property text from owner.attributesToString, coloured from the owner's
 * fields.
 */
package com.jaltaro.usbjoygold;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

class CharacteristicAdapter extends ArrayAdapter
{
    final BluetoothController owner;
    /**
     * Read once at construction. dpToPx multiplies by it and adds 0.5 before the int cast, so 15
     * dp at density 2.75 gives (int)41.75 = 41 px.
     */
    final float density;

    public CharacteristicAdapter(BluetoothController bluetoothcontroller, Context context, int i, List list)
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
     * A new row is built on every call, and the view argument is not reused. Unit 2 is
     * TypedValue.COMPLEX_UNIT_SP, orientation 1 is vertical, and -1 and -2 are MATCH_PARENT width
     * and WRAP_CONTENT height.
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
        textview.setText(((BluetoothGattCharacteristic)super.getItem(i)).getUuid().toString());
        textview1.setText(owner.attributesToString(((BluetoothGattCharacteristic)super.getItem(i)).getProperties()));
        linearlayout.setBackgroundColor(owner.backgroundColor);
        return linearlayout;
    }
}
