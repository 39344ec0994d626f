/*
 * Holds the stick and fire-button pictures, all scaled by one control-size factor. The constructor
 * fixes the decode density once and then calls reSize, which decodes and scales every picture.
 * Callers read the three button bitmaps from public fields and the four stick bitmaps through
 * getters, so they must fetch them again after each reSize.
 */
package com.brisato.airdefence;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Pictures of the stick and the fire buttons, decoded at their own pixel size and scaled by the
 * control size: the backgrounds are 100 x size px, the knob half of that.
 */
public class GameJoystick {
	public Bitmap buttonBomb;
	public Bitmap buttonTorp;
	public Bitmap buttonUnTorp;
	private Bitmap joystickBg, joystickBgYel, joystickBgRed, joystick;
	private Resources res;
	private BitmapFactory.Options ops = new BitmapFactory.Options();

	public GameJoystick(Context context, Resources resources, float size) {
		res = resources;
		// decodeResource sets the target density to the screen density when none is given.
		// Matching the source density to it makes the ratio 1, so no density scaling is done
		// before the size factor.
		ops.inDensity = res.getDisplayMetrics().densityDpi;
		reSize(size);
	}

	// Each picture is decoded again, so repeated calls do not compound.
	public void reSize(float size) {
		joystickBg = scaled(R.drawable.joystick_bg, size);
		joystickBgYel = scaled(R.drawable.joystick_bg_yel, size);
		joystickBgRed = scaled(R.drawable.joystick_bg_red, size);
		joystick = scaled(R.drawable.joystick, size);
		buttonBomb = scaled(R.drawable.bomba, size);
		buttonTorp = scaled(R.drawable.torpeda, size);
		buttonUnTorp = scaled(R.drawable.missile, size);
	}

	private Bitmap scaled(int id, float size) {
		Bitmap b = BitmapFactory.decodeResource(res, id, ops);
		// createScaledBitmap rejects a width or height of 0, so each side is held at 1 px at
		// least. For example, 100 px * 0.004 rounds to 0 and becomes 1. A filter value of false
		// gives nearest-neighbour scaling.
		return Bitmap.createScaledBitmap(b, Math.max(1, Math.round(b.getWidth() * size)),
				Math.max(1, Math.round(b.getHeight() * size)), false);
	}

	public Bitmap get_joystickBg() { return joystickBg; }
	public Bitmap get_joystickBgYel() { return joystickBgYel; }
	public Bitmap get_joystickBgRed() { return joystickBgRed; }
	public Bitmap get_joystick() { return joystick; }
}
