/*
 * Supplies the views for the joystick gallery, one per GalleryItem in an untyped list. An entry is
 * either a device added by addDevice or a text label added by addLabel, which first empties the
 * list. getView builds a fresh container on each call, sized by the center's screen size, and
 * stores the views back on the GalleryItem so JoystickGallery can later scale, recolour and show
 * or hide them for the selected entry. Positions are list indexes, so removing an entry shifts
 * every entry after it down by one.
 */
package com.jaltaro.usbjoygold;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import us.feras.ecogallery.EcoGallery;

class JoystickAdapter extends BaseAdapter {
    private Context context;
    /**
     * Raw list of GalleryItem; every read casts, so any other element type fails at the cast.
     */
    private ArrayList items = new ArrayList();
    final JoystickGallery gallery;

    public JoystickAdapter(JoystickGallery gallery,Context context) {
        super();
        this.gallery = gallery;
        this.context = context;


    }

    /**
     * Throws IndexOutOfBoundsException for a position outside 0 to size-1.
     */
    public GalleryItem getHolder(int position){
        return (GalleryItem) items.get(position);
    }

    /**
     * Does not call notifyDataSetChanged; the gallery updates only on a later add or notify.
     */
    public void clearItems() {
        items.clear();
    }

    /**
     * Only the stored field changes; the new background appears when getView next builds the
     * entry.
     */
    public void setBackgroundRes(int itemIndex, int resId) {
        ((GalleryItem) items.get(itemIndex)).backgroundRes = resId;
    }

    public void addDevice(JoystickConnection connection) {
        // Device entries start with the plain joystick background; JoystickGallery swaps the text
        // view background on selection.
        GalleryItem item = new GalleryItem(gallery);
        item.device=connection;
        // The label is copied from deviceName when the device is added, so later name changes are
        // not shown. A device without a name (null) gets the label "null".
        item.label = "" + connection.deviceName;
        item.backgroundRes = R.drawable.joystick;
        items.add(item);
        notifyDataSetChanged();
    }

    public void addLabel(String label) {
        // Empties the gallery's adapter, the one JoystickGallery creates, so the new label
        // replaces every earlier entry, devices included.
        gallery.adapter.clearItems();

        GalleryItem item = new GalleryItem(gallery);
        // Label entries have no device, so getView adds no pair, extension or battery view, and
        // backgroundRes stays 0, which gives the text view no background.
        item.label = label;
        items.add(item);
        notifyDataSetChanged();
    }

    /**
     * Matches by reference, not equals, and returns the first match, or null when the device is
     * absent.
     */
    public GalleryItem findHolder(JoystickConnection device) {
        GalleryItem result = null;
        for (int i = 0; i < items.size(); i++) {
            if(((GalleryItem)items.get(i)).device == device) {
                result = (GalleryItem)items.get(i);
                break;
            }
        }
        return result;
    }

    public JoystickConnection getDevice(int position) {
        return ((GalleryItem) items.get(position)).device;
    }

    public void removeItem(int position){
        items.remove(position);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns the position itself rather than the GalleryItem; use getHolder to get the entry.
        return position;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View result = null;
        try {
            // A position past the end throws, and the catch at the bottom then returns null
            // instead of a view.
            if (this.items != null && this.items.get(position)!=null) {
                final GalleryItem galleryItem = (GalleryItem) this.items.get(position);

                // convertView is not reused: every call builds new views and replaces those on the
                // GalleryItem, so the gallery's selection code acts on the views built last.
                galleryItem.container = new FrameLayout(context);
                // Square entries: 250 px for medium, 125 for small, 375 for any other size; the
                // button sizes and offsets below scale by the same 2:1:3 ratio, rounded down.
                if(gallery.joystickCenter.screenSize==USBJoystickCenter.SCREEN_MEDIUM) {
                    EcoGallery.LayoutParams layoutParams = new EcoGallery.LayoutParams(250, 250);
                    galleryItem.container.setLayoutParams(layoutParams);
                }else if(gallery.joystickCenter.screenSize==USBJoystickCenter.SCREEN_SMALL) {
                    EcoGallery.LayoutParams layoutParams = new EcoGallery.LayoutParams(125, 125);
                    galleryItem.container.setLayoutParams(layoutParams);
                }else {
                    EcoGallery.LayoutParams layoutParams = new EcoGallery.LayoutParams(375,375);
                    galleryItem.container.setLayoutParams(layoutParams);
                }

                galleryItem.textView = new TextView(context);

                galleryItem.textView.setBackgroundResource(galleryItem.backgroundRes);
                // Concatenating with "" shows a null label as the text null instead of throwing.
                galleryItem.textView.setText("" + galleryItem.label);
                galleryItem.textView.setGravity(Gravity.CENTER);
                galleryItem.textView.setTextColor(Color.GRAY);
                galleryItem.textView.setLineSpacing(1.0f,1.15f);

                Typeface face = Typeface.create("Serif", Typeface.BOLD);
                galleryItem.textView.setTypeface(face);

                galleryItem.textView.setShadowLayer(2,1,1, Color.WHITE);

                // Text size and side padding scale with the entry: 22 px text and 60 px padding on
                // a 250 px entry leave 130 px of line width, and the small (65 px) and large (195
                // px) cases keep that proportion.
                if(gallery.joystickCenter.screenSize==USBJoystickCenter.SCREEN_MEDIUM) {
                    galleryItem.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 22);
                    EcoGallery.LayoutParams layoutParams = new EcoGallery.LayoutParams(250, 250);
                    galleryItem.textView.setLayoutParams(layoutParams);
                    galleryItem.textView.setPadding(60,0,60,0);


                }else if(gallery.joystickCenter.screenSize==USBJoystickCenter.SCREEN_SMALL) {
                    galleryItem.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 11);
                    EcoGallery.LayoutParams layoutParams = new EcoGallery.LayoutParams(125, 125);
                    galleryItem.textView.setLayoutParams(layoutParams);
                    galleryItem.textView.setPadding(30,0,30,0);
                }else {
                    galleryItem.textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, 33);
                    EcoGallery.LayoutParams layoutParams = new EcoGallery.LayoutParams(375, 375);
                    galleryItem.textView.setLayoutParams(layoutParams);
                    galleryItem.textView.setPadding(90,0,90,0);
                }

                galleryItem.container.addView(galleryItem.textView);

                if(galleryItem.device!=null) {
                    // Only this one vendor and product ID pair gets a pair button; it starts
                    // invisible and JoystickGallery.selectItem shows it.
                    if (galleryItem.device.vendorId == 0x54c && galleryItem.device.productId == 0x268) {
                        galleryItem.pairButton = new ImageView(context);
                        galleryItem.pairButton.setImageResource(R.drawable.pair_putton_gray);
                        if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_MEDIUM) {
                            EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(50, 50);
                            galleryItem.pairButton.setLayoutParams(pbLayoutParams);
                            // Moves the button from the container's top left toward the bottom
                            // right: on a 250 px entry, a 50 px button at 160,160 ends 210 px in.
                            galleryItem.pairButton.setTranslationX(160);
                            galleryItem.pairButton.setTranslationY(160);
                        } else if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_SMALL) {
                            EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(25, 25);
                            galleryItem.pairButton.setLayoutParams(pbLayoutParams);
                            galleryItem.pairButton.setTranslationX(80);
                            galleryItem.pairButton.setTranslationY(80);
                        } else {
                            EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(75, 75);
                            galleryItem.pairButton.setLayoutParams(pbLayoutParams);
                            galleryItem.pairButton.setTranslationX(240);
                            galleryItem.pairButton.setTranslationY(240);
                        }
                        galleryItem.pairButton.setVisibility(View.INVISIBLE);
                        // The listener holds the device, not the position, so it targets the same
                        // connection even after entries shift.
                        galleryItem.pairButton.setOnClickListener(new PairButtonClickListener(this, galleryItem.device));
                        galleryItem.container.addView(galleryItem.pairButton);
                    }
                }

                    if(galleryItem.device!=null) {
                        // Two product IDs under one vendor ID get an extension button at the pair
                        // button's offsets; the pair check uses a different vendor ID, so no entry
                        // gets both.
                        if ((galleryItem.device.vendorId == 0x57e && galleryItem.device.productId == 0x306) || (galleryItem.device.vendorId == 0x57e && galleryItem.device.productId == 0x399)) {
                            galleryItem.extensionButton = new ImageView(context);
                            galleryItem.extensionButton.setImageResource(R.drawable.extensions_button);

                            if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_MEDIUM) {
                                EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(50, 50);
                                galleryItem.extensionButton.setLayoutParams(pbLayoutParams);
                                galleryItem.extensionButton.setTranslationX(160);
                                galleryItem.extensionButton.setTranslationY(160);
                            } else if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_SMALL) {
                                EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(25, 25);
                                galleryItem.extensionButton.setLayoutParams(pbLayoutParams);
                                galleryItem.extensionButton.setTranslationX(80);
                                galleryItem.extensionButton.setTranslationY(80);

                            } else {
                                EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(75, 75);
                                galleryItem.extensionButton.setLayoutParams(pbLayoutParams);
                                galleryItem.extensionButton.setTranslationX(240);
                                galleryItem.extensionButton.setTranslationY(240);
                            }

                            galleryItem.extensionButton.setVisibility(View.INVISIBLE);
                            galleryItem.extensionButton.setOnClickListener(new ExtensionButtonClickListener(this, galleryItem.device));
                            galleryItem.container.addView(galleryItem.extensionButton);
                        }
                    }

                    // Placeholder labels (hints and status messages) get no delete button
                    if(galleryItem.label.compareTo("")!=0 && galleryItem.label.contains("Press")==false && galleryItem.label.contains("Scanning")==false && galleryItem.label.contains("No Devices")==false && galleryItem.label.contains("Connecting")==false) {
                    // The test is a case-sensitive substring match, so a device whose name
                    // contains one of those words, or is empty, also gets no delete button.
                    galleryItem.deleteButton = new ImageView(context);
                    galleryItem.deleteButton.setImageResource(R.drawable.delete_button);
                    if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_MEDIUM) {
                        EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(50, 50);
                        galleryItem.deleteButton.setLayoutParams(pbLayoutParams);
                        // Unlike the other buttons, the delete button sits at the upper right
                        // (165,35 on a 250 px entry) and is visible from the start, not only on
                        // selection.
                        galleryItem.deleteButton.setTranslationX(165);
                        galleryItem.deleteButton.setTranslationY(35);
                    } else if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_SMALL) {
                        EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(25, 25);
                        galleryItem.deleteButton.setLayoutParams(pbLayoutParams);
                        galleryItem.deleteButton.setTranslationX(82);
                        galleryItem.deleteButton.setTranslationY(17);

                    } else {
                        EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(75, 75);
                        galleryItem.deleteButton.setLayoutParams(pbLayoutParams);
                        galleryItem.deleteButton.setTranslationX(247);
                        galleryItem.deleteButton.setTranslationY(52);
                    }

                    galleryItem.deleteButton.setVisibility(View.VISIBLE);
                    // The position is the index this entry had when getView ran.
                    galleryItem.deleteButton.setOnClickListener(new DeleteButtonClickListener(this, position, galleryItem.device));
                    galleryItem.container.addView(galleryItem.deleteButton);
                }

                if(galleryItem.device!=null) {
                    // Six vendor and product ID pairs get a battery icon. It starts at the empty
                    // image and stays hidden until selection, and BatteryLevelUpdater later swaps
                    // the image on the selected entry.
                    if ((galleryItem.device.vendorId == 0x54c && galleryItem.device.productId == 0x26b) || (galleryItem.device.vendorId == 0x57e && galleryItem.device.productId == 0x306) || (galleryItem.device.vendorId == 0x57e && galleryItem.device.productId == 0x399) || (galleryItem.device.vendorId == 0x45e && galleryItem.device.productId == 0x719) || (galleryItem.device.vendorId == 0x45e && galleryItem.device.productId == 0x291) || (galleryItem.device.vendorId == 0x9ffe && galleryItem.device.productId == 0x102)) {

                        galleryItem.batteryIcon = new ImageView(context);
                        galleryItem.batteryIcon.setImageResource(R.drawable.battery_level_0);

                        if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_MEDIUM) {
                            EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(50, 50);
                            galleryItem.batteryIcon.setLayoutParams(pbLayoutParams);
                            // The icon sits at the lower left (40,160 on a 250 px entry), opposite
                            // the pair and extension buttons.
                            galleryItem.batteryIcon.setTranslationX(40);
                            galleryItem.batteryIcon.setTranslationY(160);
                        } else if (gallery.joystickCenter.screenSize == USBJoystickCenter.SCREEN_SMALL) {
                            EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(25, 25);
                            galleryItem.batteryIcon.setLayoutParams(pbLayoutParams);
                            galleryItem.batteryIcon.setTranslationX(20);
                            galleryItem.batteryIcon.setTranslationY(80);

                        } else {
                            EcoGallery.LayoutParams pbLayoutParams = new EcoGallery.LayoutParams(75, 75);
                            galleryItem.batteryIcon.setLayoutParams(pbLayoutParams);
                            galleryItem.batteryIcon.setTranslationX(60);
                            galleryItem.batteryIcon.setTranslationY(240);
                        }

                        galleryItem.batteryIcon.setVisibility(View.INVISIBLE);
                        galleryItem.container.addView(galleryItem.batteryIcon);
                    }

                }


                // getHolder(position) returns the same GalleryItem as galleryItem, so this is the
                // container just built.
                result = getHolder(position).container;

            }

        } catch (Exception e) {
            // Any failure while building the views is printed, and getView returns null.
            e.printStackTrace();
        }

        return result;
    }
}
