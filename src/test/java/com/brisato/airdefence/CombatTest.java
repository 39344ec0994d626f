/*
 * Drives combat one monitoring pass or loop tick at a time and checks the results. Weapons are
 * placed by hand beside spawned units, and the tests check the damage, the rewards, and each unit
 * rank's reaction. They also cover the level end, the boss, career rank changes and the game-over
 * dialog, including what is written to the database.
 */
package com.brisato.airdefence;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.os.Vibrator;
import android.widget.Button;
import java.util.List;
import org.junit.Test;

public class CombatTest extends GameTest {
	/**
	 * newSub appends to the task's list, so the last element is the unit just made.
	 */
	SurfaceSeaBattle.Submarine sub(int rank) throws Exception {
		task.newSub(false, rank);
		List<SurfaceSeaBattle.Submarine> subs = units("Subs");
		return subs.get(subs.size() - 1);
	}

	@Test
	public void killPaysMoneyAndBonusAndCounts() throws Exception {
		newGame();
		SurfaceSeaBattle.Submarine sub = sub(0);
		// A climbing weapon of armor 5 right on the sub. The first pass takes its armor to 0, and
		// only the second marks it lost and pays.
		weapon(sub, 0, 0, -1, 5);
		task.doMonitoring();
		assertEquals(0, sub.getArmor(), 0);
		task.doMonitoring();
		assertTrue(sub.lost);
		assertEquals(100000 + sub.dollars, task.countDollars);
		// The bonus is the kill's price divided by 100 in integer arithmetic.
		assertEquals(sub.dollars / 100, task.bonus);
		assertEquals(1, task.countSubs);
		assertEquals(1, task.levelsubs);
	}

	@Test
	public void shieldedUnitShootsDownAClimbingWeapon() throws Exception {
		SurfaceSeaBattle.Submarine sub = sub(2);
		// Rank 2 answers a climbing weapon 100 px below it with its own shot heading down, so a
		// second weapon appears with ofset.y 1.
		weapon(sub, 0, 100, -1, 0.2f);
		task.doMonitoring();
		List<SurfaceSeaBattle.Weapon> weapons = units("Weapons");
		assertEquals(2, weapons.size());
		assertEquals(1f, weapons.get(1).ofset.y, 0);
		assertTrue(sub.fire);
	}

	@Test
	public void radarUnitDodgesUpAndAway() throws Exception {
		SurfaceSeaBattle.Submarine sub = sub(1);
		sub.ofset.set(1, 1);
		// Rank 1 reverses both directions to (-1, -1) and starts a 1000 timer. Rank 0 in the same
		// spot keeps heading down.
		weapon(sub, 5, sub.H, -1, 0.2f);
		task.doMonitoring();
		assertEquals(-1f, sub.ofset.x, 0);
		assertEquals(-1f, sub.ofset.y, 0);
		assertEquals(1000, sub.subTimer2);
		SurfaceSeaBattle.Submarine plain = sub(0);
		plain.ofset.set(1, 1);
		weapon(plain, 5, plain.H, -1, 0.2f);
		task.doMonitoring();
		assertEquals(1f, plain.ofset.y, 0);
	}

	@Test
	public void unitAboveTheShipDropsABombAndShipLossCostsItsPrice() throws Exception {
		newGame();
		task.newShip(0);
		SurfaceSeaBattle.Ship ship = (SurfaceSeaBattle.Ship) units("Ships").get(0);
		SurfaceSeaBattle.Submarine sub = sub(0);
		// Centres the sub horizontally over the ship, which triggers the bomb drop.
		sub.location.x = ship.location.x + ship.W / 2 - sub.W / 2;
		task.doMonitoring();
		List<SurfaceSeaBattle.Weapon> weapons = units("Weapons");
		assertEquals(1, weapons.size());
		assertEquals(1f, weapons.get(0).ofset.y, 0);
		assertTrue(sub.fire2);
		// A falling weapon of armor 10 on the ship sinks it, and the money drops by the ship's
		// price.
		weapon(ship, 0, 0, 1, 10);
		task.doMonitoring();
		assertTrue(ship.lost);
		assertEquals(100000 - ship.dollars, task.countDollars);
		assertEquals(1, task.levelships);
	}

	@Test
	public void explosionVibratesAndSoundsAsSet() throws Exception {
		SurfaceSeaBattle.Weapon w = weapon(sub(0), 0, 0, -1, 1);
		w.lost = true;
		w.doDraw(new Canvas(frame));
		// A vibrator pattern of wait 0, buzz 100 ms, wait 100 ms, buzz 50 ms.
		assertArrayEquals(new long[] {0, 100, 100, 50}, shadowOf(activity.getSystemService(Vibrator.class)).getPattern());
		assertTrue(task.mp.isPlaying());
	}

	@Test
	public void reachingTheTargetRaisesTheLevelAndChangesTheBackground() throws Exception {
		newGame();
		task.gameOld = task.game;
		// 20 kills reach the level target, so one tick stores level 2, pauses, and offers the
		// next-level button with the kill count reset.
		task.levelsubs = 20;
		ticks(1);
		assertEquals(2, task.level);
		assertEquals(2, stored("tvalues", "level"));
		assertTrue(task.pause);
		idle();
		assertEquals("Next: level 2", ((Button) dialog().findViewById(R.id.btnext)).getText().toString());
		assertEquals(0, task.levelsubs);
		click(R.id.btnext);
		ticks(1);
		// Level 2 paints a different sea colour at (5, 300) than PlayTest's NATURA1 at level 1.
		assertEquals(0xff78a57d, frame.getPixel(5, 300));
	}

	@Test
	public void bossComesWhenTheFifthLevelIsOneKillAway() throws Exception {
		newGame();
		// Level 4 with 19 of 20 kills: one tick sets the boss flag and spawns a boss sub.
		task.level = 4;
		task.levelsubs = 19;
		ticks(1);
		assertTrue(task.boss);
		assertTrue(((SurfaceSeaBattle.Submarine) units("Subs").get(0)).boss);
	}

	@Test
	public void inCareerTheRankFollowsTheLevelAndScalesFire() throws Exception {
		newGame();
		// At level 5 in career mode the rank becomes 1 and the torpedo charge total 300, and
		// sbarmor is stored as 1.
		task.level = 5;
		ticks(1);
		assertEquals(1, task.game);
		assertEquals(300f, task._controls.ftotal2, 0);
		assertEquals(1, stored("settings", "sbarmor"));
		idle();
		assertEquals("Your rank: Boatswain !", MenuTest.text(R.id.levelinfo));
	}

	@Test
	public void gameOverShowsBonusesSavesBestAndOpensTheMenu() throws Exception {
		newGame();
		task.gameOld = task.game;
		// Negative money ends the game. The best bonus rises from 10 to 30, while the dialog shows
		// $ 0, not -5.
		task.countDollars = -5;
		task.bonus = 30;
		task.bonusmax = 10;
		ticks(1);
		assertEquals(30, stored("tvalues", "bonusmax"));
		idle();
		assertEquals("$: 0\r\nBonus: 30 / Max: 30", MenuTest.text(R.id.levelinfo));
		click(R.id.btnext);
		assertNotNull(dialog().findViewById(R.id.menuLayout));
	}
}
