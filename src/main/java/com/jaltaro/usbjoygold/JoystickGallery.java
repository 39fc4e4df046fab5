/*
 * A horizontal gallery of joystick entries that tracks one selected entry and keeps the
 * USBJoystickCenter informed. Taps reach selectItem through GallerySelectionListener, which
 * enlarges the entry, shows its optional buttons and battery icon, and tells the center which
 * device is chosen. A touch-down through GalleryTouchListener undoes this in clearSelection. The
 * pair-button colour setters act on selectedItem, and the constructor shows a search hint label
 * until devices are listed.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.widget.SpinnerAdapter;

import us.feras.ecogallery.EcoGallery;

public class JoystickGallery extends EcoGallery {
    USBJoystickCenter joystickCenter;
    Context context;
    JoystickAdapter adapter;
    GalleryItem selectedItem = null;
    /**
     * -1 means no selection; selectItem and clearSelection set it together with selectedItem.
     */
    int selectedPosition=-1;
    final Handler mainHandler = new Handler();

    public JoystickGallery(USBJoystickCenter joystickCenter, Context context){
        super(context);
        this.joystickCenter = joystickCenter;
        this.context = context;

        // The adapter must exist before setAdapter and before the addLabel call at the end, which
        // writes through it.
        adapter = new JoystickAdapter(this,context);
        this.setAdapter(adapter);
        this.setClipChildren(false);
        this.setClipToPadding(false);
        this.setStaticTransformationsEnabled(false);
        this.setHorizontalFadingEdgeEnabled(true);
        if(joystickCenter.screenSize == USBJoystickCenter.SCREEN_MEDIUM){
            this.setFadingEdgeLength(75);
        }else if(joystickCenter.screenSize == USBJoystickCenter.SCREEN_SMALL){
            this.setFadingEdgeLength(50);
        }else{
            this.setFadingEdgeLength(100);
        }
        this.setOnItemClickListener(new GallerySelectionListener(this));

        this.setOnTouchListener(new GalleryTouchListener(this,joystickCenter));

        // Starts with one hint label; the next addLabel replaces it, while addItem appends devices
        // after it.
        addLabel("Press 'SEARCH' Button");
    }

    public void clearItems(){
        adapter.clearItems();
    }

    public void removeItem(int position){
        // Later positions shift down by one; selectedPosition is not changed here.
        adapter.removeItem(position);
        adapter.notifyDataSetChanged();
    }

    public void setPairButtonVisible(int position,boolean visible){
        if(visible) {
            // pairButton exists only for entries built with one, so for any other entry this
            // throws NullPointerException.
            adapter.getHolder(position).pairButton.setVisibility(VISIBLE);
        }else{
            adapter.getHolder(position).pairButton.setVisibility(INVISIBLE);
        }
    }

    public void selectItem(View view,int position){



        try {
            if(adapter.getDevice(position)!=null){
                // getDevice and getHolder throw for an out-of-range position. The empty catch below
                // turns such a call into a no-op.
                GalleryItem item = adapter.getHolder(position);
                if(item!=null) {
                    // Enlarges the entry by 25%, so a 250 px container shows at 312.5 px. The
                    // previous selectedItem is not reset here; GalleryTouchListener clears it on
                    // touch-down before the tap arrives.
                    item.container.setScaleX(1.25f);
                    item.container.setScaleY(1.25f);

                    item.textView.setTextColor(Color.argb(255, 90, 90, 90));
                    selectedItem = item;
                    selectedPosition = position;
                    selectedItem.textView.setBackgroundResource(R.drawable.joystick_enabled);
                    if (item.pairButton != null) {
                        item.pairButton.setVisibility(VISIBLE);
                    }
                    if (item.extensionButton != null) {
                        item.extensionButton.setVisibility(VISIBLE);
                    }
                    if (item.batteryIcon != null) {
                        item.batteryIcon.setVisibility(VISIBLE);
                    }

                    // The center learns of the selection first, then the battery icon is refreshed
                    // from the connection's stored batteryLevel.
                    joystickCenter.selectDevice(adapter.getDevice(position));
                    if(adapter.getDevice(position)!=null){
                        updateBatteryLevel(adapter.getDevice(position),adapter.getDevice(position).batteryLevel);
                    }
                }
            }
        }catch(Exception e){

        }


    }

    public void addItem(JoystickConnection joystickConnection){
        adapter.addDevice(joystickConnection);
        adapter.notifyDataSetChanged();
    }

    /**
     * The joystickConnection argument is not used; the level goes to whichever entry is selected
     * when the posted BatteryLevelUpdater runs.
     */
    public void updateBatteryLevel(JoystickConnection joystickConnection,int level){
        if(selectedItem!=null){
            if(selectedItem.batteryIcon!=null) {
                // The new Handler uses the calling thread's looper, so the image change runs after
                // the current work on that thread.
                new Handler().post(new BatteryLevelUpdater(this,level));
            }
        }
    }

    public void addLabel(String label){
        adapter.addLabel(label);
    }

    public void clearSelection(){
        // Undoes what selectItem set, then clears both fields before onDeviceDeselected, so the
        // center is called after the gallery already holds no selection.
        if(selectedItem!=null){
            selectedItem.container.setScaleX(1.0f);
            selectedItem.container.setScaleY(1.0f);
            selectedItem.textView.setTextColor(Color.GRAY);
            selectedItem.textView.setBackgroundResource(R.drawable.joystick);
            if(selectedItem.pairButton!=null) {
                selectedItem.pairButton.setVisibility(INVISIBLE);
            }
            if(selectedItem.extensionButton!=null) {
                selectedItem.extensionButton.setVisibility(INVISIBLE);
            }
            if(selectedItem.batteryIcon!=null) {
                selectedItem.batteryIcon.setVisibility(INVISIBLE);
            }
            selectedItem = null;
            selectedPosition=-1;
            joystickCenter.onDeviceDeselected();
            adapter.notifyDataSetChanged();
        }
    }

    public void setPairButtonGray(){
        if(selectedItem!=null) {
            // Needs the selected entry to have a pair button; for other entries pairButton is null
            // and this throws.
            selectedItem.pairButton.setImageResource(R.drawable.pair_putton_gray);
        }
    }

    public void setPairButtonYellow(){

        if(selectedItem!=null) {
            selectedItem.pairButton.setImageResource(R.drawable.pair_putton_yellow);
        }
    }

    public void setPairButtonGreen(){

        if(selectedItem!=null) {
            selectedItem.pairButton.setImageResource(R.drawable.pair_putton_green);

        }
    }

    public void setPairButtonRed(){
        if(selectedItem!=null) {
            selectedItem.pairButton.setImageResource(R.drawable.pair_putton_red);
        }
    }

    public JoystickAdapter getJoystickAdapter() {
        return adapter;
    }

    @Override
    public SpinnerAdapter getAdapter() {
        return getJoystickAdapter();
    }




}
