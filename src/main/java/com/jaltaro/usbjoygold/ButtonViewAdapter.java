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

// Custom adapter to manage button layout creation.
class ButtonViewAdapter extends BaseAdapter
{
	
	/**
	 * Every lookup goes through owner.activity.connection, so the connection holds the button list, not
	 * this adapter.
	 */
	final ButtonGallery owner;

	public ButtonViewAdapter(ButtonGallery owner, Context c)
	{
		this.owner = owner;
		context = c;
	}

	@SuppressWarnings("deprecation")
	// Return the object's reference in the ArrayList at a specified index.
	public ButtonMapping getControlItem(int position)
	{
		// Reads the connection's list directly, so an index outside the list throws, and so does a
		// null connection.
		return owner.activity.connection.entries.get(position);
	}

	// Build and prepares button views to be added to the Button Gallery.
	public void buildViews()
	{
		// With no connection nothing is built and getCount reports zero, so the gallery shows no
		// items.
		if (owner.activity.connection != null)
		{
			try
			{
				// An exception from any step ends the loop, and buttons handled before it keep the
				// views already attached.
				ArrayList<ButtonMapping> bmList = owner.activity.connection.getEntries();

				if (bmList != null)
				{
					for (int i = 0; i < bmList.size(); i++)
					{
						ButtonMapping mapping = bmList.get(i);

						// Index 0 is the normal icon and index 1 the enabled one; both are stored
						// on the mapping.
						int[] res = getIconResources(mapping);
						mapping.iconResource = res[0];
						mapping.enabledIconResource = res[1];

						FrameLayout fl = new FrameLayout(context);

						// Sets the layout sizes of the button views based on
						// the device screens' dimensions.
						if (owner.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
						{
							// Medium is 250 px, small 125 and anything else 375. Every child below
							// follows the same half and one-and-a-half steps, rounded down (e.g.
							// 35 becomes 17 and 52), so change them together.
							fl.setLayoutParams(new EcoGallery.LayoutParams(
									250, 250));
						}
						else if (owner.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
						{
							fl.setLayoutParams(new EcoGallery.LayoutParams(125,
									125));
						}
						else
						{
							fl.setLayoutParams(new EcoGallery.LayoutParams(375,
									375));
						}

						// Label/text view.
						TextView labels = new TextView(context);
						labels.setBackgroundResource(mapping.iconResource);
						// Type 1 is a button, 2 a stick and 3 a slider; any other type leaves the
						// label without text.
						if (mapping.buttonType == 1)
						{
							// The leading newlines push the centred text down below the icon. (i +
							// 1) numbers from one, so the first mapping shows "1 - Button".
							labels.setText("\n\n\n\n" + (i + 1) + " - Button");
						}
						else if (mapping.buttonType == 2)
						{
							labels.setText("\n\n\n\n" + (i + 1) + " - Stick");
						}
						else if (mapping.buttonType == 3)
						{
							labels.setText("\n\n\n\n" + (i + 1) + " - Slider");
						}

						// Sets various parameters for the label/text view.
						labels.setGravity(Gravity.CENTER);
						labels.setTextColor(Color.GRAY);
						// Adds 1 px and multiplies line height by 1.16, which also widens the gap
						// made by the leading newlines.
						labels.setLineSpacing(1, 1.16f);
						labels.setTypeface(Typeface.create("Serif",
								android.graphics.Typeface.BOLD));
						labels.setShadowLayer(2, 1, 1, Color.WHITE);

						if (owner.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
						{
							// Text sizes are raw pixels (20/10/30) to stay in step with the pixel
							// layout sizes; top padding follows as 14/7/21.
							labels.setTextSize(TypedValue.COMPLEX_UNIT_PX, 20);
							labels.setLayoutParams(new EcoGallery.LayoutParams(
									250, 250));
							labels.setPadding(0, 14, 0, 0);
						}
						else if (owner.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
						{
							labels.setTextSize(TypedValue.COMPLEX_UNIT_PX, 10);
							labels.setLayoutParams(new EcoGallery.LayoutParams(
									125, 125));
							labels.setPadding(0, 7, 0, 0);
						}
						else
						{
							labels.setTextSize(TypedValue.COMPLEX_UNIT_PX, 30);
							labels.setLayoutParams(new EcoGallery.LayoutParams(
									375, 375));
							labels.setPadding(0, 21, 0, 0);
						}

						// Background view for button type icons.
						ImageView buttonIcons = new ImageView(context);

						// Sets the layout parameters of the buttons based on
						// screen dimensions.
						if (owner.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
						{
							buttonIcons.setLayoutParams(new EcoGallery.LayoutParams(
									250, 250));
						}
						else if (owner.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
						{
							buttonIcons.setLayoutParams(new EcoGallery.LayoutParams(
									125, 125));
						}
						else
						{
							buttonIcons.setLayoutParams(new EcoGallery.LayoutParams(
									375, 375));
						}

						// Sets the background resources for each button type.
						if (mapping.buttonType == 1)
							buttonIcons
									.setBackgroundResource(R.drawable.joystick_button_button_button);
						// Only buttons and sticks get an overlay; a slider's overlay view keeps no
						// background but still fills the frame.
						if (mapping.buttonType == 2)
							buttonIcons
									.setBackgroundResource(R.drawable.joystick_button_stick_knob);

						// Reset button.
						ImageView reset = new ImageView(context);
						reset.setImageResource(R.drawable.calibration_button);

						if (owner.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
						{
							reset.setLayoutParams(new EcoGallery.LayoutParams(
									50, 50));
							reset.setTranslationX(100);
							reset.setTranslationY(35);
						}
						else if (owner.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
						{
							reset.setLayoutParams(new EcoGallery.LayoutParams(
									25, 25));
							reset.setTranslationX(50);
							reset.setTranslationY(17);
						}
						else
						{
							reset.setLayoutParams(new EcoGallery.LayoutParams(
									75, 75));
							reset.setTranslationX(150);
							reset.setTranslationY(52);
						}

						// Reset, delete and deadzone controls start hidden, so a fresh frame shows
						// only the label and overlay.
						reset.setVisibility(View.INVISIBLE);
						// The listener holds this mapping, so a tap resets the item the frame was
						// built for, not whichever is selected.
						reset.setOnClickListener(new ResetClickListener(this, mapping));

						// Delete button.
						ImageView remove = new ImageView(context);
						remove.setImageResource(R.drawable.delete_button);

						if (owner.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
						{
							remove.setLayoutParams(new EcoGallery.LayoutParams(
									50, 50));
							remove.setTranslationX(165);
							remove.setTranslationY(35);
						}
						else if (owner.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
						{
							remove.setLayoutParams(new EcoGallery.LayoutParams(
									25, 25));
							remove.setTranslationX(82);
							remove.setTranslationY(17);
						}
						else
						{
							remove.setLayoutParams(new EcoGallery.LayoutParams(
									75, 75));
							remove.setTranslationX(247);
							remove.setTranslationY(52);
						}

						remove.setVisibility(View.INVISIBLE);
						remove.setOnClickListener(new MappingDeleteClickListener(this, mapping));

						// Deadzone line background.
						ImageView dzLine = new ImageView(context);
						dzLine.setImageResource(R.drawable.deadzone_line);

						if (owner.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
						{
							dzLine.setLayoutParams(new EcoGallery.LayoutParams(
									40, 152));
							dzLine.setTranslationX(35);
							dzLine.setTranslationY(50);
						}
						else if (owner.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
						{
							dzLine.setLayoutParams(new EcoGallery.LayoutParams(
									20, 76));
							dzLine.setTranslationX(17);
							dzLine.setTranslationY(25);
						}
						else
						{
							dzLine.setLayoutParams(new EcoGallery.LayoutParams(
									60, 228));
							dzLine.setTranslationX(52);
							dzLine.setTranslationY(75);
						}

						dzLine.setVisibility(View.INVISIBLE);
						// The touch listener is not tied to a mapping; it hands only the touch Y
						// to the owner.
						dzLine.setOnTouchListener(new DeadzoneTouchListener(this));

						// The deadzone indicator background.
						ImageView dzMarker = new ImageView(context);
						dzMarker.setImageResource(R.drawable.deadzone_button);

						if (owner.activity.screenSize == USBJoystickCenter.SCREEN_MEDIUM)
						{
							dzMarker.setLayoutParams(new EcoGallery.LayoutParams(
									40, 40));
							dzMarker.setTranslationX(35);
						}
						else if (owner.activity.screenSize == USBJoystickCenter.SCREEN_SMALL)
						{
							dzMarker.setLayoutParams(new EcoGallery.LayoutParams(
									20, 20));
							dzMarker.setTranslationX(17);
						}
						else
						{
							dzMarker.setLayoutParams(new EcoGallery.LayoutParams(
									60, 60));
							dzMarker.setTranslationX(52);
						}

						// The owner gives the vertical position for this mapping; X matches the
						// line's X (35/17/52) so the marker sits on the line.
						dzMarker.setTranslationY(owner.valueToPosition(mapping));
						dzMarker.setVisibility(View.INVISIBLE);

						// Adding views.
						fl.addView(labels);
						fl.addView(buttonIcons);
						fl.addView(reset);
						fl.addView(remove);
						fl.addView(dzLine);
						fl.addView(dzMarker);
						// The mapping keeps its views so getItemView can return them by position
						// without rebuilding.
						mapping.frame = fl;
						mapping.label = labels;
						mapping.indicator = buttonIcons;
						mapping.resetButton = reset;
						mapping.deleteButton = remove;
						mapping.deadzoneLine = dzLine;
						mapping.deadzoneMarker = dzMarker;

						// Runs once per mapping, so the gallery is notified for every button
						// built.
						notifyDataSetChanged();
					}
				}
			}
			catch (Exception e)
			{
			}
		}
	}

	// Sets button icon resource id in the ArrayList.
	public void setItemIcon(int position, int id)
	{
		try
		{
			// An out-of-range position or a missing connection is ignored. Only iconResource changes;
			// the label's background already set stays as it was.
			ButtonMapping mapping = owner.activity.connection.entries
					.get(position);
			mapping.iconResource = id;
		}
		catch (Exception e)
		{
		}
	}

	// Sets the icon and image resources based on button type.
	public int[] getIconResources(ButtonMapping mapping)
	{
		// Both entries stay 0 for a type other than 1, 2 or 3, and setBackgroundResource(0) leaves
		// the label with no background.
		int[] res = new int[2];

		if (mapping.buttonType == 1)
		{
			// Button
			res[0] = R.drawable.joystick_button_button;
			res[1] = R.drawable.joystick_button_button_enabled;
		}
		else if (mapping.buttonType == 2)
		{
			// Stick
			res[0] = R.drawable.joystick_button_stick;
			res[1] = R.drawable.joystick_button_stick_enabled;
		}
		else if (mapping.buttonType == 3)
		{
			// Slider
			res[0] = R.drawable.joystick_button_slider;
			res[1] = R.drawable.joystick_button_slider_enabled;
		}

		return res;
	}

	private Context context;

	// Returns the frame layout (stack of various buttons) of a button view.
	public View getItemView(int position)
	{
		FrameLayout fl = null;

		try
		{
			// Null when the connection is missing, the position is out of range, or buildViews has
			// not yet run for that mapping.
			fl = owner.activity.connection.entries.get(position).frame;
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return fl;
	}

	// Returns the button count.
	@Override
	public int getCount()
	{
		if (owner.activity.connection == null)
		{
			return 0;
		}
		else
		{
			// The count follows the connection's list, not the built frames; a mapping added since
			// buildViews yields a null view.
			return owner.activity.connection.entries.size();
		}
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the boxed position, not the mapping; getControlItem gives the mapping.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// convertView is never reused; a position always gets the same prebuilt frame.
		return getItemView(position);
	}
}
