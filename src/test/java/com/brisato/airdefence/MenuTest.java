/*
 * Goes through the menu, new-game and settings dialogs by clicking their views. It checks the game
 * state and the settings row that each choice leaves behind. The covered paths are career
 * toggling, Easy and Difficult starts, Continue and Exit, Back during play, the slider labels, and
 * OK applying new settings, including a fresh timer.
 */
package com.brisato.airdefence;

import static org.junit.Assert.*;

import android.view.KeyEvent;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import org.junit.Test;

public class MenuTest extends GameTest {
	@Test
	public void careerBoxIsSavedAndTheBannerLeavesWithTheMenu() {
		// Career starts on, so one click stores 0.
		dialog().findViewById(R.id.chCareer).performClick();
		assertEquals(0, stored("settings", "career"));
		assertFalse(task.career);
		LinearLayout menu = dialog().findViewById(R.id.menuLayout);
		// Cancelling the menu resumes play, and the banner is no longer the layout's last child.
		dialog().cancel();
		idle();
		assertFalse(task.pause);
		assertFalse(menu.getChildAt(menu.getChildCount() - 1) instanceof AdBanner);
	}

	@Test
	public void easyResetsTheGameAndKeepsTheBestBonus() {
		// State left over from a game. Easy must reset it but keep the best bonus, 50 over 20.
		task.level = 7;
		task.countSubs = 9;
		task.bonus = 50;
		task.bonusmax = 20;
		task.armorShip = 2;
		newGame();
		assertEquals(1, task.level);
		assertEquals(100000, task.countDollars);
		assertEquals(0, task.countSubs);
		assertEquals(0, task.bonus);
		assertEquals(50, stored("tvalues", "bonusmax"));
		assertEquals(0, task.armorShip);
		assertEquals(0, stored("settings", "startgame"));
		assertFalse(task.pause);
	}

	@Test
	public void difficultIsStoredAndOutsideCareerArmorStays() {
		// With career off, an armor level set before a Difficult start is kept and stored.
		dialog().findViewById(R.id.chCareer).performClick();
		task.armorShip = 2;
		click(R.id.btnewgame);
		click(R.id.btndifficult);
		assertEquals(2, task.startgame);
		assertEquals(2, stored("settings", "startgame"));
		assertEquals(2, stored("settings", "sbarmor"));
	}

	@Test
	public void continueNeedsMoneyAndExitCloses() {
		newGame();
		task.menuGame();
		idle();
		Button cnt = dialog().findViewById(R.id.btncnt);
		assertTrue(cnt.isEnabled());
		click(R.id.btncnt);
		assertFalse(task.pause);
		task.menuGame();
		idle();
		click(R.id.btnexit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void backDuringPlayOpensTheMenuAndContinueGoesOn() {
		newGame();
		// The first tick of a new game opens the level dialog, and its button starts play.
		ticks(1);
		idle();
		click(R.id.btnext);
		int time = task.leveltime;
		ticks(1);
		assertEquals(time + 1, task.leveltime);
		// Back goes through onBackPressed to the menu, which pauses, so the next tick does not
		// advance leveltime.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertNotNull(dialog().findViewById(R.id.menuLayout));
		assertFalse(activity.isFinishing());
		ticks(1);
		assertEquals(time + 1, task.leveltime);
		click(R.id.btncnt);
		ticks(1);
		assertEquals(time + 2, task.leveltime);
	}

	@Test
	public void settingsShowSavedValuesAndLabelsFollowTheSliders() {
		click(R.id.btnsetting);
		SeekBar size = dialog().findViewById(R.id.sizeBar);
		// The labels read 0.5 + progress / 100: 50 gives 1.0, 100 gives 1.5, and 0 gives 0.5. The
		// rank slider is disabled while career is on.
		assertEquals(50, size.getProgress());
		size.setProgress(100);
		assertEquals("Unit size: 1.5", text(R.id.textSizeBar));
		assertFalse(dialog().findViewById(R.id.gameBar).isEnabled());
		((SeekBar) dialog().findViewById(R.id.speedGame)).setProgress(0);
		assertEquals("Game speed: 0.5", text(R.id.textSpeedGame));
	}

	@Test
	public void outsideCareerTheRankSliderSetsNamesAndPrices() {
		dialog().findViewById(R.id.chCareer).performClick();
		click(R.id.btnsetting);
		((SeekBar) dialog().findViewById(R.id.gameBar)).setProgress(2);
		assertEquals("Captain", text(R.id.textGameBar));
		((SeekBar) dialog().findViewById(R.id.armorBar)).setProgress(2);
		assertEquals("Armor for a new ship : 30/$20000.0", text(R.id.textArmorBar));
		((SeekBar) dialog().findViewById(R.id.powerBar)).setProgress(1);
		assertEquals("Torpedo power : 20/$200", text(R.id.textPowerBar));
	}

	@Test
	public void tappingTextTogglesBoxAndOkSavesAndApplies() {
		// Starts the surface timer, so the test can check that OK replaces it.
		activity.surface.surfaceCreated(activity.surface.getHolder());
		java.util.Timer timer = activity.surface.MainTimer;
		click(R.id.btnsetting);
		int small = task._joystick.get_joystickBg().getWidth();
		click(R.id.txtsound);
		assertFalse(((CheckBox) dialog().findViewById(R.id.sound)).isChecked());
		click(R.id.txtgravity);
		((SeekBar) dialog().findViewById(R.id.sizeControlBar)).setProgress(100);
		((SeekBar) dialog().findViewById(R.id.speedGame)).setProgress(100);
		click(R.id.btnok);
		// Stops the timer thread before the state is read.
		activity.surface.surfaceDestroyed(activity.surface.getHolder());
		assertEquals(1.5f, task.speedgame, 0);
		assertNotSame(timer, activity.surface.MainTimer);
		assertEquals(0, stored("settings", "sound"));
		assertEquals(100, stored("settings", "sbcontrol"));
		assertFalse(task.useSound);
		assertTrue(task._controls.useJoystick);
		// Control size 100 scales the stick background to 1.5 times its width at 50, within one
		// pixel of rounding.
		assertEquals(Math.round(small * 1.5f), task._joystick.get_joystickBg().getWidth(), 1);
	}

	static String text(int id) {
		return ((TextView) dialog().findViewById(id)).getText().toString();
	}
}
