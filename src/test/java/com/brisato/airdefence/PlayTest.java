/*
 * Runs the game loop and the touch controls against the drawn frame. Ticks are fed by hand, and
 * the colours sampled from the bitmap show what was painted. Touches are sent straight to the
 * controls, and sensor events go through Robolectric's sensor manager. The tests check ship speed
 * from the stick or tilt, paid shots from the fire buttons, and the paused and timer-driven loop.
 */
package com.brisato.airdefence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.MotionEvent;
import java.util.List;
import java.util.function.IntPredicate;
import org.junit.Test;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

public class PlayTest extends GameTest {
	/**
	 * The level-1 sea colour, sampled at (5, 300).
	 */
	static final int NATURA1 = 0xff6496c8;

	@Test
	public void loopSpawnsUnitsAndDrawsThemWithStatusAndMoney() throws Exception {
		newGame();
		ticks(2);
		assertEquals(1, units("Subs").size());
		SurfaceSeaBattle.Ship ship = (SurfaceSeaBattle.Ship) units("Ships").get(0);
		assertEquals(NATURA1, frame.getPixel(5, 300));
		assertEquals(Color.rgb(110, 110, 120), frame.getPixel(Math.round(ship.location.x + ship.W / 2), Math.round(ship.location.y + ship.H / 2)));
		// A green status strip in the top 15 rows between x 450 and 740.
		assertTrue(count(450, 740, 0, 15, p -> Color.green(p) > 200 && Color.red(p) < 80) > 20);
		task.countDollars -= 100;
		ticks(1);
		// A fall in money paints red at the right end of the strip, and winning it back clears it.
		assertTrue(count(740, 800, 0, 15, p -> Color.red(p) > 200 && Color.green(p) < 80) > 5);
		task.countDollars += 100;
		ticks(1);
		assertEquals(0, count(740, 800, 0, 15, p -> Color.red(p) > 200 && Color.green(p) < 80));
	}

	@Test
	public void pausedLoopOnlyDrawsThePauseScreen() throws Exception {
		// The menu is open after start, so a tick neither advances time nor spawns units, and only
		// the black pause screen is drawn.
		int time = task.leveltime;
		ticks(1);
		assertEquals(time, task.leveltime);
		assertTrue(units("Subs").isEmpty());
		assertTrue(count(0, 800, 150, 300, p -> p == Color.BLACK) > 20);
	}

	@Test
	public void theSurfaceTimerRunsTheLoop() throws Exception {
		newGame();
		activity.surface.surfaceCreated(activity.surface.getHolder());
		// Waits up to 100 x 20 ms for the timer thread to run a tick.
		for (int i = 0; i < 100 && task.leveltime == 0; i++) Thread.sleep(20);
		activity.surface.surfaceDestroyed(activity.surface.getHolder());
		assertTrue(task.leveltime > 0);
	}

	@Test
	public void joystickDragSetsTheShipSpeed() throws Exception {
		// Stored gravity 0 selects the touch stick instead of tilt.
		MainActivity.dbopen.getWritableDatabase().execSQL("update settings set gravity=0");
		task.setSettings();
		newGame();
		ticks(1);
		GameControls c = task._controls;
		touch(MotionEvent.ACTION_DOWN, c.initx, c.inity);
		// A drag of 20 px right gives speed 2 and one of 30 px gives 3, one step per 10 px.
		touch(MotionEvent.ACTION_MOVE, c.initx + 20, c.inity);
		ticks(1);
		assertEquals(2, ship().SPEED);
		assertEquals(Color.rgb(255, 220, 0), frame.getPixel(Math.round(c.initx) - 20, Math.round(c.inity)));
		assertEquals(Color.rgb(20, 60, 200), frame.getPixel(Math.round(c.initx) + 20, Math.round(c.inity)));
		// A far drag is clamped at touchRadius from the centre.
		touch(MotionEvent.ACTION_MOVE, c.initx - 500, c.inity);
		assertEquals(Math.round(c.initx - c.touchRadius), c._touchingPoint.x);
		touch(MotionEvent.ACTION_UP, c.initx, c.inity);
		ticks(1);
		assertEquals(0, ship().SPEED);
		touch(MotionEvent.ACTION_DOWN, c.initxf2, c.inityf2);
		// Pointer-down for pointer index 1, shifted into the index bits. Finger 0 still holds the
		// torpedo button, and finger 1 now steers.
		c.onTouch(activity.surface, twoFingers(MotionEvent.ACTION_POINTER_DOWN | 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT, c.initx));
		c.onTouch(activity.surface, twoFingers(MotionEvent.ACTION_MOVE, c.initx + 30));
		ticks(1);
		assertEquals(3, ship().SPEED);
	}

	/** Finger 0 holds the torpedo button, finger 1 is on the stick at x. */
	MotionEvent twoFingers(int action, float x) {
		GameControls c = task._controls;
		MotionEvent.PointerProperties[] ids = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
		ids[1].id = 1;
		MotionEvent.PointerCoords[] at = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
		at[0].x = c.initxf2;
		at[0].y = c.inityf2;
		at[1].x = x;
		at[1].y = c.inity;
		// Down and event times 0, two pointers, no meta or button state, precision 1, and zero
		// device, edge flags, source and flags.
		return MotionEvent.obtain(0, 0, action, 2, ids, at, 0, 0, 1, 1, 0, 0, 0, 0);
	}

	@Test
	public void tiltFeedsGravityAndTheSpeedIsCappedAt6() throws Exception {
		// The listener is only registered on resume, so the sensor is added first and the activity
		// paused and resumed. That makes a new surface, so it must be readied again.
		SensorManager sensors = (SensorManager) activity.getSystemService(SensorManager.class);
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		shadowOf(sensors).addSensor(accelerometer);
		controller.pause().resume();
		surfaceReady();
		newGame();
		ticks(1);
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] {0, -9, 0}).build());
		assertEquals(-9f, task.gravity, 0);
		ticks(1);
		// A tilt of -9 is capped at a speed of -6.
		assertEquals(-6, ship().SPEED);
	}

	@Test
	public void heldMineGrowsAndCostsMoney() throws Exception {
		newGame();
		task.newShip(0);
		GameControls c = task._controls;
		// A tap on open sea lays no mine.
		touch(MotionEvent.ACTION_DOWN, 400, 100);
		touch(MotionEvent.ACTION_UP, 400, 100);
		assertEquals(0, task.levelmine);
		touch(MotionEvent.ACTION_DOWN, c.initxf1, c.inityf1);
		// Holding the mine button through 150 refire steps grows one mine and costs 200.
		for (int i = 0; i < 150; i++) c.refire();
		touch(MotionEvent.ACTION_UP, c.initxf1, c.inityf1);
		assertEquals(100000 - 200, task.countDollars);
		assertEquals(1, task.levelmine);
		assertEquals(1, units("Weapons").size());
	}

	@Test
	public void heldTorpedoButtonRepeatsFromItsCharge() throws Exception {
		newGame();
		task.newShip(0);
		GameControls c = task._controls;
		// A press fires at once for 10. Holding it repeats from the charge, and the charge gauge
		// turns red.
		touch(MotionEvent.ACTION_DOWN, c.initxf2, c.inityf2);
		assertEquals(1, task.leveltorp);
		assertEquals(100000 - 10, task.countDollars);
		ticks(20);
		assertEquals(Color.rgb(220, 30, 30), frame.getPixel(Math.round(c.initxf2) - 18, Math.round(c.inityf2) - 15));
		assertTrue(task.leveltorp >= 3);
		assertTrue(c.frem2 < c.ftotal2 - 2);
		touch(MotionEvent.ACTION_UP, c.initxf2, c.inityf2);
		int fired = task.leveltorp;
		ticks(20);
		assertEquals(fired, task.leveltorp);
	}

	@Test
	public void interceptorFliesFreeAtTheLowestFallingWeapon() throws Exception {
		newGame();
		task.newShip(0);
		SurfaceSeaBattle.Ship ship = ship();
		// Two weapons falling above the ship. The interceptor is aimed at the lower one, at -200,
		// takes its centre x, and costs nothing.
		weapon(ship, 0, -300, 1, 1);
		SurfaceSeaBattle.Weapon low = weapon(ship, 10, -200, 1, 1);
		List<SurfaceSeaBattle.Weapon> weapons = units("Weapons");
		GameControls c = task._controls;
		touch(MotionEvent.ACTION_DOWN, c.initxf3, c.inityf3);
		assertEquals(3, weapons.size());
		assertEquals(low.location.x + low.W / 2, weapons.get(2).location.x, 0);
		assertEquals(100000, task.countDollars);
	}

	SurfaceSeaBattle.Ship ship() throws Exception {
		return (SurfaceSeaBattle.Ship) units("Ships").get(0);
	}

	/**
	 * Counts matching pixels in the half-open box [x0, x1) x [y0, y1).
	 */
	int count(int x0, int x1, int y0, int y1, IntPredicate color) {
		int n = 0;
		for (int x = x0; x < x1; x++) for (int y = y0; y < y1; y++) if (color.test(frame.getPixel(x, y))) n++;
		return n;
	}
}
