/*
 * Fixed set of map pin styles. Each style records a drawable, its size and the anchor point that
 * sits on the target location. Each base colour links to pressed and star variants, so a caller
 * can go from any pin to its other states through `pressed` and `star`. A bitmap is loaded lazily
 * once per pin. `id` and `getPin` map the four base colours to and from small integers.
 */
package org.telvolor.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import org.telvolor.android.R;

public class Pin
{
	/**
	 * Variants are declared before the pins that point to them, so the static references are
	 * already set when the base pins are built.
	 */
	public static final Pin redStarPressed = new Pin("RedStarPressed", R.drawable.pin_red_star_pressed, 24, 29, 12, 28, null, null, PinThumb.redPressed);
	public static final Pin redStar = new Pin("RedStar", R.drawable.pin_red_star_normal, 24, 29, 12, 28, redStarPressed, null, PinThumb.red);
	public static final Pin redPressed = new Pin("RedPressed", R.drawable.pin_red_pressed, 21, 25,  11, 24, null, redStarPressed, PinThumb.redPressed);
	public static final Pin red = new Pin("Red", R.drawable.pin_red_normal, 21, 25,  11, 24, redPressed, redStar, PinThumb.red);
	
	public static final Pin greenStarPressed = new Pin("GreenStarPressed", R.drawable.pin_green_star_pressed, 24, 29, 12, 28, null, null, PinThumb.greenPressed);
	public static final Pin greenStar = new Pin("GreenStar", R.drawable.pin_green_star_normal, 24, 29, 12, 28, greenStarPressed, null, PinThumb.green);
	public static final Pin greenPressed = new Pin("GreenPressed", R.drawable.pin_green_pressed, 21, 25, 11, 24, null, greenStarPressed, PinThumb.greenPressed);
	public static final Pin green = new Pin("Green", R.drawable.pin_green_normal, 21, 25, 11, 24, greenPressed, greenStar, PinThumb.green);

	public static final Pin blueStarPressed = new Pin("BlueStarPressed", R.drawable.pin_blue_star_pressed, 24, 29, 12, 28, null, null, PinThumb.bluePressed);
	public static final Pin blueStar = new Pin("BlueStar", R.drawable.pin_blue_star_normal, 24, 29, 12, 28, blueStarPressed, null, PinThumb.blue);
	public static final Pin bluePressed = new Pin("BluePressed", R.drawable.pin_blue_pressed, 21, 25, 11, 24, null, blueStarPressed, PinThumb.bluePressed);
	public static final Pin blue = new Pin("Blue", R.drawable.pin_blue_normal, 21, 25, 11, 24, bluePressed, blueStar, PinThumb.blue);

	public static final Pin specialStarPressed = new Pin("PinkStarPressed", R.drawable.pin_pink_star_pressed, 24, 29, 12, 28, null, null, PinThumb.specialPressed);
	public static final Pin specialStar = new Pin("PinkStar", R.drawable.pin_pink_star_normal, 24, 29, 12, 28, specialStarPressed, null, PinThumb.special);
	public static final Pin specialPressed = new Pin("PinkPressed", R.drawable.pin_pink_pressed, 21, 25, 11, 24, null, specialStarPressed, PinThumb.specialPressed);
	public static final Pin special = new Pin("Pink", R.drawable.pin_pink_normal, 21, 25, 11, 24, specialPressed, specialStar, PinThumb.special);

	/**
	 * Holds only the four base pins. Their position here is the value `id()` and `getPin` use.
	 */
	private static final Pin[] pins = { red, green, blue, special };
	/**
	 * Equal to the size and anchor passed for the normal pins. The star pins use 24×29 with anchor
	 * (12, 28).
	 */
	public static final int NW = 21, NH = 25;
	public static final int NX = 11, NY = 24;
	private static final int SW = 24, SH = 29;
	private static final int SX = 12, SY = 28;
	public final String name;
	public final int res, width, height, x, y;
	public final Pin pressed, star;
	public final PinThumb thumb;
	private Bitmap _bitmap;

	private Pin(String name, int res, int w, int h, int x, int y, Pin pressed, Pin star, PinThumb thumb)
	{
		this.name = name;
		this.res = res;
		this.width = w;
		this.height = h;
		this.x = x;
		this.y = y;
		// A null variant makes the pin its own pressed or star form. For example, `redStar.star`
		// is `redStar`, and `redStarPressed.pressed` is itself.
		this.pressed = (pressed == null) ? this : pressed;
		this.star = (star == null) ? this : star;
		this.thumb = thumb;
	}

	/**
	 * Loads the drawable on first use and keeps it. Synchronization stops two threads from both
	 * loading it.
	 */
	public synchronized Bitmap bitmap(Context context)
	{
		if (_bitmap == null)
		{
			_bitmap = BitmapResFactory.getBitmap(context, res);
		}
		return _bitmap;
	}

	public synchronized void drawNormal(Context context, Canvas cvs, int cx, int cy, Paint p)
	{
		if (_bitmap == null)
		{
			_bitmap = BitmapResFactory.getBitmap(context, res);
		}
		// Offsets by the anchor so that the anchor lands on (cx, cy). For example, `red` drawn at
		// (100, 200) has its top-left corner at (89, 176).
		cvs.drawBitmap(_bitmap, cx - x, cy - y, p);
	}

	/**
	 * Returns the index in `pins`. Pressed and star variants are not in that array, so they give
	 * -1.
	 */
	public int id()
	{
		int i = 0;
		for (Pin p : pins)
		{
			if (p == this)
			{
				return i;
			}
			i += 1;
		}
		return -1;
	}

	public static Pin getPin(int id)
	{
		// An out-of-range id, including -1, falls back to `special`.
		return (id >= 0 && id < pins.length) ? pins[id] : special;
	}

	@Override
	public String toString()
	{
		return name;
	}
}
