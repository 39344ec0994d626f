/*
 * Checks the first start and a return from the background. It covers the stored rows, orientation,
 * fullscreen, default controls, the paused menu with its banner, saving on pause and restoring
 * into a new surface.
 */
package com.brisato.airdefence;

import static org.junit.Assert.*;

import android.content.pm.ActivityInfo;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import org.junit.Test;

public class StartTest extends GameTest {
	@Test
	public void startOpensDatabaseAppliesSettingsAndShowsMenu() {
		assertSame(activity.surface, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
		// The first start leaves exactly one row in each table.
		assertEquals(1, rows("settings"));
		assertEquals(1, rows("tvalues"));
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertFalse(task._controls.useJoystick);
		assertEquals(1f, task.speedgame, 0);
		assertTrue(task.pause);
		LinearLayout menu = dialog().findViewById(R.id.menuLayout);
		assertTrue(menu.getChildAt(menu.getChildCount() - 1) instanceof AdBanner);
		// No money yet, so Continue is disabled.
		assertFalse(((Button) dialog().findViewById(R.id.btncnt)).isEnabled());
	}

	@Test
	public void valuesAreSavedInTheBackgroundAndRestoredOnReturn() {
		SurfaceSeaBattle old = activity.surface;
		// Creating and destroying the old surface twice must restart its timer without failing.
		old.surfaceCreated(old.getHolder());
		old.surfaceDestroyed(old.getHolder());
		old.surfaceCreated(old.getHolder());
		old.surfaceDestroyed(old.getHolder());
		newGame();
		controller.pause();
		// Pausing saved the money of the game started just before.
		assertEquals(100000, stored("tvalues", "dollcount"));
		controller.resume();
		surfaceReady();
		assertNotSame(old, activity.surface);
		assertEquals(100000, task.countDollars);
		// Still one row: the restore on return did not add another.
		assertEquals(1, rows("tvalues"));
		assertTrue(((Button) dialog().findViewById(R.id.btncnt)).isEnabled());
		// The old task was scheduled once; the new surface schedules its own without a crash.
		activity.surface.surfaceCreated(activity.surface.getHolder());
		activity.surface.surfaceDestroyed(activity.surface.getHolder());
	}
}
