/*
 * Hosts the game surface and owns the two-table SQLite store that the game reads and writes
 * through the static helper. Every resume builds a fresh surface, loads the saved values and then
 * the settings, and opens the menu, which leaves the game paused. The accelerometer listener is
 * registered on resume and removed on pause, and pause also saves the values. Back only reopens
 * the menu. Two static helpers add a banner to a dialog's layout or remove it again.
 */
package com.brisato.airdefence;

import android.app.Activity;
import android.app.Dialog;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.Window;
import android.widget.LinearLayout;

public class MainActivity extends Activity implements SensorEventListener {
	/**
	 * Static, so the game code and the tests reach the same store without a reference to the
	 * activity.
	 */
	public static SQLiteDatabase db;
	public static SQLiteOpenHelper dbopen;
	public static boolean debugMode = BuildConfig.DEBUG;
	public SurfaceSeaBattle surface;
	private SensorManager sensors;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Version 1 with an empty onUpgrade: tables are only ever created, on the first open of a
		// new file.
		dbopen = new SQLiteOpenHelper(this, "airdefence.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase d) {
				// The game inserts the first row of each table itself.
				d.execSQL("create table settings (sound integer, vibrate integer, gravity integer, landscape integer, fullscreen integer, sbunit integer, sbcontrol integer, sbarmor integer, sbpower integer, career integer, startgame integer, sbgame integer, sbspeedgame integer)");
				d.execSQL("create table tvalues (dollcount integer, subcount integer, leveltorps integer, levelmines integer, levelsubs integer, levelships integer, levelplus integer, levelminus integer, bonus integer, bonusmax integer, level integer, leveltime integer)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {}
		};
		sensors = (SensorManager) getSystemService(SENSOR_SERVICE);
	}

	/**
	 * Each start, the first and every return from the background, gets a fresh surface with its
	 * own MainTask, which restores the saved values and settings.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		// A new surface on every resume: no state survives in memory, only what updatevalues
		// stored.
		surface = new SurfaceSeaBattle(this, 1);
		setContentView(surface);
		// Values and settings are loaded before menuGame, so the menu already sees the restored
		// money; a saved game with money leaves Continue enabled.
		surface.RunTask.setValues();
		surface.RunTask.setSettings();
		surface.RunTask.menuGame();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		if (accelerometer != null) {
			// On a device without an accelerometer nothing here ever sets gravity.
			sensors.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	@Override
	protected void onPause() {
		// The listener goes first, so no sensor event writes into a task that is being saved.
		sensors.unregisterListener(this);
		surface.RunTask.updatevalues();
		super.onPause();
	}

	// Back opens the game's menu, the way out of a pause; the menu's Exit closes the app.
	@Override
	public void onBackPressed() {
		// super is never called, so Back never finishes the activity.
		surface.RunTask.menuGame();
	}

	// values[1] lies along the long side, the landscape axis.
	@Override
	public void onSensorChanged(SensorEvent event) {
		// Each event overwrites the last value with no smoothing. A reading of {0, -9, 0} sets
		// gravity to -9.
		surface.RunTask.gravity = event.values[1];
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	/**
	 * The id must name a LinearLayout in the dialog, or the cast fails.
	 */
	public static void displayBaner(Dialog dialog, int layoutId, float density) {
		((LinearLayout) dialog.findViewById(layoutId)).addView(new AdBanner(dialog.getContext(), density));
	}

	public static void disableAd(Dialog dialog, int layoutId) {
		LinearLayout layout = (LinearLayout) dialog.findViewById(layoutId);
		// Walks backwards so that removing a child does not shift the ones still to be checked.
		// Forward over [A, Ad, Ad], removing index 1 would move the second Ad to index 1 and skip
		// it.
		for (int i = layout.getChildCount() - 1; i >= 0; i--) {
			if (layout.getChildAt(i) instanceof AdBanner) layout.removeViewAt(i);
		}
	}
}
