/*
 * Shows the active key table as a horizontally scrolling gallery of KeyAdapter views and keeps
 * their look in step with the joystick mappings. Tapping a key calls selectItem, which records the
 * view and index in the center's connection, enlarges the key and turns it red; any touch on the
 * gallery calls clearSelection, which undoes that. Key backgrounds take three states: default,
 * used (assigned to a mapping) and highlighted (currently pressed). syncKeyStates rebuilds the
 * layout's pressed flags in KeyCodes from the mappings and restyles only keys whose flag changed
 * since its last call, using the lastPressed tables that the constructor clears.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Vector;

import us.feras.ecogallery.EcoGallery;

//Custom Gallery class to manage the features of the key button gallery.
public class KeyGallery extends EcoGallery
{
    /**
     * Supplies the screen size and the connection that holds the selected key.
     */
    USBJoystickCenter center;
    /**
     * Created in the constructor; its keys array holds the views that every index-based method
     * here addresses, so indexes follow the active layout's table order.
     */
    KeyAdapter keyAdapter;

    Context context;

    public KeyGallery(USBJoystickCenter act, Context context)
    {
        super(context);

        this.center = act;

        // Initiate adapter to manage views of the UI.
        this.context = context;
        // center must already be assigned, because the KeyAdapter constructor reads
        // gal.center.screenSize.
        keyAdapter = new KeyAdapter(this, context);
        setAdapter(keyAdapter);

        // With clipping off, a key scaled up by selectItem can draw outside its slot.
        setClipChildren(false);
        setClipToPadding(false);
        setStaticTransformationsEnabled(false);

        setHorizontalFadingEdgeEnabled(true);

        // Sets fading edge length relative to current screen offsets.
        if (center.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
        {
            // The fade length follows the key size for each screen: 130 for the medium 135 px
            // keys, 75 for the small 68 px keys and 205 for the 203 px keys used otherwise.
            setFadingEdgeLength(130);
        }
        else if (center.screenSize == USBJoystickCenter.SCREEN_SMALL)
        {
            setFadingEdgeLength(75);
        }
        else
        {
            setFadingEdgeLength(205);
        }

        // Item click and touch listeners for the gallery.
        setOnItemClickListener(new KeyGalleryItemListener(this));
        // The touch listener returns false, so the gallery still scrolls and reports item clicks
        // after the selection is cleared.
        setOnTouchListener(new KeyGalleryTouchListener(this));

        // Reset the last known key states of the active key table.
        if (USBJoyService.keyLayout == 0)
        {
            // The loop runs to the pressed table's length but writes the lastPressed table, so the
            // two must be equally long. With every last flag false, the first syncKeyStates call
            // restyles only keys found pressed.
            for (int i = 0; i < KeyCodes.pressed0.length; i++)
            {
                KeyCodes.lastPressed0[i] = false;
            }
        }
        else if (USBJoyService.keyLayout == 2)
        {
            for (int i = 0; i < KeyCodes.pressed2.length; i++)
            {
                KeyCodes.lastPressed2[i] = false;
            }
        }
        else if (USBJoyService.keyLayout == 3)
        {
            for (int i = 0; i < KeyCodes.pressed3.length; i++)
            {
                KeyCodes.lastPressed3[i] = false;
            }
        }
        else if (USBJoyService.keyLayout == 1)
        {
            for (int i = 0; i < KeyCodes.pressed1.length; i++)
            {
                KeyCodes.lastPressed1[i] = false;
            }
        }
    }

    // Sets highlight for key at selected index and it's reference in the
    // control item array list.
    final void selectItem(int position)
    {
        // The position comes from an item click; -1 would give a null view and fail at setScaleX.
        // The connection must be non-null, and view and index are always set together, as
        // clearSelection resets them together.
        center.connection.selectedKeyView = (View) keyAdapter.getItem(position);
        center.connection.selectedKeyIndex = position;
        center.connection.selectedKeyView.setScaleX(1.25f);
        center.connection.selectedKeyView.setScaleY(1.25f);
        ((TextView) center.connection.selectedKeyView).setTextColor(Color.RED);
        // Runs after the view is styled and the connection updated, so these callbacks see the new
        // selectedKeyView and selectedKeyIndex.
        center.showSelectedKey();
        center.onKeySelected();
    }

    // Reset keys back to default background.
    public void resetKeys()
    {
        // Restores scale and the dark grey text used by clearSelection on every key, but leaves
        // the connection's selected key fields unchanged.
        for (int i = 0; i < keyAdapter.keys.length; i++)
        {
            keyAdapter.keys[i].setScaleX(1.0f);
            keyAdapter.keys[i].setScaleY(1.0f);
            keyAdapter.keys[i].setTextColor(Color.argb(255, 50, 50, 50));

            // Puts every key back to the default background, which drops used marks too, so
            // markUsedKeys has to run again to show assigned keys.
            resetKey(i);
        }
    }

    // Sets highlight background for a specified key.
    public void highlightKey(int i)
    {

        // Each of these three helpers indexes keyAdapter.keys directly, so the index must lie
        // inside the active layout's table.
        keyAdapter.setKeyBackground(i, R.drawable.key_highlight);
    }

    // Sets 'Key Used' Background for a specified key.
    public void markKeyUsed(int i)
    {

        keyAdapter.setKeyBackground(i, R.drawable.key_used);
    }

    // Reset key background to defaults.
    public void resetKey(int i)
    {

        keyAdapter.setKeyBackground(i, R.drawable.key);
    }

    // Returns the current key adapter.
    public KeyAdapter getKeyAdapter()
    {
        return keyAdapter;
    }


    // Marks the keys that are assigned to the given button mappings as used.
    public void markUsedKeys(ArrayList<ButtonMapping> mappings)
    {

        // Compares each mapping with every key of the active layout, which takes mappings times
        // keys steps. Marks are only added: keys that no longer match keep whatever background
        // they had, so stale marks stay unless resetKeys ran first. Every table entry whose code
        // matches is marked, so duplicates in a table are all marked.
        if (USBJoyService.keyLayout == 0)
        {
            for (int i = 0; i < mappings.size(); i++)
            {
                for (int j = 0; j < KeyCodes.keyCodes0.length; j++)
                {
                    // The main key matches only when code and meta state both agree, while the
                    // four deadzone codes match on code alone. For example, with keyCode K and
                    // meta 0, an entry holding K with a nonzero meta state is skipped unless K is
                    // also one of the deadzone codes.
                    if (((KeyCodes.keyCodes0[j] == mappings.get(i).keyCode)
                            && (KeyCodes.metaStates0[j] == mappings.get(i).metaKeyCode))
                            || (KeyCodes.keyCodes0[j] == mappings.get(i).selectedDeadZoneYMinKeyCode)
                            || (KeyCodes.keyCodes0[j] == mappings.get(i).selectedDeadZoneYMaxKeyCode)
                            || (KeyCodes.keyCodes0[j] == mappings.get(i).selectedDeadZoneXMinKeyCode)
                            || (KeyCodes.keyCodes0[j] == mappings.get(i).selectedDeadZoneXMaxKeyCode))
                    {
                        markKeyUsed(j);
                    }
                }
            }
        }
        else if (USBJoyService.keyLayout == 2)
        {
            // Same test as layout 0, against the layout 2 tables.
            for (int i = 0; i < mappings.size(); i++)
            {
                for (int j = 0; j < KeyCodes.keyCodes2.length; j++)
                {
                    if (((KeyCodes.keyCodes2[j] == mappings.get(i).keyCode)
                            && (KeyCodes.metaStates2[j] == mappings.get(i).metaKeyCode))
                            || (KeyCodes.keyCodes2[j] == mappings.get(i).selectedDeadZoneYMinKeyCode)
                            || (KeyCodes.keyCodes2[j] == mappings.get(i).selectedDeadZoneYMaxKeyCode)
                            || (KeyCodes.keyCodes2[j] == mappings.get(i).selectedDeadZoneXMinKeyCode)
                            || (KeyCodes.keyCodes2[j] == mappings.get(i).selectedDeadZoneXMaxKeyCode))
                    {
                        markKeyUsed(j);
                    }
                }
            }
        }
        else if (USBJoyService.keyLayout == 3)
        {
            // Same test as layout 0, against the layout 3 tables.
            for (int i = 0; i < mappings.size(); i++)
            {
                for (int j = 0; j < KeyCodes.keyCodes3.length; j++)
                {
                    if (((KeyCodes.keyCodes3[j] == mappings.get(i).keyCode)
                            && (KeyCodes.metaStates3[j] == mappings.get(i).metaKeyCode))
                            || (KeyCodes.keyCodes3[j] == mappings.get(i).selectedDeadZoneYMinKeyCode)
                            || (KeyCodes.keyCodes3[j] == mappings.get(i).selectedDeadZoneYMaxKeyCode)
                            || (KeyCodes.keyCodes3[j] == mappings.get(i).selectedDeadZoneXMinKeyCode)
                            || (KeyCodes.keyCodes3[j] == mappings.get(i).selectedDeadZoneXMaxKeyCode))
                    {
                        markKeyUsed(j);
                    }
                }
            }
        }
        else if (USBJoyService.keyLayout == 1)
        {
            // Same test as layout 0, against the layout 1 tables.
            for (int i = 0; i < mappings.size(); i++)
            {
                for (int j = 0; j < KeyCodes.keyCodes1.length; j++)
                {
                    if (((KeyCodes.keyCodes1[j] == mappings.get(i).keyCode)
                            && (KeyCodes.metaStates1[j] == mappings.get(i).metaKeyCode))
                            || (KeyCodes.keyCodes1[j] == mappings.get(i).selectedDeadZoneYMinKeyCode)
                            || (KeyCodes.keyCodes1[j] == mappings.get(i).selectedDeadZoneYMaxKeyCode)
                            || (KeyCodes.keyCodes1[j] == mappings.get(i).selectedDeadZoneXMinKeyCode)
                            || (KeyCodes.keyCodes1[j] == mappings.get(i).selectedDeadZoneXMaxKeyCode))
                    {
                        markKeyUsed(j);
                    }
                }
            }
        }
    }

    /*
     * Checks if any keys are being pressed and then marks them with
     * highlighting.
     */
    public void syncKeyStates(Vector<ButtonMapping> controlItems)
    {
        // Any exception here, such as an index outside the pressed array, ends the sync silently,
        // possibly with only part of the lastPressed flags updated.
        try
        {
            // First step: clear the active layout's pressed flags, so they are rebuilt from the
            // mappings on every call.
            if (USBJoyService.keyLayout == 0)
            {
                for (int i = 0; i < KeyCodes.pressed0.length; i++)
                {
                    KeyCodes.pressed0[i] = false;
                }
            }
            else if (USBJoyService.keyLayout == 2)
            {
                for (int i = 0; i < KeyCodes.pressed2.length; i++)
                {
                    KeyCodes.pressed2[i] = false;
                }
            }
            else if (USBJoyService.keyLayout == 3)
            {
                for (int i = 0; i < KeyCodes.pressed3.length; i++)
                {
                    KeyCodes.pressed3[i] = false;
                }
            }
            else if (USBJoyService.keyLayout == 1)
            {
                for (int i = 0; i < KeyCodes.pressed1.length; i++)
                {
                    KeyCodes.pressed1[i] = false;
                }
            }

            // Second step: button and slider mappings (types 1 and 3) flag their pressedKeyCode
            // when pressed; stick mappings (type 2) flag the key of one direction.
            for (int i = 0; i < controlItems.size(); i++)
            {
                if ((controlItems.elementAt(i).buttonType == 1)
                        || (controlItems.elementAt(i).buttonType == 3))
                {

                    if (controlItems.elementAt(i).pressed)
                    {
                        // indexOf takes only the key code, and its result indexes whichever
                        // layout's pressed array is active.
                        int index = KeyCodes.indexOf(controlItems.elementAt(i).pressedKeyCode);

                        if (USBJoyService.keyLayout == 0)
                        {
                            KeyCodes.pressed0[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 2)
                        {
                            KeyCodes.pressed2[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 3)
                        {
                            KeyCodes.pressed3[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 1)
                        {
                            KeyCodes.pressed1[index] = true;
                        }
                    }

                }
                else if (controlItems.elementAt(i).buttonType == 2)
                {

                    // Directions are tested in the order up, down, left, right, and only the first
                    // true one counts: a stick held up and left flags only its YMin key. Down maps
                    // to YMax, left to XMin and right to XMax.
                    if (controlItems.elementAt(i).upPressed)
                    {
                        int index = KeyCodes
                                .indexOf(controlItems.elementAt(i).selectedDeadZoneYMinKeyCode);

                        if (USBJoyService.keyLayout == 0)
                        {
                            KeyCodes.pressed0[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 2)
                        {
                            KeyCodes.pressed2[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 3)
                        {
                            KeyCodes.pressed3[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 1)
                        {
                            KeyCodes.pressed1[index] = true;
                        }
                    }
                    else if (controlItems.elementAt(i).downPressed)
                    {
                        int index = KeyCodes
                                .indexOf(controlItems.elementAt(i).selectedDeadZoneYMaxKeyCode);

                        if (USBJoyService.keyLayout == 0)
                        {
                            KeyCodes.pressed0[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 2)
                        {
                            KeyCodes.pressed2[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 3)
                        {
                            KeyCodes.pressed3[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 1)
                        {
                            KeyCodes.pressed1[index] = true;
                        }
                    }
                    else if (controlItems.elementAt(i).leftPressed)
                    {
                        int index = KeyCodes
                                .indexOf(controlItems.elementAt(i).selectedDeadZoneXMinKeyCode);

                        if (USBJoyService.keyLayout == 0)
                        {
                            KeyCodes.pressed0[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 2)
                        {
                            KeyCodes.pressed2[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 3)
                        {
                            KeyCodes.pressed3[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 1)
                        {
                            KeyCodes.pressed1[index] = true;
                        }
                    }
                    else if (controlItems.elementAt(i).rightPressed)
                    {
                        int index = KeyCodes
                                .indexOf(controlItems.elementAt(i).selectedDeadZoneXMaxKeyCode);

                        if (USBJoyService.keyLayout == 0)
                        {
                            KeyCodes.pressed0[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 2)
                        {
                            KeyCodes.pressed2[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 3)
                        {
                            KeyCodes.pressed3[index] = true;
                        }
                        else if (USBJoyService.keyLayout == 1)
                        {
                            KeyCodes.pressed1[index] = true;
                        }
                    }
                }
            }

            // Third step: restyle only keys whose flag changed. A newly pressed key is highlighted
            // and the gallery scrolls to it; a newly released key goes back to the used
            // background, not the default. For example, if key 5 is pressed now and
            // lastPressed0[5] is false, it is highlighted and selected, and the flag becomes true.
            // When it is released, it is marked used and the flag returns to false.
            if (USBJoyService.keyLayout == 0)
            {
                for (int i = 0; i < KeyCodes.pressed0.length; i++)
                {
                    if (KeyCodes.pressed0[i] != KeyCodes.lastPressed0[i])
                    {
                        if (KeyCodes.pressed0[i])
                        {
                            highlightKey(i);
                            setSelection(i);
                        }
                        else
                        {
                            markKeyUsed(i);
                        }

                        // Copying the flag only on change still leaves lastPressed equal to
                        // pressed for every key after the loop.
                        KeyCodes.lastPressed0[i] = KeyCodes.pressed0[i];
                    }
                }
            }
            else if (USBJoyService.keyLayout == 2)
            {
                // Same comparison as layout 0, on the layout 2 tables.
                for (int i = 0; i < KeyCodes.pressed2.length; i++)
                {
                    if (KeyCodes.pressed2[i] != KeyCodes.lastPressed2[i])
                    {
                        if (KeyCodes.pressed2[i])
                        {
                            highlightKey(i);
                            setSelection(i);
                        }
                        else
                        {
                            markKeyUsed(i);
                        }

                        KeyCodes.lastPressed2[i] = KeyCodes.pressed2[i];
                    }
                }
            }
            else if (USBJoyService.keyLayout == 3)
            {
                // Same comparison as layout 0, on the layout 3 tables.
                for (int i = 0; i < KeyCodes.pressed3.length; i++)
                {
                    if (KeyCodes.pressed3[i] != KeyCodes.lastPressed3[i])
                    {
                        if (KeyCodes.pressed3[i])
                        {
                            highlightKey(i);
                            setSelection(i);
                        }
                        else
                        {
                            markKeyUsed(i);
                        }

                        KeyCodes.lastPressed3[i] = KeyCodes.pressed3[i];
                    }
                }
            }
            else if (USBJoyService.keyLayout == 1)
            {
                // Same comparison as layout 0, on the layout 1 tables.
                for (int i = 0; i < KeyCodes.pressed1.length; i++)
                {
                    if (KeyCodes.pressed1[i] != KeyCodes.lastPressed1[i])
                    {
                        if (KeyCodes.pressed1[i])
                        {
                            highlightKey(i);
                            setSelection(i);
                        }
                        else
                        {
                            markKeyUsed(i);
                        }

                        KeyCodes.lastPressed1[i] = KeyCodes.pressed1[i];
                    }
                }
            }
        }
        catch (Exception e)
        {

        }
    }

    // Clear highlight from selected key.
    public void clearSelection()
    {

        // Does nothing when no key is selected, so the touch listener can call it on every touch;
        // the callbacks below run only when a selection existed.
        if (center.connection.selectedKeyView != null)
        {
            center.connection.selectedKeyView.setScaleX(1.0f);
            center.connection.selectedKeyView.setScaleY(1.0f);
            ((TextView) center.connection.selectedKeyView).setTextColor(Color.argb(255, 50, 50, 50));

            // Index -1 marks no selection, the same value for which the adapter's getItem and
            // getView return null.
            center.connection.selectedKeyView = null;
            center.connection.selectedKeyIndex = -1;
            center.onKeyCleared();
            center.refresh();
            center.hideSelectedKey();
        }
    }

    /**
     * Returns the KeyAdapter that the constructor installed.
     */
    @Override
    public SpinnerAdapter getAdapter()
    {
        return getKeyAdapter();
    }
}
