/*
 * Builds one TextView per label of the key table chosen by USBJoyService.keyLayout (0 to 3),
 * styles and sizes each for the screen size, and serves them to the gallery as its items. The
 * views are created once, in the constructor, and reused: getView ignores convertView and returns
 * the stored view. setKeyBackground swaps a key's background by index; KeyGallery uses it to show
 * default, used and highlighted keys.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import us.feras.ecogallery.EcoGallery;

public class KeyAdapter extends BaseAdapter
{
    final KeyGallery gallery;
    TextView[] keys;

    private Context context;

    // Initiate the key adapter.
    public KeyAdapter(KeyGallery gal, Context c)
    {
        gallery = gal;
        context = c;

        // Create new virtual key objects depending on the active key table.
        if (USBJoyService.keyLayout == 0)
        {
            keys = new TextView[KeyCodes.labels0.length];
        }
        else if (USBJoyService.keyLayout == 2)
        {
            keys = new TextView[KeyCodes.labels2.length];
        }
        else if (USBJoyService.keyLayout == 3)
        {
            keys = new TextView[KeyCodes.labels3.length];
        }
        else if (USBJoyService.keyLayout == 1)
        {
            keys = new TextView[KeyCodes.labels1.length];
        }

        // Populate the key objects with custom settings and text/key label.
        for (int i = 0; i < keys.length; i++)
        {
            // On a freshly allocated array every slot is null, so this creates each view here.
            if (keys[i] == null)
            {
                keys[i] = new TextView(context);
            }

            // Set default key background for each key, and the text.
            keys[i].setBackgroundResource(R.drawable.key);
            if (USBJoyService.keyLayout == 0)
            {
                keys[i].setText(KeyCodes.labels0[i] + "");
            }
            else if (USBJoyService.keyLayout == 2)
            {
                keys[i].setText(KeyCodes.labels2[i] + "");
            }
            else if (USBJoyService.keyLayout == 3)
            {
                keys[i].setText(KeyCodes.labels3[i] + "");
            }
            else if (USBJoyService.keyLayout == 1)
            {
                keys[i].setText(KeyCodes.labels1[i] + "");
            }
            keys[i].setGravity(Gravity.CENTER);

            keys[i].setTypeface(Typeface.create("Serif",
                    android.graphics.Typeface.NORMAL));

            // Sets key text size and dimensions based on the device's screen
            // dimensions.
            if (gal.center.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
            {
                // Key boxes are square: 135 px with 17 px text on medium screens, 68 px with 8 px
                // text on small ones, and 203 px with 24 px text otherwise.
                keys[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 17);

                keys[i].setLayoutParams(new EcoGallery.LayoutParams(135, 135));
            }
            else if (gal.center.screenSize == USBJoystickCenter.SCREEN_SMALL)
            {
                keys[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 8);

                keys[i].setLayoutParams(new EcoGallery.LayoutParams(68, 68));
            }
            else
            {
                keys[i].setTextSize(TypedValue.COMPLEX_UNIT_PX, 24);

                keys[i].setLayoutParams(new EcoGallery.LayoutParams(203, 203));
            }
        }
    }

    public void setKeyBackground(int idx, int backgroundRes)
    {

        // The null check guards only the cache flush; the background is set below in every case,
        // and an index outside the array throws before either step.
        if (keys[idx] != null)
        {
            Resources res = keys[idx].getResources();

            res.flushLayoutCache();

            keys[idx].destroyDrawingCache();
        }

        keys[idx].setBackgroundResource(backgroundRes);
    }

    @Override
    public int getCount()
    {
        return keys.length;
    }

    @Override
    public Object getItem(int idx)
    {
        // Position -1 means no item, so it yields null instead of indexing the array.
        return (idx == -1) ? null : keys[idx];
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup p)
    {
        // Returns the stored view for the position and ignores convertView, so each index always
        // maps to the same TextView.
        return (position == -1) ? null : keys[position];
    }
}
