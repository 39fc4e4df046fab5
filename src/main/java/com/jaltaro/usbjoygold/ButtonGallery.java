/*
 * Shows a connection's button mappings as a horizontally scrolling strip of tiles and keeps the
 * highlighted tile, the settings panel and live device input in step. Adding an entry, selecting
 * one by mapping, reacting to changed entries and matching incoming data all go through
 * selectPosition. That method moves the gallery, clears the old highlight with deselectButton and
 * highlights the new tile with highlightItem. All of these paths read and write the selection held
 * on the activity's connection. A dead-zone point is converted to and from a marker position by
 * one linear scale per screen size. onDataReceived moves each tile's indicator to show button,
 * stick or slider input.
 */
package com.jaltaro.usbjoygold;

import android.animation.LayoutTransition;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.BitSet;

import us.feras.ecogallery.EcoGallery;

/**
 * Horizontal gallery of button mappings for the current connection. Entry types are 1 simple
 * button, 2 axis and 3 slider, as set by the add methods below. The selection lives in
 * activity.connection as currentIndex (-1 for none) and selectedEntryView.
 */
public class ButtonGallery extends EcoGallery {

	ButtonViewAdapter adapter;
	ImageView addButton;
	Context context;
	USBJoystickCenter activity;
	FrameLayout buttonsFrame;
	LayoutTransition layoutTransition;
	
	boolean animating = false;


	/**
	 * The activity's layout must already hold the buttons frame and the add button, because both
	 * are looked up by id and used at once.
	 */
	public ButtonGallery(USBJoystickCenter activity, Context context) {

		super(context);

		this.activity = activity;
		this.context = context;
		
		buttonsFrame = (FrameLayout)activity.findViewById(R.id.buttons_frame);
		buttonsFrame.addView(this);
		addButton = (ImageView)activity.findViewById(R.id.imageView_add_button);
		
		addButton.setOnTouchListener(new AddButtonTouchListener(this, activity));

		this.adapter = new ButtonViewAdapter(this, this.context);
		setAdapter(adapter);

		this.setClipChildren(false);
		this.setClipToPadding(false);
		this.setStaticTransformationsEnabled(false);

		this.setHorizontalFadingEdgeEnabled(true);
		
		// Fading edge length scales with screen size: 65 small, 130 medium, 195 for any other
		// size.
		if (activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
		{
			this.setFadingEdgeLength(130);
		}
		else if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
		{
			this.setFadingEdgeLength(65);
		}
		else
		{
			this.setFadingEdgeLength(195);
		}
		
		setOnItemClickListener(new ButtonGallerySelectListener(this, activity));
		
		// Any touch on the strip first clears the highlight through ButtonGalleryTouchListener,
		// which returns false so the gallery's own touch handling still runs.
		this.setOnTouchListener(new ButtonGalleryTouchListener(this, activity));
		
	}

/**
 * Returns the entry's index. When getEntryIndex gives a negative value, the selection is cleared
 * and the tiles are rebuilt with nothing highlighted.
 */
int selectEntry(ButtonMapping buttonMapping)
{
	int index = activity.connection.getEntryIndex(buttonMapping);
	
	if (index >= 0)
	{
		activity.connection.currentIndex = index;
		activity.connection.selectedEntryView = buttonMapping.label;
		adapter.buildViews();
		selectPosition(index);
	}
	else
	{
		activity.connection.currentIndex = -1;
		activity.connection.selectedEntryView = null;
		adapter.buildViews();
	}
	
	return index;
}
	
/**
 * Shows the settings panel, marks itemView as the selected tile with its enabled icon and darker
 * text, and opens the mapping's settings. Every type shows delete; reset and the dead-zone line
 * and marker appear only for axis (2) and slider (3). itemView must be a TextView. An exception
 * silently stops the remaining steps, leaving the earlier ones applied.
 */
void highlightItem(View itemView, int index) {
	
	try
	{	
		activity.settingsPanel.panelBackground.setVisibility(View.VISIBLE);
		activity.settingsPanel.setVisibility(View.VISIBLE);
		
		itemView.setScaleX(1);
		itemView.setScaleY(1);
		
		TextView tv = (TextView) itemView;
		tv.setTextColor(Color.argb(255, 90, 90, 90));
		
		activity.connection.currentIndex = index;
		activity.connection.selectedEntryView = itemView;
		activity.connection.selectedEntryView.setBackgroundResource(adapter.getControlItem(index).enabledIconResource);
		onButtonSelected(activity.connection.entries.get(index));
		
		
		
		adapter.getControlItem(index).deleteButton.setVisibility(View.VISIBLE);
		
		if (adapter.getControlItem(index).buttonType == 2 || adapter.getControlItem(index).buttonType == 3)
		{
			adapter.getControlItem(index).resetButton.setVisibility(View.VISIBLE);
			adapter.getControlItem(index).deadzoneLine.setVisibility(View.VISIBLE);
			adapter.getControlItem(index).deadzoneMarker.setVisibility(View.VISIBLE);
		}
	}
	catch (Exception e)
	{
		
	}
}

private void onButtonSelected(ButtonMapping buttonMapping) {
	
	activity.showButtonSettings(buttonMapping);
		
}

/**
 * Reads currentIndex to find the item, so the index must not be cleared before this runs. The item
 * is left untouched when no selected entry view is set.
 */
final void deselectButton()
{	
	try
	{
		activity.settingsPanel.panelBackground.setVisibility(View.INVISIBLE);
		activity.settingsPanel.setVisibility(View.INVISIBLE);
		
		if (activity.connection.selectedEntryView != null)
		{
			activity.connection.selectedEntryView.setScaleX(1);
			activity.connection.selectedEntryView.setScaleY(1);
			TextView tv = (TextView)activity.connection.selectedEntryView;
			tv.setTextColor(Color.GRAY);
			activity.connection.selectedEntryView.setBackgroundResource(adapter.getControlItem(activity.connection.currentIndex).iconResource);
			adapter.getControlItem(activity.connection.currentIndex).resetButton.setVisibility(View.INVISIBLE);
			adapter.getControlItem(activity.connection.currentIndex).deleteButton.setVisibility(View.INVISIBLE);			
			adapter.getControlItem(activity.connection.currentIndex).deadzoneLine.setVisibility(View.INVISIBLE);			
			adapter.getControlItem(activity.connection.currentIndex).deadzoneMarker.setVisibility(View.INVISIBLE);
			// Cleared last, because the steps above find the item through currentIndex.
			activity.connection.currentIndex = -1;
			activity.connection.selectedEntryView = null;
		}
	}
	catch (Exception e)
	{
		
	}
	
	
}

/**
 * Only one fade runs at a time: animating stays true from here until FadeInEndListener calls
 * resetAnimating after the fade-in. It is cleared at once when no fade starts (no item view, or a
 * fade that throws).
 */
void fadeInItem(int index) {
	
	// A negative index does nothing, and a call made while a fade is running is dropped, not
	// queued.
	if (index >= 0)
	{
		if (!animating)
		{
			animating = true;
			try
			{
				View itemView = adapter.getItemView(index);
				if (itemView != null)
				{
					fadeOut(itemView);
				}
				else
				{
					animating = false;
				}
				
				
				
			}
			catch (Exception e)
			{
			
			}
		}
	}
	
}

/**
 * Creates a type 1 mapping for the connection's device ids, appends it, rebuilds the tiles and
 * selects it. Returns the index from addEntry.
 */
final int addSimpleButton()
{
	ButtonMapping buttonMapping = new ButtonMapping();
	buttonMapping.vendorId = activity.connection.vendorId;
	buttonMapping.productId = activity.connection.productId;
	buttonMapping.buttonType = 1;
	
	int index = activity.connection.addEntry(buttonMapping);
	adapter.buildViews();
	selectPosition(index);

	return index;
}

/**
 * Like addSimpleButton with type 2. It also copies the connection's eight-byte and fixed-device
 * flags onto the mapping.
 */
final int addAxisButton()
{
	ButtonMapping buttonMapping = new ButtonMapping();
	buttonMapping.vendorId = activity.connection.vendorId;
	buttonMapping.productId = activity.connection.productId;
	buttonMapping.buttonType = 2;
	buttonMapping.onEightByteDevice = activity.connection.isEightByte;
	buttonMapping.onFixedDevice = activity.connection.isFixedDevice;
	
	int index = activity.connection.addEntry(buttonMapping);
	adapter.buildViews();
	selectPosition(index);

	return index;
}

/**
 * Type 3 slider; like a simple button, it carries only the device ids.
 */
final int addSliderButton()
{
	ButtonMapping buttonMapping = new ButtonMapping();
	buttonMapping.vendorId = activity.connection.vendorId;
	buttonMapping.productId = activity.connection.productId;
	buttonMapping.buttonType = 3;
	
	int index = activity.connection.addEntry(buttonMapping);
	adapter.buildViews();
	selectPosition(index);

	return index;
}

final void resetAnimating()
{
	animating = false;
}

/**
 * First half of the fade: opaque to clear in 100 ms, after which FadeOutEndListener starts fadeIn
 * on the same view. A non-View argument makes the cast throw, and the catch clears animating.
 */
private void fadeOut(final Object view)
{	
	try
	{	
		AlphaAnimation animation = new AlphaAnimation(1.0f,0.0f);
				
		animation.setDuration(100);
		
		animation.setAnimationListener(new FadeOutEndListener(this, view));
		
		((View) view).startAnimation(animation);
		
		invalidate();
		
	}
	catch (Exception e)
	{
		animating = false;
	}
}

 /**
  * Order matters. deselectButton needs the old currentIndex to restore the old tile, and
  * highlightItem then writes the new index and highlights the label of the entry at index.
  */
 void selectPosition(int index)
{
	
	try
	{
		setSelection(index);
		deselectButton();
		highlightItem(adapter.getControlItem(index).label, index);
	}
	catch (Exception e)
	{
		
	}
}

/**
 * Second half of the fade: clear to opaque in 180 ms. FadeInEndListener clears animating when it
 * ends, so the next fadeInItem can start.
 */
void fadeIn(final Object view)
{
	try
	{	
		AlphaAnimation animation = new AlphaAnimation(0.0f,1.0f);
				
		animation.setDuration(180);
				
		animation.setAnimationListener(new FadeInEndListener(this));
		
		((View) view).startAnimation(animation);
				
		invalidate();
		
	}
	catch (Exception e)
	{
		animating = false;
	}
}

	public ButtonViewAdapter getButtonAdapter() {
	return this.adapter;
}

/**
 * Rebuilds the tiles and reselects the current entry only if its index is still in range.
 * Otherwise null is passed to showButtonSettings. It then tops the list up to at least two
 * entries.
 */
public void onEntriesChanged(JoystickConnection connection) {
	
	adapter.buildViews();
	
	// For example, currentIndex 3 after the list shrinks to 3 entries takes the else branch.
	if (activity.connection.currentIndex != -1 && activity.connection.currentIndex < connection.entries.size())
	{
		selectPosition(activity.connection.currentIndex);
	}
	else
	{
		onButtonSelected(null);
	}
	
	updateButtonsCount(connection);
	
}

// clamps the marker position for the current screen size and stores the matching value
void setButtonY(int yRaw)
{
	
	try
	{		
		int drawy = yRaw;
		
		// Clamp ranges are medium 50..142, small 25..71 and 75..213 for any other size. For
		// example, yRaw 30 on a medium screen draws at 50 and stores 1.5; 142 stores 6.0.
		if (activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
		{
			if (drawy < 50)
			{
				drawy = 50;
			}
			else
			{
				drawy = yRaw;
			}
			
			if (drawy > 142)
			{
				drawy = 142;
			}
		}
		else
		{		
			if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
			{
				if (drawy < 25)
				{
					drawy = 25;
				}
				else
				{
					drawy = yRaw;
				}
				
				if (drawy > 71)
				{
					drawy = 71;
				}
			}
			else
			{	
				if (drawy < 75)
				{
					drawy = 75;
				}
				else
				{
					drawy = yRaw;
				}
				
				if (drawy > 213)
				{
					drawy = 213;
				}
			}
		}
		
		// Acts on the entry at currentIndex, so a selection is needed. Any failure is ignored by
		// the catch.
		ButtonMapping control = adapter.getControlItem(activity.connection.currentIndex);
		control.deadzoneMarker.setY(drawy);
		
		control.deadZonePoint = positionToValue(drawy);
		
		// A new dead zone resets the stored readings: both axes for a stick, only the second slot
		// for a slider.
		if (control.buttonType == 2)
		{
			control.axisValues = new int[] {0,0};
			
		}
		else if (control.buttonType == 3)
		{
			control.axisValues[1] = 0;			
		}
	}
	catch (Exception e)
	{
		
	}
}

// inverse of positionToValue: turns a stored value back into a y position
int valueToPosition (ButtonMapping control)
{
	// The fallback of 50, 25 or 75 is the top of the marker range for the screen size and is
	// returned if the conversion throws. For example, deadZonePoint 2.5 on a medium screen gives
	// 50 + 1.0 * 20.44, which truncates to 70.
	int result = 50;
	
	if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
	{
		result = 25;
	}
	else if (activity.screenSize == USBJoystickCenter.SCREEN_LARGE)
	{
		result = 75;
	}
	
	try
	{
		float v = control.deadZonePoint;
		
		if (activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
		{
			result = (int)(50 + (v - 1.5f) * 20.444444f);
		}
		else
		{
			if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
			{
				result = (int)(25 + (v - 1.5f) * 20.444444f);
			}
			else
			{
				result = (int)(75 + (v - 1.5f) * 20.444444f);
			}
		}
	}
	catch (Exception e)
	{
		
	}
		
	return result;
}

/**
 * One value step is 20.444444 pixels, offset so the top of each range maps to 1.5. For example,
 * y=71 on a small screen gives 1.5 + 46 / 20.44 = 3.75.
 */
private float positionToValue(int y) {
	float value = 2.5f;
	
	try
	{
		if (activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
		{
			value = 1.5f + ((float)(y-50)*(1f/20.444444f));
		}
		else if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
		{
			value = 1.5f + ((float)(y-25)*(1f/20.444444f));
		}
		else
		{
			value = 1.5f + ((float)(y-75)*(1f/20.444444f));
		}
	}
	catch (Exception e)
	{
		
	}
	
	return value;
}

/**
 * Slider fill redraw throttle: at most one redraw per 10 ms, and only when dy changes.
 * lastSliderDy is shared by all sliders.
 */
long minIntervalMs = 10;

long startTime = System.currentTimeMillis();
long lastUpdateTime = System.currentTimeMillis();

long lastSliderDy = 0;

/**
 * Selects the entry that matches the incoming data, then updates the indicator of the selected
 * entry. The index is found by identity within connection.entries.
 */
public void onDataReceived(JoystickConnection connection, byte[] data)
{	
	
	// When findEntry gives null, the selection is kept and the indicator update below still runs
	// for the current entry.
	ButtonMapping btn = connection.findEntry(data);
	
	if (btn != null)
	{	
		// The three type branches behave the same: the first entry identical to btn is selected
		// unless it already is.
		for (int j = 0; j < connection.entries.size(); ++j)
		{
			if (btn.buttonType == 1) {
				if (connection.entries.get(j) == btn) {
					if (activity.connection.currentIndex != j) {
						// Clears any running animation on the old selected entry view before
						// the selection moves.
						if (activity.connection.selectedEntryView != null) {
							activity.connection.selectedEntryView.clearAnimation();
						}
						selectPosition(j);
					}
					break;
				}
			} else if (btn.buttonType == 2) {
				if (connection.entries.get(j) == btn) {
					if (activity.connection.currentIndex != j) {
						if (activity.connection.selectedEntryView != null) {
							activity.connection.selectedEntryView.clearAnimation();
						}
						selectPosition(j);
					}
					break;
				}
			} else if (btn.buttonType == 3) {
				if (connection.entries.get(j) == btn) {
					if (activity.connection.currentIndex != j) {
						if (activity.connection.selectedEntryView != null) {
							activity.connection.selectedEntryView.clearAnimation();
						}						
						selectPosition(j);
					}
					break;
				}
			}
		}
	}
	
	// Updates need both a selected index and its tile view. A mapping whose bit mask has no set
	// bits is skipped.
	if (activity.connection.currentIndex != -1 && activity.connection.selectedEntryView != null)
	{
		ButtonMapping control = activity.connection.entries.get(activity.connection.currentIndex);
		
		if (control != null)
		{
			if (control.getBitMask().cardinality() > 0)
			{
				if (control.buttonType == 1) {
					// Button: the report bits under the mask must equal the switch bits exactly.
					// The indicator then shrinks to 80% as pressed; otherwise it returns to full
					// size.
					BitSet buttonsAllData = BitMaskCodec.toBitSet(data.length, data);
					buttonsAllData.and(control.getBitMask());
					if (buttonsAllData.equals(control.getSwitchBits())) {
						control.indicator.setScaleX((float) 0.80);
						control.indicator.setScaleY((float) 0.80);
						this.invalidate();
					} else {
						control.indicator.setScaleX(1);
						control.indicator.setScaleY(1);
						this.invalidate();
					}
					
				}
				else if (control.buttonType == 2)
				{					
					int[] axes = BitMaskCodec.toAxisValues(control, data);
					
					control.axisValues = axes;
					
					// The dead-zone line turns red while any of the four direction flags is set.
					if (!control.leftActive && !control.rightActive && !control.upActive && !control.downActive)
					{
						control.deadzoneLine.setImageResource(R.drawable.deadzone_line);
						this.invalidate();
					}
					else
					{
						control.deadzoneLine.setImageResource(R.drawable.deadzone_line_red);
						this.invalidate();
					}
					
					// Half-travel in pixels is 12 small, 25 medium and 37 otherwise. Each reading
					// is scaled by 2*rawRange over its stick span, then clamped to ±rawRange. For
					// example, on a medium screen with span -128..127 (255), a reading of 64 gives
					// dx = 64 * 50 / 255 = 12.
					int rawRange = 25;
					
					if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
					{
						rawRange = 12;
					}
					else if (activity.screenSize == USBJoystickCenter.SCREEN_LARGE)
					{
						rawRange = 37;
					}
					
					float rangeRatioX = (rawRange*2f) / (-1*control.stickXMin + control.stickXMax);
					
					int dx = (int)(axes[0]*rangeRatioX);
					int dy = (int)(rawRange*2f / (-1*control.stickYMin + control.stickYMax) * axes[1]);
					
					if (dx < -1*rawRange)
					{
						dx = -1*rawRange;
					}
					
					if (dx > rawRange)
					{
						dx = rawRange;
					}
					
					if (dy < -1*rawRange)
					{
						dy = -1*rawRange;
					}
					
					if (dy > rawRange)
					{
						dy = rawRange;
					}
					
					control.indicator.setX(dx);
					
					control.indicator.setY(dy);
					
				}
				else if (control.buttonType == 3)
				{
					// Slider travel in pixels is 30 small, 60 medium and 90 otherwise. dy is 0 at
					// sliderMax and rawRange at 0, and the indicator sits dy/2 below a per-size
					// top of 24, 48 or 72. For example, on a medium screen with sliderMax 255, a
					// reading of 0 gives dy 60 and y 78.
					int rawRange = 60;
					
					if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
					{
						rawRange = 30;
					}
					else if (activity.screenSize == USBJoystickCenter.SCREEN_LARGE)
					{
						rawRange = 90;
					}
					
					long rawValue = BitMaskCodec.readAnalogValue(control, data);
					control.axisValues[1] = (int) rawValue;
					
					if (control.analogActive)
					{
						control.deadzoneLine.setImageResource(R.drawable.deadzone_line_red);
						this.invalidate();
					}
					else
					{
						control.deadzoneLine.setImageResource(R.drawable.deadzone_line);
						this.invalidate();
					}
					
					int dy;
					
					int sliderPosition = (int) rawValue;
        			dy = (int)((float) rawRange / control.sliderMax * (control.sliderMax - sliderPosition));
					
        			if (activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
        			{
        				control.indicator.setY(dy/2+48);
        			}
        			else if (activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
    				{
        				control.indicator.setY(dy/2+24);
        			}
    				else
    				{
    					control.indicator.setY(dy/2+72);
    				}
        			
        			// throttle redraws of the slider fill
        			
        			if (dy != lastSliderDy && System.currentTimeMillis() - lastUpdateTime > minIntervalMs) {
        				
        				// The fill is decoded on each redraw and cropped from row dy+95 with
        				// height 155-dy, so the crop always ends at row 250. For example, dy 60
        				// keeps rows 155 to 249, and a larger dy leaves a shorter fill.
        				ImageView iv = control.indicator;
        				InputStream fill = getResources().openRawResource(R.drawable.joystick_button_slider_fill);
        				Bitmap bmp = BitmapFactory.decodeStream(fill);
        				try { fill.close(); } catch (IOException e) { }
        				
        				iv.setImageBitmap(Bitmap.createBitmap(bmp, 0, dy+95, 250, 155-dy));
        				
        				lastSliderDy = dy;
        				
        				lastUpdateTime = System.currentTimeMillis();
        			}
				}
			}
			
		}
	}
}

/**
 * Asks before deleting; DeleteConfirmListener then calls deleteEntry.
 */
void confirmDelete(ButtonMapping buttonMapping)
{
	// Cancel has no listener, so it only closes the dialog.
	new AlertDialog.Builder(context)
			.setMessage("Delete this mapping?")
			.setPositiveButton("Delete", new DeleteConfirmListener(this, buttonMapping))
			.setNegativeButton("Cancel", null)
			.show();
}

/**
 * Removes the mapping, rebuilds the tiles with none selected and keeps the change.
 */
void deleteEntry(ButtonMapping buttonMapping)
{
	// Deselects before removing, so the old tile is restored while its index is still valid.
	deselectButton();
	activity.connection.removeEntry(buttonMapping);
	activity.connection.currentIndex = -1;
	activity.connection.selectedEntryView = null;
	onEntriesChanged(activity.connection);
	activity.refresh();
	PrefsManager.startSaveProfileTask(context, activity.connection);
}

/**
 * Keeps at least two mappings: adds two simple buttons to an empty list and one to a single-entry
 * list. Each add selects its new entry.
 */
public void updateButtonsCount(JoystickConnection connection) {
	
	if (connection.entries.size() == 0)
	{
		addSimpleButton();
		addSimpleButton();
	}
	else if (connection.entries.size() == 1)
	{
		addSimpleButton();
	}	
	
}




/**
 * Returns true after the base fling. Clears the index and hides the settings, but leaves
 * selectedEntryView as it is.
 */
@Override
public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
		float velocityY) {
	
	super.onFling(e1, e2, velocityX, velocityY);
	
	activity.connection.currentIndex = -1;
	this.onButtonSelected(null);
	
	return true;
}


@Override
public SpinnerAdapter getAdapter()
{
	return getButtonAdapter();
}

}
