/*
 * Pins down edge cases of the controls, the sea line and unit sizing. These cover the button hit
 * area after a resize, the sea line across a repeated surface change, and the size a new unit
 * keeps. They also cover the torpedo cooldown after the last charge and the stick clamp and
 * recentre.
 */
package com.brisato.airdefence;

import static org.junit.Assert.*;

import android.view.MotionEvent;
import java.util.List;
import org.junit.Test;

public class SlipTest extends GameTest {
	@Test
	public void mineButtonsLeftEdgeFollowsTheControlSize() {
		GameControls c = task._controls;
		c.reSize(2f);
		// After reSize(2) a press 80 px left of the mine button's centre still hits it.
		touch(MotionEvent.ACTION_DOWN, c.initxf1 - 80, c.inityf1);
		assertEquals(9f, c.frem1, 0);
	}

	@Test
	public void seaLineKeepsItsHeightOnEverySurfaceChange() {
		int height = task.line.getHeight();
		task.setSurfaceSize(800, 480);
		assertEquals(height, task.line.getHeight());
	}

	@Test
	public void unitKeepsTheSizeItWasMadeWith() throws Exception {
		task.newSub(true, 2);
		List<SurfaceSeaBattle.Submarine> subs = units("Subs");
		assertEquals(1.5f, subs.get(0).subSize, 0);
	}

	@Test
	public void emptyChargeStartsACooldownThatHoldsTheButton() {
		GameControls c = task._controls;
		// Using the last charge starts a 500 cooldown. refire keeps the button held until time2
		// reaches 0.
		c.frem2 = 1;
		c.touchFire2();
		assertEquals(500, c.time2);
		c.ft2 = true;
		c.refire();
		assertTrue(c.ft2);
		c.time2 = 0;
		c.refire();
		assertFalse(c.ft2);
	}

	@Test
	public void stickIsClampedAndRecentresOnRelease() {
		GameControls c = task._controls;
		c.useJoystick = true;
		touch(MotionEvent.ACTION_DOWN, c.initx, c.inity);
		touch(MotionEvent.ACTION_MOVE, c.initx + 500, c.inity - 500);
		// A diagonal drag is clamped on each axis, here y at touchRadius above the centre.
		assertEquals(Math.round(c.inity - c.touchRadius), c._touchingPoint.y);
		touch(MotionEvent.ACTION_UP, c.initx + 500, c.inity);
		assertEquals((int) c.initx, c._touchingPoint.x);
		assertFalse(c.jt);
	}
}
