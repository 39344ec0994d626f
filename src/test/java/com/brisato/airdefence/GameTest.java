/*
 * Base for the Robolectric tests: it starts MainActivity through create, start and resume, then
 * plays the host's part for the surface. After setup the task's holder draws into an 800 x 480
 * bitmap, so tests can run loop ticks by hand and read pixels back. Helpers click through the
 * latest dialog, read the single stored row, send touches, place weapons and reach the task's
 * private unit lists by reflection.
 */
package com.brisato.airdefence;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Starts the game as a player does and gives the tests a surface of 800 x 480 to draw on. */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;
	SurfaceSeaBattle.MainTask task;
	Bitmap frame;

	@Before
	public void start() {
		// Every media source reports 500 ms with no preparation delay, so sound players can start
		// and report playing.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(500, 0));
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		surfaceReady();
	}

	/** The host's part: the surface gets its size, and lockCanvas a canvas on a bitmap. */
	void surfaceReady() {
		// Runs the posted work first, such as the menu dialog opened on resume.
		idle();
		SurfaceSeaBattle surface = activity.surface;
		for (SurfaceHolder.Callback cb : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
			cb.surfaceChanged(surface.getHolder(), 0, 800, 480);
		}
		task = surface.RunTask;
		frame = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// Only lockCanvas gives the bitmap canvas; every other call returns null. A holder method
		// with a primitive result, such as isCreating, would throw a NullPointerException through
		// this proxy.
		task.sh = (SurfaceHolder) Proxy.newProxyInstance(SurfaceHolder.class.getClassLoader(),
				new Class<?>[] {SurfaceHolder.class}, (p, m, a) -> m.getName().equals("lockCanvas") ? canvas : null);
	}

	static void idle() {
		// Runs main-looper work due within 200 ms of the paused clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static Dialog dialog() {
		// Always the dialog opened last, so after a click that opens a new dialog, later lookups
		// go to it.
		return ShadowDialog.getLatestDialog();
	}

	static void click(int id) {
		dialog().findViewById(id).performClick();
		idle();
	}

	/** Main menu, New game, Easy: money 100000 and the game running. */
	void newGame() {
		click(R.id.btnewgame);
		click(R.id.btneasy);
	}

	void ticks(int n) {
		// Runs the loop body on the test thread, with no timer involved.
		for (int i = 0; i < n; i++) task.run();
	}

	/**
	 * Reads the first row only. The game keeps one row per table, and on an empty table getInt
	 * would throw.
	 */
	static int stored(String table, String column) {
		try (Cursor c = MainActivity.dbopen.getReadableDatabase().query(table, new String[] {column}, null, null, null, null, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	static int rows(String table) {
		try (Cursor c = MainActivity.dbopen.getReadableDatabase().query(table, null, null, null, null, null, null)) {
			return c.getCount();
		}
	}

	void touch(int action, float x, float y) {
		long now = SystemClock.uptimeMillis();
		// A single-pointer event whose down time and event time are both now.
		task._controls.onTouch(activity.surface, MotionEvent.obtain(now, now, action, x, y, 0));
	}

	/** A weapon centred on a unit, moved by dx and dy, heading up (-1) or down (1). */
	SurfaceSeaBattle.Weapon weapon(SurfaceSeaBattle.DriveUnit at, float dx, float dy, int ofsetY, float armor) throws Exception {
		SurfaceSeaBattle.Weapon w = activity.surface.new Weapon(task.sh, activity, R.drawable.torpeda, R.drawable.bombexpl,
				task.vb, task.mp, 1f);
		w.ofset.set(0, ofsetY);
		w.SPEED = 8;
		w.setArmor(armor);
		// Centres the weapon on the unit before the offset. A unit at x 100 with W 40 and a weapon
		// with W 10 gives 100 + 20 - 5 = 115, plus dx.
		w.doStart(at.location.x + at.W / 2 - w.W / 2 + dx, at.location.y + at.H / 2 - w.H / 2 + dy);
		units("Weapons").add(w);
		return w;
	}

	@SuppressWarnings("unchecked")
	<T> List<T> units(String name) throws Exception {
		// The list is the live one, so adding to it puts units straight into the game.
		Field f = SurfaceSeaBattle.MainTask.class.getDeclaredField(name);
		f.setAccessible(true);
		return (List<T>) f.get(task);
	}
}
