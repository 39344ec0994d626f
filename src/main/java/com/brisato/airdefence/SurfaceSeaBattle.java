/*
 * Runs a sea battle on a SurfaceView: a Timer calls MainTask.run at a fixed period, and each
 * unpaused tick updates level progress, spawns submarines and a ship, resolves shots, hits and
 * smoke, then moves and draws every unit on a canvas locked from the SurfaceHolder. Units are
 * DriveUnit subclasses kept in MainTask's lists, and most tick work is synchronized on the holder.
 * Touches reach the GameControls object installed as touch listener, which also receives the fire
 * Callable. Counters and settings persist in SQLite through MainActivity.db, and dialogs posted to
 * a Handler pause and resume the loop.
 */
package com.brisato.airdefence;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Point;
import android.graphics.PointF;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Callable;

/**
 * The view builds one MainTask when constructed and another on each reStartTimer; surface
 * callbacks start and stop the Timer that drives whichever task is current.
 */
public class SurfaceSeaBattle extends SurfaceView implements SurfaceHolder.Callback {
	/**
	 * Replaced as a whole by reStartTimer, which also rebinds the touch listener to the new task's
	 * controls so input and loop always share one MainTask.
	 */
	public MainTask RunTask;
	/**
	 * Null until surfaceCreated or a restart; every start cancels the previous Timer first, so
	 * ticks from an older Timer stop once it is cancelled.
	 */
	public Timer MainTimer = null;
	Context ctx;
	SurfaceHolder sh;
	/**
	 * Size factor applied to every pixel size, text size and control spacing in the game; computed
	 * once in the constructor.
	 */
	public float gsize=1;
	DisplayMetrics displaymetrics;
	/**
	 * Handed to MainActivity.displayBaner when the menu, level and game-over dialogs are built.
	 */
	public float density=1;
	
	 public SurfaceSeaBattle(Context context, float isize) {
		super(context);
		ctx = context;
		sh = getHolder();
		sh.addCallback(this);
		displaymetrics = new DisplayMetrics();
		((Activity) ctx).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		// Example: a 1920 by 1080 screen with isize 1 gives a diagonal of about 2203, so gsize is
		// about 2.2; isize 2 halves that.
		int _Height =  displaymetrics.heightPixels;
		int _Width = displaymetrics.widthPixels;
		density=displaymetrics.density;
		// unit scale derived from the screen diagonal
		gsize=(float) Math.sqrt((_Width*_Width+_Height*_Height))/(1000*isize);
		
		// MainTask's constructor scales its background from displaymetrics, so the metrics must be
		// filled before this line runs.
		RunTask = new MainTask(sh, ctx );
		
		// The unit lists are still empty here, so this call only runs empty loops; units are
		// placed as they are created.
		RunTask.doStart();
		
		// The touch listener is the _controls of this MainTask; reStartTimer registers its new one.
		setOnTouchListener(RunTask._controls);
	}
	
	/**
	 * Period is 30/speedgame ms. speedgame 1 gives 30 ms, 1.5 gives 20 ms and 0.5 gives 60 ms. A
	 * TimerTask can be scheduled only once, so each call schedules a fresh one that runs RunTask.
	 */
	public void startTimer(float speedgame){
		if (MainTimer!=null){MainTimer.cancel();}
		MainTimer=new Timer();
		// The anonymous task looks up RunTask at each tick, so a later reassignment of RunTask is
		// picked up without rescheduling.
		MainTimer.schedule(new TimerTask(){public void run(){RunTask.run();}}, 0l, Math.round(30/speedgame));
	}
	
	/**
	 * Builds a fresh MainTask with empty unit lists and default counters, points touch input at
	 * its controls, and schedules that task directly, which works because each call makes a task
	 * that has never been scheduled. The period follows the same 30/speedgame rule as startTimer.
	 */
	public void reStartTimer(float speedgame){
		if (MainTimer!=null){MainTimer.cancel();}
		RunTask = new MainTask(sh, ctx );
		RunTask.doStart();
		setOnTouchListener(RunTask._controls);
		MainTimer=new Timer();
		MainTimer.schedule(RunTask, 0l, Math.round(30/speedgame));
	}
	
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// Ticks start only once the surface exists, because run locks the holder's canvas; the
		// speed is whatever the task holds, which is 1 until setSettings reads the stored value.
		startTimer(RunTask.speedgame);
	}
	
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width,
			int height) {
		// Until this runs, Width and Height are 0; it gives the background, the line strip and the
		// control positions the real surface size.
		RunTask.setSurfaceSize(width, height);	
	}
	
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// Stops ticks from locking a canvas on a surface that is gone; surfaceCreated builds a new
		// Timer when the surface returns.
		MainTimer.cancel();
	}
	
	/**
	 * Nine movement directions: stop, the four axes and the four diagonals.
	 */
	public enum Direct {
		stop,
		up,
		down,
		right,
		rightUp,
		rightDown,
		left,
		leftUp,
		leftDown
	}
	
	/**
	 * All game state lives here and is touched both by the timer thread in run and by dialog
	 * callbacks posted to handler.
	 */
	public class MainTask extends TimerTask {
		
		/**
		 * Holds the fire flags fire1 to fire3, their ft latches, hold timers and button positions;
		 * the view installs it as touch listener, so its fields change on touch events while the
		 * loop reads them.
		 */
		public GameControls _controls;
		public GameJoystick _joystick;
		public Direct direct;
		/**
		 * Recomputed at the start of each doMonitoring: true while at least one ship is not lost;
		 * doDraw uses it to gate torpedo auto-repeat.
		 */
		public boolean fireEnable = false;
		public boolean subTouchFire=false;
		/**
		 * Number of subs not yet lost, recounted by subNew each tick and compared with the spawn
		 * cap.
		 */
		private int subcount = 0;
		/**
		 * True from the moment a boss spawns until a boss is sunk; it blocks regular spawns in
		 * subNew and stops ordinary kills counting toward the level target.
		 */
		public boolean boss=false;
		/**
		 * bonus grows by a sunk sub's dollars divided by 100; bonusmax keeps the highest bonus
		 * seen and is stored in tvalues.
		 */
		public int bonus=0;
		public int bonusmax=0;
		/**
		 * Rank 0 to 3. In career mode levelMon sets it from the level, otherwise it comes from the
		 * sbgame setting; it scales spawn rates, sizes, fire reserves and the kill target.
		 */
		public int game = 0;
		/**
		 * Multiplier for the tick rate, taken from the sbspeedgame slider: progress 0 to 100 maps
		 * to 0.5 to 1.5.
		 */
		public float speedgame=1f;
		/**
		 * Draws the money figure; levelMon turns it red when money fell since the last tick and
		 * green when it rose.
		 */
		private Paint paint$ = new Paint(Paint.ANTI_ALIAS_FLAG);
		private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Draws the pause caption in large black text.
         */
        private Paint paintBig = new Paint(Paint.ANTI_ALIAS_FLAG);
        private List<Submarine> Subs = new ArrayList<Submarine>();
        private List<Ship> Ships = new ArrayList<Ship>();
        private List<Plane> Planes = new ArrayList<Plane>();
        private List<Weapon> Weapons = new ArrayList<Weapon>();
        private List<Booble> Boobles = new ArrayList<Booble>();
        public Vibrator vb = null;
        public boolean useVibrate=true;
        public boolean useSound=true;
        
        public SurfaceHolder sh;
        private Context ctx;
        int Width = 0;
        int Height = 0;
        /**
         * Background for the current level scaled to the surface; rebuilt on resize and in resume,
         * which is how a new level's picture appears after its dialog closes.
         */
        Bitmap natura = null;
        Bitmap line = null;
        Bitmap buttonBomb =null;
        Bitmap buttonTorp = null;
        public Timer timer = new Timer();
        /**
         * Subs sunk over the whole game, shown as the lost counter in the status line.
         */
        public int countSubs=0;
        /**
         * Money: mines and torpedoes cost their dollars, sunk subs pay theirs and a sunk ship
         * charges its price. With no ship left and money below zero, levelMon posts game over.
         */
        public int countDollars=0;
        public int level=1;
        /**
         * Rank that was last announced; when it differs from game, levelMon posts careerinfo and
         * resets per-rank values. Starting at -1 makes that happen on the first tick.
         */
        public int gameOld=-1;
        /**
         * doDraw turns this into ship speed, times 1.5 and clamped to plus or minus 6, when
         * useGravity is on.
         */
        public float gravity=0f;
        public boolean useGravity=true;
        public int subForLevel = 20;
        /**
         * Per-level statistics shown and zeroed by levelInfo: torpedoes fired, mines dropped, subs
         * sunk, ships lost, money gained, money spent and ticks elapsed. levelsubs also drives
         * level progress, and all are persisted in tvalues.
         */
        public int leveltorp=0;
        public int levelmine=0;
        public int levelsubs=0;
        public int levelships=0;
        public int level$plus=0;
        public int level$minus=0;
        public int leveltime=0;
        /**
         * gsize times the sbunit slider factor; new units are built at this scale while existing
         * ones keep theirs.
         */
        public float usize=1f;
        /**
         * Upgrade levels from sbarmor and sbpower. armorShip sets a new ship's armor and price;
         * powerTorp sets a torpedo's size, damage and cost.
         */
        public int armorShip=10;
        public int powerTorp=10;
        public boolean career=true;
      
        public boolean levelchange=false;
        /**
         * mp is the explosion sound handed to most weapons, mp2 plays on torpedo launch, and mp3
         * sounds when a sub leaving the field bursts; finalize releases all three.
         */
        public MediaPlayer mp;
        public MediaPlayer mp2;
        public MediaPlayer mp3;
        /**
         * Difficulty picked in the new-game dialog, 0 to 2. It multiplies unit armor and speeds
         * spawning; at 2, subs also regain armor and get extra shots.
         */
        public int startgame=0;
        
        public MainTask(SurfaceHolder surfaceHolder, Context context) {
        	try{
        	sh = surfaceHolder;
        	ctx = context;
        	// Width and Height are still 0 at this point, so the first background uses the display
        	// metrics; setSurfaceSize replaces it.
        	natura = getBackGround(displaymetrics.widthPixels,displaymetrics.heightPixels);
    		BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
        	line = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.line_20, ops);
        	buttonBomb = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.bomba, ops);
        	buttonTorp = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.torpeda, ops);
        	vb=(Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        	
        	mp = new MediaPlayer();
            mp=MediaPlayer.create(ctx, R.raw.expl2);
            mp2 = new MediaPlayer();
            mp2=MediaPlayer.create(ctx, R.raw.m107);
            mp3 = new MediaPlayer();
            mp3=MediaPlayer.create(ctx, R.raw.expl);
            // The launch sound is quietest at 0.3 and the sound for a sub that bursts at the edge
            // loudest at 1.
            mp.setVolume(0.7f, 0.7f);
            mp2.setVolume(0.3f, 0.3f);
            mp3.setVolume(1f, 1f);
            paint.setColor(Color.GREEN);
            paint.setStyle(Style.FILL_AND_STROKE);
            paint$.setColor(Color.GREEN);
            paint$.setStyle(Style.FILL_AND_STROKE);
            paintBig.setColor(Color.BLACK);
            paintBig.setStyle(Style.FILL_AND_STROKE);
            paintBig.setStrokeWidth(5f);
            
            // fire is declared further down but is a field initializer, so it is already set when
            // setControlsBySize passes it to GameControls.
            setControlsBySize();
            
            // Units use the raw screen scale until setSettings applies the sbunit slider.
            usize=gsize;
        	}catch(Exception e){}
        	}
        
        /**
         * false locks landscape and true follows the sensor; setSettings always passes false.
         */
        public void setRotation(boolean rotate){
        	if (!rotate){
        		((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);}
        		else{((Activity) ctx).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        	}
        }
        
        public void fullScreen(boolean fullScreen){
        	
        	if (fullScreen){
        		((Activity) ctx).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
                        WindowManager.LayoutParams.FLAG_FULLSCREEN );
        		}else{
        			((Activity) ctx).getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN,
                            WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        		}
        }
        
        /**
         * Opens a writable database into the shared MainActivity.db and returns a cursor on the
         * first settings row; the caller must close both. An empty table gets a default row and is
         * queried again, so the recursion goes one level deep when the insert succeeds.
         */
        public Cursor getCursorSettings(){
        	MainActivity.db=MainActivity.dbopen.getWritableDatabase();
			Cursor curset = MainActivity.db.query("settings", new String[]{"*"}, null, null, null, null, null);
			// create the default settings row on first use
			if (curset.getCount()==0){
				// Defaults: sliders at their midpoint 50, which is factor 1, armor and power 0,
				// career on, rank 0 and speed 50, which is speedgame 1.
				MainActivity.db.execSQL("insert into settings (sound,vibrate,gravity,landscape,fullscreen,sbunit,sbcontrol,sbarmor,sbpower,career,startgame,sbgame,sbspeedgame) values(1,1,1,1,1,50,50,0,0,1,0,0,50)");
				curset.close();
				curset=getCursorSettings();
			}
            curset.moveToFirst();
			return curset;
        	}
        
        /**
         * Same contract as getCursorSettings for the tvalues table, except that a missing row is
         * seeded from the current in-memory counters.
         */
        public Cursor getCursorValues(){
        	MainActivity.db=MainActivity.dbopen.getWritableDatabase();
			Cursor curval = MainActivity.db.query("tvalues", new String[]{"*"}, null, null, null, null, null);
			if (curval.getCount()==0){
				MainActivity.db.execSQL("insert into tvalues (dollcount,subcount,leveltorps,levelmines,levelsubs,levelships,levelplus,levelminus,bonus,bonusmax,level,leveltime"
						+ ") values("+countDollars+","+countSubs+","+leveltorp+","+levelmine+","+levelsubs+","+levelships+","+level$plus+","+level$minus+","+bonus+","+bonusmax+","+level+","+leveltime+")");
				curval.close();
				curval=getCursorValues();}
	        
				curval.moveToFirst();
				return curval;
    	}
        
        /**
         * Loads the saved counters into fields; column and field names differ in several cases,
         * such as leveltorps for leveltorp and levelplus for level$plus.
         */
        public void setValues(){
        	Cursor curval = getCursorValues();
        	countDollars=curval.getInt(curval.getColumnIndex("dollcount"));
			countSubs=curval.getInt(curval.getColumnIndex("subcount"));
			leveltorp=curval.getInt(curval.getColumnIndex("leveltorps"));
			levelmine=curval.getInt(curval.getColumnIndex("levelmines"));
			levelsubs=curval.getInt(curval.getColumnIndex("levelsubs"));
			levelships=curval.getInt(curval.getColumnIndex("levelships"));
			level$plus=curval.getInt(curval.getColumnIndex("levelplus"));
			level$minus=curval.getInt(curval.getColumnIndex("levelminus"));
			leveltime=curval.getInt(curval.getColumnIndex("leveltime"));
			level=curval.getInt(curval.getColumnIndex("level"));
			bonus=curval.getInt(curval.getColumnIndex("bonus"));
			bonusmax=curval.getInt(curval.getColumnIndex("bonusmax"));
			// Closes curval and the database opened by getCursorValues.
			curval.close();
			MainActivity.db.close();
        }
        
        /**
         * Reads the settings row and applies it live: career, rank, speed, upgrades, unit and
         * control scale, input mode, vibration, sound, orientation and full screen.
         * setControlPosition places buttons from the current Width and Height.
         */
        public void setSettings(){
        	Cursor curset = getCursorSettings();
        	career=curset.getInt(curset.getColumnIndex("career"))>0;
        	game=curset.getInt(curset.getColumnIndex("sbgame"));
        	// Example: slider 80 gives 1 + 30/100 = 1.3, slider 0 gives 0.5, slider 100 gives 1.5.
        	speedgame=1+((float) (curset.getInt(curset.getColumnIndex("sbspeedgame"))-50)/100);
			startgame = curset.getInt(curset.getColumnIndex("startgame")); 
			armorShip=curset.getInt(curset.getColumnIndex("sbarmor"));
			powerTorp = curset.getInt(curset.getColumnIndex("sbpower"));
			
			// sbunit 50 leaves usize equal to gsize; 100 makes it 1.5 times gsize.
			usize=gsize*(1+((float) (curset.getInt(curset.getColumnIndex("sbunit"))-50)/100));
			
			// Controls and joystick get the same slider-to-factor mapping, from sbcontrol.
			_controls.reSize(gsize*(1+(float)(curset.getInt(curset.getColumnIndex("sbcontrol"))-50)/100));
			_joystick.reSize(gsize*(1+(float)(curset.getInt(curset.getColumnIndex("sbcontrol"))-50)/100));
			
			useGravity=curset.getInt(curset.getColumnIndex("gravity"))>0;
			useVibrate=curset.getInt(curset.getColumnIndex("vibrate"))>0;
			_controls.useVibrate=useVibrate;
			// With gravity on, the joystick is off and ship speed comes from tilt; with it off,
			// doDraw takes speed from the touch point.
			_controls.useJoystick=!useGravity;
			
			setControlPosition();
			useSound=curset.getInt(curset.getColumnIndex("sound"))>0;
        	setRotation(false);
			fullScreen(curset.getInt(curset.getColumnIndex("fullscreen"))>0);
			curset.close();
			MainActivity.db.close();
        }
        
        /**
         * The UPDATE has no WHERE, so it writes every row of tvalues, which getCursorValues keeps
         * at one row. Errors are only logged.
         */
        public void updatevalues(){
        	try {
        	
			MainActivity.db = MainActivity.dbopen.getWritableDatabase();
			MainActivity.db.execSQL("UPDATE tvalues SET "+
			"dollcount="+countDollars
			+",subcount="+countSubs
			+",leveltorps="+leveltorp
			+",levelmines="+levelmine
			+",levelsubs="+levelsubs
			+",levelships="+levelships
			+",levelplus="+level$plus    
			+",levelminus="+level$minus
			+",bonus="+bonus
			+",bonusmax="+bonusmax
			+",level="+level
			+",leveltime="+leveltime);
			
			MainActivity.db.close();
        	} catch(Exception e){ Log.i("sb-uv", e.getMessage());}
        }
        
        @Override
        public void finalize() {
			 // Releases the three players when the task is collected.
			 mp.release();
			 mp2.release();
			 mp3.release();
		}
        
        public void menuGame() {
        	// The 100 ms post runs the dialog on the thread that created handler, not on the timer
        	// thread that calls levelMon.
        	handler.postDelayed(menu, 100);
        	}
        
        public void newGameMenu() {
        	handler.postDelayed(newgamemenu, 100);
        	}
        
        public void settings() {
        	handler.postDelayed(settings, 100);
        	}
        
        /**
         * Called from the constructor before the view registers _controls as touch listener;
         * builds joystick and controls at gsize and sizes the three paints' text.
         */
        public void setControlsBySize(){
        	 _joystick=new GameJoystick(ctx, SurfaceSeaBattle.this.getContext().getResources(), gsize); 
    		 _controls=new GameControls(fire, ctx, vb,  gsize); 
             paint$.setTextSize(gsize*20);
             paint.setTextSize(gsize*20);
             paintBig.setTextSize(50*gsize);
        }
        
        /**
         * Draws x evenly from 0.5 up to 1.5 and keeps it only when it lies strictly within y of 1,
         * where y = l*0.5/maxl; otherwise returns 1. Example: level 4 with maxl 10 gives y 0.2, so
         * sizes 0.8 to 1.2 survive and the rest become 1. At rank 3 maxl is 1, so from level 2
         * every draw survives.
         */
        public float subSizeByLevel(int l, int maxl){
        	double x=0.5+Math.random();
        	double y=l*0.5/maxl;
        	 if ((x>(1-y))&(x<(1+y))){return (float)x;} else{return 1f;}
        }
        
        /**
         * Rank 0 is plain, rank 1 adds radar, rank 2 adds radar and shield; rank also picks the
         * picture, life bar colour and bar height. A boss is 1 + (game+1)/2 times size: 1.5 at
         * rank 0, 3 at rank 3.
         */
        public void newSub(boolean isboss, int rank){
        	try{
        	float subSize=1f;
        	if (isboss){subSize=1+(float)(game+1)/2;}else{
        		subSize=subSizeByLevel(level, 10-game*3);}
        	Submarine sub = new Submarine(sh, ctx, rank==0? R.drawable.sub : rank==1? R.drawable.subi : R.drawable.subs, 
        			rank==0? R.drawable.sub : rank==1? R.drawable.subi : R.drawable.subs, usize*subSize);
			
        	sub.radar=rank>0;
        	sub.shield=rank>1;
        	sub.paintLife1.setColor(rank==0? Color.GRAY : rank==1? Color.GRAY : Color.BLACK);
        	sub.hline=rank==0? 0.4f :rank==1? 0.65f : 0.65f;
        	sub.boss=isboss;
        	sub.subSize=subSize;
        	// Example: subSize 1.3 and startgame 1 give round(3)*10 = 30, plus 10 is 40, times 2
        	// is 80. A size at or below 1 gets 10 per difficulty step.
        	sub.setArmor(((subSize>1? Math.round((subSize-1)*10)*10*1 : 0)+10)*(startgame+1));
        	sub.showLife=true;
			// Example: rank 1 at size 1.3, not a boss, pays 500 + 1000 + 3*1000 = 4500; a boss at
			// rank 1 multiplies its price by 3.
			sub.dollars=(subSize>1? (rank*500+1000+Math.round((subSize-1)*10)*1000) : rank*500+1000)*(isboss? game+2 : 1);
			// Starts on a random diagonal.
			sub.ofset=new PointF(Math.random()>0.5? 1 : -1, Math.random()>0.5? 1 : -1);
			sub.rebound=true;
			sub.SPEED=(isboss? 2 : 1);
			sub.directScaledX=true;
			sub.scaledX=true;
			sub.boundMin=new PointF(0,0);
			// Subs are confined to the top half of the surface and bounce inside it.
			sub.boundMax=new PointF(Width,Height/2);
			sub.cirBackX=rank==0? 1f :rank==1? 0.98f : 0.98f;
			sub.cirBackY=0.1f;
			// W and H were set by the constructor, so the random start keeps the whole sub inside
			// its bounds.
			sub.doStart();
			Subs.add(sub);
        	} catch(Exception e){}
		}
        
        /**
         * Builds a Plane much as a regular sub, sized by subSizeByLevel; its price is its armor
         * times 1000.
         */
        public void newPlane(){
        	try{
        	float planeSize=subSizeByLevel(level, 10-game*3);
			Plane plane = new Plane(sh, ctx, R.drawable.sub, 
        			R.drawable.sub, usize*planeSize);
        	plane.paintLife1.setColor(Color.GRAY);
			plane.setArmor(((planeSize>1? Math.round((planeSize-1)*10)*10 : 0)+10)*(startgame+1));
			plane.showLife=true;
			plane.dollars= Math.round(plane.getArmor()*1000);
			plane.ofset=new PointF(Math.random()>0.5? 1 : -1, Math.random()>0.5? 1 : -1);
			plane.rebound=true;
			plane.SPEED=8;
			plane.directScaledX=true;
			plane.boundMin=new PointF(0,0);
			plane.boundMax=new PointF(Width,Height/2);
			plane.doStart();
			Planes.add(plane);
        	} catch(Exception e){}
		}
        
        /**
         * Starts over at level 1 with 100000 money and no ship. removeSubs(0) keeps bosses. In
         * career mode armor and power drop to 0 and are stored; bonusmax is saved before bonus is
         * zeroed. The dialog's cancel then calls resume, which redraws natura for level 1.
         */
        public void resetGame(){
        	level=1;
			newLevel();
			removeShip();
			removeSubs(0);
			countSubs=0;
			levelsubs=0;
			boss=false;
			countDollars=100000;
			armorShip=career?0:armorShip;
			powerTorp=career?0:powerTorp;
			bonusmax=this.bonus>bonusmax?bonus:bonusmax;
			MainActivity.db = MainActivity.dbopen.getWritableDatabase();
			MainActivity.db.execSQL("UPDATE tvalues SET bonusmax="+bonusmax);
			bonus=0;
			
			MainActivity.db.execSQL("UPDATE settings SET sbarmor="+armorShip+",sbpower="+powerTorp);
			MainActivity.db.close();
        }
        
        /**
         * Refills fire reserves from their totals and zeroes hold timers. Below rank 2 it thins
         * the field: non-boss subs after the first five are removed, the rest sink straight down
         * without paying, and every weapon is marked lost so it bursts. From rank 2 up the field
         * carries over.
         */
        public void newLevel(){
        	try {
        	_controls.frem1=_controls.ftotal1;
			_controls.frem2=_controls.ftotal2;
			_controls.time2=_controls.time1=0;
			if (game<2){
			removeSubs(5);
			for (Submarine sub : Subs){
				if (!sub.boss){sub.SetLost();
						       sub.ofset=new PointF(0,1);
			                   sub.rebound=false;
				}
			  }
			
			for (Weapon wp : Weapons){
				 wp.lost=true;
			}}
        	 } catch (Exception e) {}
        }
        
        public void pause(){pause=true;}
        /**
         * Rebuilding natura here is what brings in the new level's background.
         */
        public void resume(){
        	natura = getBackGround(Width,Height);
        	pause=false;
        	}
        
        /**
         * isize is a slider factor that gets multiplied by gsize. setSizeUnit scales each unit's
         * current bitmap, so the factor applies on top of the size the unit already has.
         */
        public void reSizeUnits(float isize){
        	try{
        	isize=isize*gsize;
        	for (int i=0; i<Subs.size(); i++) {
        		Submarine sub = Subs.get(i);
				sub.setSizeUnit(isize);
        		}
        	for (int i=0; i<Ships.size(); i++) {
        		Ship ship = Ships.get(i);
				ship.setSizeUnit(isize);
        		 }
        	for (int i=0; i<Weapons.size(); i++) {
        		Weapon wp = Weapons.get(i);
        		wp.setSizeUnit(isize);
        	 }
        	for (int i=0; i<Boobles.size(); i++) {
        		Booble bbl = Boobles.get(i);
        		bbl.setSizeUnit(isize);
        	}
        	} catch(Exception e){}
        }
        
        /**
         * Rank picks the picture and gun offset. Price is 10000*(armorShip*0.5+1) and armor is
         * (armorShip+2)*10; armorShip 2 gives 20000 and 40.
         */
        public void newShip(int rank){
        	try{
        	Ship ship = new Ship(sh, ctx, rank==0? R.drawable.kreiser : rank==1? R.drawable.kreiserb : rank==2? R.drawable.kreiserc : R.drawable.kreisera, R.drawable.bombexpl, usize);
			ship.gunOfset=new PointF(rank==0? 0.32f : rank==1? -0.32f : rank==2? -0.4f : -0.32f, -1f);
			ship.dollars=Math.round((10000*(armorShip*0.5f+1)));
			ship.setArmor((armorShip+2)*10);
			ship.showLife=true;
			ship.paintLife1.setColor(rank<3? Color.GRAY : Color.BLACK);
			ship.ofset=new PointF(1,0);
			ship.rebound=true;
			// Only rank 2's picture is drawn without the horizontal mirror.
			ship.scaledX=rank!=2;
			ship.SPEED=1;
			ship.directScaledX=true;
			// SPEED is reset from input every frame, so boundStop zeroes it only on frames where
			// the next step would cross an edge.
			ship.boundStop=true;
			ship.boundMin=new PointF(0,0);
			ship.boundMax=new PointF(Width,Height);
			// The left edge starts at mid-width, with the hull resting just above the controls'
			// line.
			ship.doStart(Width/2, _controls.inityf1-_joystick.get_joystickBg().getHeight()/8-ship.H);
			Ships.add(ship);
        	} catch(Exception e){}
		}
        
        /**
         * Walks backwards so removing an entry never shifts one not yet visited.
         */
        public void removeShip(){
        	try{
			 int countShips = Ships.size();
		      for (int i = countShips - 1 ; i >= 0 ; i--)
		      {
		          Ship ship = Ships.get (i);
		          ship.dispose();
		          Ships.remove(ship);
		      }
        	} catch(Exception e){}
		}
        
        public void removeWeapons(){
        	try{
        	 int count = Weapons.size();
		      for (int i = count - 1 ; i >= 0 ; i--)
		      {
		    	  Weapon wp = Weapons.get (i);
		    	  wp.dispose();
		    	  Weapons.remove(wp);
		      }
        	} catch(Exception e){}
		}
        
        /**
         * Keeps the first release entries and every boss; the local countSubs shadows the field of
         * the same name, which stays unchanged.
         */
        public void removeSubs(int release){
        	try{
			 int countSubs = Subs.size();
		      for (int i = countSubs - 1 ; i >= release ; i--)
		      {
		          Submarine sub = Subs.get (i);
		          if(!sub.boss){
		          sub.dispose();
		          Subs.remove(sub);}
		      }}catch(Exception e){}
		}
        
        Callable<Boolean> fire = new Callable<Boolean>() {
            // Runs doWeaponShipRun, which returns true on every path.
            public Boolean call() {return doWeaponShipRun();}};
        public boolean pause=false;
        /**
         * Ticks left before subNew may spawn again.
         */
        public int delayNewSub=0;
        public int delayNewPlane=0;
        /**
         * Money at the previous levelMon, used to choose the money colour.
         */
        public int countDollOld=0;
        
        /**
         * For each ship not lost, turns pending fire flags into weapons: fire1 drops a mine, fire2
         * a torpedo, fire3 an interceptor. Every path needs money above zero, charges the weapon's
         * dollars and sets its ft latch so that one press gives one weapon.
         */
        public Boolean doWeaponShipRun() {
        	try{
        	for (int i = 0; i < Ships.size(); i++) {
        		Ship ship = Ships.get(i);
        		if (!ship.lost){
        			if (countDollars>0 & _controls.fire1 & !_controls.ft1){
        				// mine size grows with how long the fire button was held
        				float sizeMine=1+(game*0.3f+1)*(_controls.time0/_controls.refire0);
        				// Example: rank 1 with time0 equal to refire0 gives 1 + 1.3 = 2.3 times
        				// usize and costs 230.
        				Weapon torpShip = new Weapon(sh, ctx, R.drawable.missile, R.drawable.bombexpl, useVibrate?vb:null, this.useSound?mp:null, usize*sizeMine);
        				torpShip.dollars=Math.round(100*sizeMine);
        				torpShip.setArmor(1f);
        				torpShip.ofset=new PointF(0,-1);
        				torpShip.rebound=true;
        				torpShip.SPEED=4;
        				// The stop height is random within the top eighth; once boundStop zeroes
        				// SPEED there, doMonitoring makes the mine burst.
        				torpShip.boundMin=new PointF(0,Math.round(Math.random()*(Height/8)));
        				torpShip.boundMax=new PointF(Width,Height);
        				torpShip.boundStop=true;
        				// Dividing the shrink step by the mine's size makes a bigger mine burst
        				// longer: at 2.3 it lasts about 2.3 times the frames of a size 1 mine.
        				torpShip.lostSpeed=(int) (torpShip.lostSpeed/sizeMine);
        				torpShip.doStart(ship.location.x+ship.W/2, ship.location.y-torpShip.H/2);
        				Weapons.add(torpShip);
        				countDollars=countDollars-torpShip.dollars;
        				level$minus=level$minus+torpShip.dollars;
        				// Clearing fire1 means the next mine needs a new press.
        				_controls.fire1=false;
        				_controls.ft1=true;
        				_controls.time0=0;
        				levelmine++;
        			}
        		}
        		if (!ship.lost){
        			if (!_controls.ft2 & _controls.fire2 & countDollars>0){
        				if (mp2!=null & useSound){mp2.seekTo(0); mp2.start();}
        				// Example: powerTorp 2 gives size 0.66 usize, cost 30 and armor 0.6.
        				Weapon torpShip = new Weapon(sh, ctx, R.drawable.torpeda, R.drawable.bombexpl, useVibrate?vb:null, this.useSound?mp:null, 0.6f*usize*(1+powerTorp/20f));
        				torpShip.dollars=(powerTorp+1)*10;
        				torpShip.setArmor(0.2f*(powerTorp+1));
        				torpShip.ofset=new PointF(0,-1);
        				// No rebound, so it leaves through the top, where doDraw drops it because
        				// it is not falling.
        				torpShip.rebound=false;
        				torpShip.SPEED=8;
        				torpShip.boundMin=new PointF(0,0);
        				torpShip.boundMax=new PointF(Width,Height);
        				torpShip.boundStop=false;
        				// Example: gunOfset.x 0.32 facing with positive speed launches 0.34 W from
        				// the left edge, facing the other way 0.66 W; gunOfset.y -1 puts it at the
        				// ship's top.
        				torpShip.doStart(ship.location.x+ship.W/2*(1-ship.gunOfset.x*ship.directSpeed), ship.location.y+ship.H/2*(ship.gunOfset.y+1));
        				Weapons.add(torpShip);
        				countDollars=countDollars-torpShip.dollars;
        				level$minus=level$minus+torpShip.dollars;
        				_controls.ft2=true;
        				leveltorp++;
        			}
        		}
        		if (!ship.lost){
        			if (countDollars>0 & _controls.fire3 & !_controls.ft3){
        				// intercept the lowest falling weapon above the ship
        				Weapon wpd=null;
        				for (Weapon wp : Weapons){
        					if ((wp.location.x<ship.location.x+ship.W) & !wp.lost & wp.ofset.y==1 & (wp.location.x+wp.W>ship.location.x) && (wpd==null || wp.location.y>wpd.location.y)){
        						wpd=wp;
        					}
        				}
        				if (wpd!=null){
        					Weapon torpShip = new Weapon(sh, ctx, R.drawable.missile, R.drawable.bombexpl, useVibrate?vb:null, this.useSound?mp:null, usize);
        					torpShip.dollars=0;
        					torpShip.setArmor(0.5f);
        					torpShip.ofset=new PointF(0,-1);
        					torpShip.rebound=true;
        					torpShip.SPEED=4;
        					torpShip.boundMin=new PointF(0,Height/8);
        					torpShip.boundMax=new PointF(Width,Height);
        					torpShip.boundStop=true;
        					// Launches under the target's centre at ship mid-height; it costs
        					// nothing but still counts as a torpedo.
        					torpShip.doStart(wpd.location.x+wpd.W/2, ship.location.y+ship.H/2);
        					Weapons.add(torpShip);
        					countDollars=countDollars-torpShip.dollars;
        					level$minus=level$minus+torpShip.dollars;
        					leveltorp++;
        				}
        				// The press is consumed even when no target was found.
        				_controls.fire3=false;
        				_controls.ft3=true;
        			}
        		}
        	}
        	} catch(Exception e){}
        	return true;
        }
        
        /**
         * Pauses and offers three difficulties; each button sets startgame, resets the game and
         * cancels. Cancelling by any path, the back key included, stores startgame and resumes, so
         * backing out resumes the current game without a reset.
         */
        public Runnable newgamemenu = new Runnable() {
        	@Override
        	public void run() {
        		try{
        		pause();
         	 	final Dialog dialog = new Dialog(ctx );
         	 	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	dialog.setContentView(R.layout.newgamemenu);
	        	dialog.setCanceledOnTouchOutside(false);
	        	
	        	Button newgameEasy=(Button) dialog.findViewById(R.id.btneasy);
	        	newgameEasy.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			startgame=0;
	        			resetGame();
	        			dialog.cancel();
	        			}});
	        	Button newgameNormal=(Button) dialog.findViewById(R.id.btnnormal);
	        	newgameNormal.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			startgame=1;
	        			resetGame();
	        			dialog.cancel();
	        			}});
	        	
	        	Button newgameDifficult=(Button) dialog.findViewById(R.id.btndifficult);
	        	newgameDifficult.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			startgame=2;
	        			resetGame();
	        			dialog.cancel();
	        			}});
	        	
	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        		public void onCancel(DialogInterface p1) {
	        			MainActivity.db = MainActivity.dbopen.getWritableDatabase();
	        			MainActivity.db.execSQL("UPDATE settings SET startgame="+startgame);
	        			MainActivity.db.close();
	        			resume();
	        }});
         	 dialog.show();
        	}catch (Exception e){Log.i("sb-ng", e.getMessage());}
          
          }};
          
        /**
         * Pauses and shows the main menu. Settings opens on top without closing it; exit finishes
         * the activity; cancelling closes the database and resumes.
         */
        public Runnable menu = new Runnable() {
        	@Override
        	public void run() {
        		try{
        			
        		pause();
         	 	final Dialog dialog = new Dialog(ctx );
         	 	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
	        	dialog.setContentView(R.layout.menu);
	        	dialog.setCanceledOnTouchOutside(false);
	        	MainActivity.displayBaner(dialog,R.id.menuLayout,density);
	        	
	        	CheckBox chCareer=(CheckBox) dialog.findViewById(R.id.chCareer);
	        	// Writes career as soon as it changes. setChecked runs later with this listener
	        	// attached, so a stored true fires it once and rewrites the same value.
	        	chCareer.setOnCheckedChangeListener(new OnCheckedChangeListener(){
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						career=isChecked;
						MainActivity.db = MainActivity.dbopen.getWritableDatabase();
						MainActivity.db.execSQL("UPDATE settings SET career="+(career?1:0));
						MainActivity.db.close();
					}
	        	});
	        	
	        	Button newgame=(Button) dialog.findViewById(R.id.btnewgame);
	        	newgame.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			newGameMenu();
	        			dialog.cancel();
	        			}});
	        	
	        	Button cnt=(Button) dialog.findViewById(R.id.btncnt);
	        	// Continue is off once money is not above zero, so a finished game must go through
	        	// new game.
	        	cnt.setEnabled(countDollars>0);
	        	cnt.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			dialog.cancel();
	        			}});
	        	
	        	Button btnsetting=(Button) dialog.findViewById(R.id.btnsetting);
	        	btnsetting.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			settings();
	        			}});
	        	
	        	Button btnexit=(Button) dialog.findViewById(R.id.btnexit);
	        	btnexit.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			dialog.cancel();
	        			((Activity)ctx).finish();	
	        			}});

	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        		public void onCancel(DialogInterface p1) {
	        			MainActivity.db.close();
	        			resume();
	        			MainActivity.disableAd(dialog, R.id.menuLayout);
	        }});
	        	// The checkbox reflects the stored value, not the career field.
	        	Cursor curset = getCursorSettings();
	        	chCareer.setChecked(curset.getInt(curset.getColumnIndex("career"))>0);	
	        	curset.close();
	        	
	        	MainActivity.db.close();
         	 dialog.show();
        	}catch (Exception e){Log.i("sb-ng", e.getMessage());}
          
          }};
          
          /**
           * Pauses and shows the settings, filled from the stored row. OK writes every control
           * back, reapplies them through setSettings and restarts the timer if speed changed.
           * Nothing here resumes; the menu underneath resumes on its own cancel.
           */
          Runnable settings = new Runnable() {
          	public void run() {
          		Cursor curset = getCursorSettings();
         	 	pause();
          		final Dialog dialog = new Dialog(ctx );
          		// setOnCancelListener keeps only the last listener, so the empty one set further
          		// down is the one that runs.
          		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
  	        		public void onCancel(DialogInterface p1) {
  	        			MainActivity.db.close();
  							        }
  	        		});
         	 	dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
          		dialog.setContentView(R.layout.settings);
          		SeekBar sizeControlBar=(SeekBar)dialog.findViewById(R.id.sizeControlBar);
          		sizeControlBar.setMax(100);
          		sizeControlBar.setProgress(curset.getInt(curset.getColumnIndex("sbcontrol")));
          		SeekBar sizeBar=(SeekBar)dialog.findViewById(R.id.sizeBar);
          		sizeBar.setMax(100);
          		sizeBar.setProgress(curset.getInt(curset.getColumnIndex("sbunit")));
          		SeekBar gameBar=(SeekBar)dialog.findViewById(R.id.gameBar);
          		// Four ranks; the slider is off in career mode, where rank follows the level.
          		gameBar.setMax(3);
          		gameBar.setProgress(career?game:curset.getInt(curset.getColumnIndex("sbgame")));
          		gameBar.setEnabled(!career);
          		
          		SeekBar speedGameBar=(SeekBar)dialog.findViewById(R.id.speedGame);
          		speedGameBar.setMax(100);
          		speedGameBar.setProgress(curset.getInt(curset.getColumnIndex("sbspeedgame")));
          		
          		SeekBar armorBar=(SeekBar)dialog.findViewById(R.id.armorBar);
          		// Armor and power are capped at the current rank here and re-capped whenever the
          		// rank slider moves.
          		armorBar.setMax(game);
          		armorBar.setProgress(curset.getInt(curset.getColumnIndex("sbarmor")));
          		
          		SeekBar powerBar=(SeekBar)dialog.findViewById(R.id.powerBar);
          		powerBar.setMax(game);
          		powerBar.setProgress(curset.getInt(curset.getColumnIndex("sbpower")));
          		
          		Button ok=(Button) dialog.findViewById(R.id.btnok);
	        	ok.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			try{
	        			MainActivity.db = MainActivity.dbopen.getWritableDatabase();
	        			MainActivity.db.execSQL("UPDATE settings SET "+
	        			"sound="+(((CheckBox)dialog.findViewById(R.id.sound)).isChecked()?"1":"0")+","+
	        			"gravity="+(((CheckBox)dialog.findViewById(R.id.usegravity)).isChecked()?"1":"0")+","+
	        			"vibrate="+(((CheckBox)dialog.findViewById(R.id.vibrate)).isChecked()?"1":"0")+","+
	        			"fullscreen="+(((CheckBox)dialog.findViewById(R.id.fullscreen)).isChecked()?"1":"0")+","+
	        			"sbunit="+((SeekBar)dialog.findViewById(R.id.sizeBar)).getProgress()+","+
	        			"sbcontrol="+((SeekBar)dialog.findViewById(R.id.sizeControlBar)).getProgress()+","+
	        			"sbarmor="+((SeekBar)dialog.findViewById(R.id.armorBar)).getProgress()+","+	
	        			"sbpower="+((SeekBar)dialog.findViewById(R.id.powerBar)).getProgress()+","+
	        			"sbgame="+((SeekBar)dialog.findViewById(R.id.gameBar)).getProgress()+","+
	        			"sbspeedgame="+((SeekBar)dialog.findViewById(R.id.speedGame)).getProgress());
	        			MainActivity.db.close();
	        			float speedgameOld=speedgame;
	        			
	        			// Settings are written first and then read back through setSettings, which
	        			// reopens the database. A new speed reschedules the loop at its period.
	        			setSettings();
	        			if (speedgameOld!=speedgame){startTimer(speedgame);}
	        			dialog.cancel();
	        			}catch (Exception e){Log.i("sb-oc", e.getMessage());}
	        			}});
              
	        	TextView txtSizeBar=(TextView)dialog.findViewById(R.id.textSizeBar);
          		// Shows the factor the slider maps to: 1 + (progress-50)/100.
          		txtSizeBar.setText(getResources().getString(R.string.sizeunit)+": "+(1+(float)(curset.getInt(curset.getColumnIndex("sbunit"))-50)/100));
          		sizeBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
          			public void onProgressChanged (SeekBar seekBa, int progress, boolean fromUser){
          				((TextView)dialog.findViewById(R.id.textSizeBar)).setText(getResources().getString(R.string.sizeunit)+": "+(1+(float)(progress-50)/100));
          				}
          			public void onStartTrackingTouch (SeekBar seekBar){}
          			public void onStopTrackingTouch (SeekBar seekBar){}
          		});
          		
          		// Rank names for progress 0 to 3; the same switch appears in careerinfo and
          		// levelInfo.
          		TextView txtGameBar=(TextView)dialog.findViewById(R.id.textGameBar);
          		String txtgame="";
              	switch (gameBar.getProgress()){
              		case 0: {txtgame=getResources().getString(R.string.sailor);break;}
              		case 1: {txtgame=getResources().getString(R.string.boatswain);break;}
              		case 2: {txtgame=getResources().getString(R.string.captain);break;}
              		case 3: {txtgame=getResources().getString(R.string.admiral);break;}
              	}
	        	txtGameBar.setText(txtgame);
              		gameBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
              			SeekBar larmorBar=(SeekBar)dialog.findViewById(R.id.armorBar);
          		  public void onProgressChanged (SeekBar seekBar, int progress, boolean fromUser){
          			
          				String txtgame="";
                      	switch (progress){
                      		case 0: {txtgame=getResources().getString(R.string.sailor);break;}
                      		case 1: {txtgame=getResources().getString(R.string.boatswain);break;}
                      		case 2: {txtgame=getResources().getString(R.string.captain);break;}
                      		case 3: {txtgame=getResources().getString(R.string.admiral);break;}
                      	}
                      	((TextView)dialog.findViewById(R.id.textGameBar)).setText(txtgame);
                      	((SeekBar)dialog.findViewById(R.id.armorBar)).setMax(progress);
                      	((SeekBar)dialog.findViewById(R.id.powerBar)).setMax(progress);
          			}
          			public void onStartTrackingTouch (SeekBar seekBar){}
          			public void onStopTrackingTouch (SeekBar seekBar){}
              		});
	        	
              	TextView txtArmorBar=(TextView)dialog.findViewById(R.id.textArmorBar);
          		// Shows armor and price for the chosen armor level; the price formula is the one
          		// newShip uses, 20000.0 at level 2.
          		txtArmorBar.setText(getResources().getString(R.string.armorfornewship)+" : "+(armorBar.getProgress()+1)*10+"/$"+(1+armorBar.getProgress()*0.5)*10000);
          		armorBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
          			SeekBar lgameBar=(SeekBar)dialog.findViewById(R.id.gameBar);
          			public void onProgressChanged (SeekBar seekBa, int progress, boolean fromUser){
          				((TextView)dialog.findViewById(R.id.textArmorBar)).setText(getResources().getString(R.string.armorfornewship)+" : "+(progress+1)*10+"/$"+(1+progress*0.5)*10000);
          			}
          			// While dragging, the label shows the maximum armor for the chosen rank
          			// instead.
          			public void onStartTrackingTouch (SeekBar seekBar){
          				((TextView)dialog.findViewById(R.id.textArmorBar)).setText(getResources().getString(R.string.maxarmor)+": "+(lgameBar.getProgress()+1)*10+" "+getResources().getString(R.string.forthisrank));
          				}
          			public void onStopTrackingTouch (SeekBar seekBar){}
          		});
              
	        	TextView txtPowerBar=(TextView)dialog.findViewById(R.id.textPowerBar);
          		// Shows power and price for the chosen level by the formula on this line.
          		txtPowerBar.setText(getResources().getString(R.string.powerfortorpeds)+" : "+(powerBar.getProgress()+1)*10+"/$"+(powerBar.getProgress()+1)*100);
          		powerBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
          			SeekBar lgameBar=(SeekBar)dialog.findViewById(R.id.gameBar);
          			public void onProgressChanged (SeekBar seekBa, int progress, boolean fromUser){
          				((TextView)dialog.findViewById(R.id.textPowerBar)).setText(getResources().getString(R.string.powerfortorpeds)+" : "+(progress+1)*10+"/$"+(progress+1)*100);
          			}
          			public void onStartTrackingTouch (SeekBar seekBar){
          				((TextView)dialog.findViewById(R.id.textPowerBar)).setText(getResources().getString(R.string.maxpower)+": "+(lgameBar.getProgress()+1)*10+" "+getResources().getString(R.string.forthisrank));
          				}
          			public void onStopTrackingTouch (SeekBar seekBar){}
          		});
              
	        	TextView txtControlBar=(TextView)dialog.findViewById(R.id.textSizeControlBar);
          		txtControlBar.setText(getResources().getString(R.string.sizecontrols)+": "+(1+(float)(curset.getInt(curset.getColumnIndex("sbcontrol"))-50)/100));
          		sizeControlBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
          			public void onProgressChanged (SeekBar seekBa, int progress, boolean fromUser){
          				((TextView)dialog.findViewById(R.id.textSizeControlBar)).setText(getResources().getString(R.string.sizecontrols)+": "+(1+(float)(progress-50)/100));
          				}
          			public void onStartTrackingTouch (SeekBar seekBar){}
          			public void onStopTrackingTouch (SeekBar seekBar){}
          		});
	        	
	        	TextView txtspeedGame=(TextView)dialog.findViewById(R.id.textSpeedGame);
          		txtspeedGame.setText(getResources().getString(R.string.speedgame)+": "+(1+(float)(curset.getInt(curset.getColumnIndex("sbspeedgame"))-50)/100));
          		speedGameBar.setOnSeekBarChangeListener(new OnSeekBarChangeListener(){
          			public void onProgressChanged (SeekBar seekBa, int progress, boolean fromUser){
          				((TextView)dialog.findViewById(R.id.textSpeedGame)).setText(getResources().getString(R.string.speedgame)+": "+(1+(float)(progress-50)/100));
          				}
          			public void onStartTrackingTouch (SeekBar seekBar){}
          			public void onStopTrackingTouch (SeekBar seekBar){}
          		});
	        	
	        	// This empty listener replaces the one set when the dialog was created.
	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        		public void onCancel(DialogInterface p1) {
	        }});
	        	((CheckBox)dialog.findViewById(R.id.sound)).setChecked(curset.getInt(curset.getColumnIndex("sound"))>0);
	        	((CheckBox)dialog.findViewById(R.id.usegravity)).setChecked(curset.getInt(curset.getColumnIndex("gravity"))>0);
	        	((CheckBox)dialog.findViewById(R.id.vibrate)).setChecked(curset.getInt(curset.getColumnIndex("vibrate"))>0);
	        	((CheckBox)dialog.findViewById(R.id.fullscreen)).setChecked(curset.getInt(curset.getColumnIndex("fullscreen"))>0);
	        	
	        	TextView txtSound=(TextView)dialog.findViewById(R.id.txtsound);
          		txtSound.setOnClickListener(new OnClickListener(){
        			public void onClick(View v) {
        				// Tapping a label vibrates for 50 ms and toggles its checkbox, the same
        				// way for all four labels.
        				vb.vibrate(50);
        				((CheckBox)dialog.findViewById(R.id.sound)).setChecked(!((CheckBox)dialog.findViewById(R.id.sound)).isChecked());
                      	}});
          		
          		TextView txtGravity=(TextView)dialog.findViewById(R.id.txtgravity);
          		txtGravity.setOnClickListener(new OnClickListener(){
        			public void onClick(View v) {
        				vb.vibrate(50);
        				((CheckBox)dialog.findViewById(R.id.usegravity)).setChecked(!((CheckBox)dialog.findViewById(R.id.usegravity)).isChecked());
        				}});
          		
          		TextView txtVibrate=(TextView)dialog.findViewById(R.id.txtvibrate);
          		txtVibrate.setOnClickListener(new OnClickListener(){
        			public void onClick(View v) {
        				vb.vibrate(50);
        				((CheckBox)dialog.findViewById(R.id.vibrate)).setChecked(!((CheckBox)dialog.findViewById(R.id.vibrate)).isChecked());
        				}});
          		
          		TextView txtFullScreen=(TextView)dialog.findViewById(R.id.txtfullscreen);
          		txtFullScreen.setOnClickListener(new OnClickListener(){
        			public void onClick(View v) {
        				vb.vibrate(50);
        				((CheckBox)dialog.findViewById(R.id.fullscreen)).setChecked(!((CheckBox)dialog.findViewById(R.id.fullscreen)).isChecked());
        				}});
          		
	        	// Every read of curset is above this line; it and the database close here.
	        	curset.close();
	        	MainActivity.db.close();
         	 dialog.show();
          	}};
          
          /**
           * Announces the current rank. Cancelling records game as announced and resumes only when
           * the notice itself did the pausing.
           */
          public Runnable careerinfo = new Runnable() {
			public void run() {
				final Dialog dialog = new Dialog(ctx );
				// OK resumes only a game this notice paused, not one the menu or a level summary holds.
				final boolean wasPaused=pause;
				pause();
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.level);
				dialog.setCanceledOnTouchOutside(false);
				
				Button ok=(Button) dialog.findViewById(R.id.btnext);
				ok.setText("OK");
	        	ok.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			dialog.cancel();
	        			}});
	        	
	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        		public void onCancel(DialogInterface p1) {
	        			gameOld=game;
	        			if (!wasPaused){resume();}}});
	        	String txtgame="";
              	switch (game){
              		case 0: {txtgame=getResources().getString(R.string.sailor);break;}
              		case 1: {txtgame=getResources().getString(R.string.boatswain);break;}
              		case 2: {txtgame=getResources().getString(R.string.captain);break;}
              		case 3: {txtgame=getResources().getString(R.string.admiral) ;break;}
              	}
	        	
				((TextView)dialog.findViewById(R.id.levelinfo)).setText(getResources().getString(R.string.yourank)+": "+txtgame+" !");
				dialog.show();
			
			}};
          
        /**
         * Shows the finished level's statistics and zeroes them at once. levelMon raised level and
         * saved the values before posting, so the button names the new level and the stored row
         * keeps the finished level's numbers. Cancel resumes.
         */
        public Runnable levelInfo = new Runnable() {
			public void run() {
				final Dialog dialog = new Dialog(ctx );
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				dialog.setContentView(R.layout.level);
				dialog.setCanceledOnTouchOutside(false);
	        	MainActivity.displayBaner(dialog,R.id.levelLayout,density);
				Button ok=(Button) dialog.findViewById(R.id.btnext);
				ok.setText(getResources().getString(R.string.nextlevel)+" "+level);
	        	ok.setOnClickListener(new OnClickListener(){
	        		public void onClick(View v) {
	        			dialog.cancel();
	        			}});
	        	
	        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
	        		public void onCancel(DialogInterface p1) {
	        			resume();
	        			MainActivity.disableAd(dialog,R.id.levelLayout);
	        			}});
	        String txtgame="";
	    	switch (game){
          		case 0: {txtgame=getResources().getString(R.string.sailor);break;}
          		case 1: {txtgame=getResources().getString(R.string.boatswain);break;}
          		case 2: {txtgame=getResources().getString(R.string.captain);break;}
          		case 3: {txtgame=getResources().getString(R.string.admiral) ;break;}
          	}
	    	
				((TextView)dialog.findViewById(R.id.levelinfo)).setText(
						getResources().getString(R.string.yourank)+": "+txtgame+"\r\n"+
						getResources().getString(R.string.bonus)+": "+bonus+"\r\n"+
						getResources().getString(R.string.torpeds)+": "+leveltorp+"\r\n"+
						getResources().getString(R.string.mines)+": "+levelmine+"\r\n"+
						getResources().getString(R.string.submarines)+": "+levelsubs+"\r\n"+
						getResources().getString(R.string.ships)+": "+levelships+"\r\n"+
						" $ : "+(level$plus-level$minus));
				// Zeroed right after the text is built, so the dialog keeps the old numbers while
				// the next level counts from 0.
				leveltorp=0;
				levelmine=0;
				levelsubs=0;
				levelships=0;
				level$plus=0;
				level$minus=0;
				leveltime=0;
	    	dialog.show();
			
			}};
			
	/**
	 * Shows final money and bonus without pausing; its button opens the menu, which pauses. Cancel
	 * only passes the dialog to MainActivity.disableAd.
	 */
	public Runnable gameover = new Runnable() {
		public void run() {
			final Dialog dialog = new Dialog(ctx );
			dialog.setTitle(getResources().getString(R.string.gameover));
			dialog.setContentView(R.layout.level);
			dialog.setCanceledOnTouchOutside(false);
	        MainActivity.displayBaner(dialog,R.id.levelLayout,density);
			Button ok=(Button) dialog.findViewById(R.id.btnext);
			ok.setText(getResources().getString(R.string.menugame));
        	ok.setOnClickListener(new OnClickListener(){
        		public void onClick(View v) {
        			menuGame();
        			dialog.cancel();
        			}});
        	
        	dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
        		public void onCancel(DialogInterface p1) {
        			MainActivity.disableAd(dialog,R.id.levelLayout);
        			}});
			((TextView)dialog.findViewById(R.id.levelinfo)).setText(
					"$"+": "+countDollars+"\r\n"+
					getResources().getString(R.string.bonus)+": "+bonus+" / "+getResources().getString(R.string.max)+": "+bonusmax);
			leveltorp=0;
			levelmine=0;
			levelsubs=0;
			levelships=0;
			level$plus=0;
			level$minus=0;
			leveltime=0;
    	dialog.show();
		
		}};
        
        /**
         * Created with the task, so posted dialogs run on the thread that built MainTask.
         */
        public Handler handler = new Handler(); 
        
        /**
         * Example: gsize 1 on 1280 by 720 landscape. With gravity, the main control and fire2 sit
         * at (1180, 670), fire3 at (100, 670) and fire1 at (1030, 670). With the joystick, fire2,
         * fire1 and fire3 sit at x 60, 185 and 310.
         */
        public void setControlPosition(){
        	int interval=Math.round(100*gsize);if (Width>Height){interval=Math.round(125*gsize);}
   		 	int interval2=Math.round(100*gsize);
        	int interval3=Math.round(50*gsize);
   		 	int interval4=Math.round(125*gsize);
   		 	int interval5=Math.round(60*gsize);
   		 if (useGravity){		 	
   		 	_controls.setPosition(new Point(Width-interval2,Height-interval3));
   		 	_controls.setPositionFire3(new Point(interval2,Height-interval3));
   		 	_controls.setPositionFire2(new Point(Width-interval2,Height-interval3));
   		 	_controls.setPositionFire1(new Point(Width-interval4-interval,Height-interval3));
   		 }else{
   		  	_controls.setPosition(new Point(Width-interval2,Height-interval3));
   		  	_controls.setPositionFire2(new Point(interval5,Height-interval3));
   		  	_controls.setPositionFire1(new Point(interval+interval5,Height-interval3));
   		  	_controls.setPositionFire3(new Point(interval*2+interval5,Height-interval3));
   		    }
   		 }
        
        /**
         * The tick in run takes the same lock, so it never draws with a half-updated size or
         * background.
         */
        public void setSurfaceSize(int width,int height) {
    		// synchronized to make sure these all change atomically
        	synchronized (sh) {
        		try{Width=width;
        			Height = height;
        			natura = getBackGround(width, height);
        			BitmapFactory.Options ops = new BitmapFactory.Options();
        			ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
        			// The height comes from the decoded picture, so repeated calls do not compound.
        			Bitmap decoded = BitmapFactory.decodeResource(ctx.getResources(), R.drawable.line_20,ops);
        			// The strip spans the full width, with its height scaled by gsize.
        			line =Bitmap.createScaledBitmap( decoded,width,Math.round(decoded.getHeight()*gsize), false);
        			setControlPosition();
        			}catch(Exception e){}
        	}}
        
        /**
         * Stretches the level picture to exactly width by height, whatever the picture's aspect.
         */
        private Bitmap getBackGround(int width, int height) {
    		int picture = getBackGroundDrawable();
    		BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
    		Bitmap background = BitmapFactory.decodeResource(ctx.getResources(), picture, ops);
    		return Bitmap.createScaledBitmap(background, width, height, false);
    	}
        
        private Bitmap getBackGround() {
    		int picture = getBackGroundDrawable();
    		BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
    		return BitmapFactory.decodeResource(ctx.getResources(), picture, ops);
    	}
    	
    	// background picture cycles every four levels
    	private int getBackGroundDrawable() {
    		// Example: level 5 gives stage 0 and natura1, level 7 gives natura3. For level 0 or
    		// below the remainder is negative and the last branch picks natura1.
    		int stage=((level-1) % 4);
    		return stage==0?
    				R.drawable.natura1 : stage==1?
    				R.drawable.natura2 : stage==2?
    				R.drawable.natura3 : stage==3?
    				R.drawable.natura4 : R.drawable.natura1;
    	}
    	
    	/**
    	 * Runs first in each tick. It recolours money, spawns a boss, advances the level, derives
    	 * the career rank, detects game over and applies rank changes. Errors are logged under
    	 * sb-levmon.
    	 */
    	public void levelMon(){
    		try {
    		// Kills needed per level: 20 in career mode, otherwise 10 at rank 0 up to 40 at rank
    		// 3.
    		int target=(10+(career?10:(game*10)));
    		if(countDollOld>countDollars){paint$.setColor(Color.RED);}
    		if(countDollOld<countDollars){paint$.setColor(Color.GREEN);}
    		
    		countDollOld=countDollars;
    		
    		// every fifth level ends with a boss
    		if (((level+1) % 5==0) && !boss) { 
    			if (levelsubs==(target-1)){
    			  for (Submarine sub : Subs){sub.rebound=false;
    			  }
    			boss=true;
    			newSub(true,2);}
    			}
    			// On a boss level only the boss kill adds the last count, so the level ends
    			// exactly when the boss sinks.
    			if (levelsubs==target){
    			level++;
    			updatevalues();
    			// Saves, thins the field and pauses before posting, so no tick runs game logic
    			// while the summary is pending.
    			newLevel();pause();handler.postDelayed(levelInfo,100);
    			}
    		
    	if(career){
    		// Levels 0 to 4 give rank 0, 5 to 9 rank 1, 10 to 14 rank 2, and 15 on rank 3.
    		game=level/5;game=game>3?3:game;
    	}
    	
        // Game over needs both no ship and money below zero; subNew builds no ship while money is
        // not positive.
        if(Ships.size()==0 & countDollars<0){
        	bonusmax=this.bonus>bonusmax?bonus:bonusmax;
        	MainActivity.db = MainActivity.dbopen.getWritableDatabase();
        	MainActivity.db.execSQL("UPDATE tvalues SET bonusmax="+bonusmax);
        	MainActivity.db.close();
			handler.postDelayed(gameover,100);
			// Money set to exactly 0 neither repeats this check nor lets subNew build a ship.
			countDollars=0;
		}
		// A rank change scales fire reserves by 1 + game/2, so rank 2 doubles them, and sets armor
		// and power to the rank, overwriting the stored sliders.
		if (ctx!=null&game!=gameOld) {
			handler.postDelayed(careerinfo,100);
			_controls.dec=game+1;
			_controls.frem1=_controls.ftotal1=_controls.fstart1*(1+(float)(game)/2);
			_controls.frem2=_controls.ftotal2=_controls.fstart2*(1+(float)(game)/2);
			gameOld=game;
			
			armorShip=game;
			powerTorp=game;
			MainActivity.db = MainActivity.dbopen.getWritableDatabase();
			MainActivity.db.execSQL("UPDATE settings SET sbpower="+powerTorp+",sbarmor="+armorShip);
			MainActivity.db.close();
			}
    		} catch(Exception e){Log.i("sb-levmon", e.getMessage());}
    	}

        /**
         * Recounts live subs and counts the spawn delay down. When the delay runs out or no sub is
         * alive, the delay resets to 300-(game+startgame)*40-level ticks, 217 at rank 1,
         * difficulty 1, level 3. A sub spawns if fewer than (game+1+startgame)*4 are alive and no
         * boss is present.
         */
        public void subNew(){
        	subcount=0;
        	for (Submarine sub : Subs){if(!sub.lost){subcount=subcount+1;}}
        	delayNewSub--;
        	if (delayNewSub<0|subcount==0){delayNewSub=300-(game+startgame)*40-level;if (subcount<(game+1+startgame)*4 &!boss){	
        		// With p = game/6 + 0.2, rank 0 comes with chance 1-p, rank 1 with p(1-p) and rank
        		// 2 with p squared: 80, 16 and 4 percent at rank 0, 30, 21 and 49 percent at rank
        		// 3.
        		newSub(false,(Math.random()>((float)game/6+0.2f))?0:(Math.random()>((float)game/6+0.2f))?1:2);
        		}}

        	// A replacement ship is built only when there is none, and only while money is
        	// positive.
            if (Ships.size()<1 &countDollars>0){newShip(game);}
        }
        
    	/**
    	 * Resolves one tick of combat under the holder lock in three passes: ship repair and
    	 * smoke; per-sub regeneration, counter-shots, kills, smoke, bombing and speed; then every
    	 * weapon against subs, other weapons and ships.
    	 */
    	public void doMonitoring(){
    		synchronized (sh) {
    		try{
    		fireEnable=false;
    		for (int i = 0; i < Ships.size(); i++) {
    			Ship ship = Ships.get(i);
				if(!ship.lost){fireEnable=true;}
				
				// A damaged ship regains 0.02 armor per tick. Its smoke timer drops by the missing
				// armor each tick, so 10 missing gives a puff about every 30 ticks, since each
				// puff resets the timer to 300.
				if (ship.armorsize > ship.getArmor()){
					ship.incArmor(0.02f);
					float missingArmor=ship.armorsize-ship.getArmor();
					ship.shipTimer=(int) (ship.shipTimer-missingArmor);
					
					// At most 50 smoke puffs exist at once.
					boolean roomForBoobles = Boobles.size()<50;
					// A sunk ship emits one last puff, itself marked lost, and then stops smoking.
					if ((ship.shipTimer<0|ship.lost)&roomForBoobles&ship.smoke){
					Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, usize );
					bbl.ofset=new PointF (0 , -1);
					bbl.rebound=false;
					bbl.SPEED=2;
					bbl.scaledY=false;
					bbl.boundMin=new PointF(0,0);
					bbl.boundMax=new PointF(Width,Height);
					bbl.boundStop=false;
					bbl.fire=true;
					bbl.doStart((ship.location.x+ship.W/2-(ship.lost?bbl.Wl/2:bbl.W/2)), ship.location.y+ship.H/2-bbl.H);
					Boobles.add(bbl);
					ship.shipTimer=300;
					if (ship.lost){bbl.SetLost();ship.smoke=false;}
					}
				}
			}
        			
        	for (Submarine sub : Subs){
        		Weapon wpd=null;
        		// Bosses, and every sub at difficulty 2, regain 0.02 armor per tick.
        		if(startgame>1 | sub.boss){sub.incArmor(0.02f);}
        		
        		// shielded subs shoot down the nearest weapon coming at them
        		for (Weapon wp : Weapons){
            		 float dify=-sub.location.y+(wp.location.y+wp.H);
            		 if (sub.shield&dify<150&dify>0& wp.ofset.y!=1f & wp.SPEED > 0 &!sub.fire&!wp.lost){
                         if ((wp.location.x<sub.location.x+sub.W) & (sub.lost==false) & (wp.location.x+wp.W>sub.location.x)) {
            			 if (wpd==null){wpd=wp;}else if (wp.location.y<wpd.location.y){wpd=wp;}
            			 }}
            		 }

        		// All enemy shots are held back while 30 weapons exist. The counter-shot falls
        		// from sub height over the target's centre.
        		if ((Weapons.size()<30) & wpd!=null){
        			Weapon torp = new Weapon(sh, ctx, R.drawable.missile, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp:null, sub.boss ? usize*0.8f*(1f+(float)(game)/10):usize*0.8f);
       				torp.ofset=new PointF (0,1);
       				torp.rebound=false;
       				torp.SPEED=6;
       				torp.setArmor(sub.boss ? 3 : 1);
       				torp.scaledY=false;
       				torp.boundMin=new PointF(0,0);
       				torp.boundMax=new PointF(Width,_controls.inityf1-_joystick.get_joystickBg().getHeight()/8-torp.H);
       				torp.boundStop=false;
       				torp.doStart(wpd.location.x + wpd.W/2, sub.location.y);
       				torp.setSizeUnit(1f,-1f);
       				Weapons.add(torp);
       				sub.fire=true;
       				// Example: a regular sub at rank 1, difficulty 0 waits 30/2 + 5 = 20; a boss
       				// waits 5. The division is between ints.
       				sub.refire=(sub.boss?0:1)*(30/(game+startgame+1))+5;
       				}
        		
        		// The sub may shoot again once refire drops below 0, 21 ticks after a refire of
        		// 20.
        		if (sub.refire>=0&sub.fire){
       				sub.refire=sub.refire-1;
       				if (sub.refire<0){sub.fire=false;}}
        		
       			// lost is set right after, so each sub pays out at most once.
       			if ((sub.lost==false) & (sub.getArmor()<=0)){
       				// During a boss fight ordinary kills still pay money and bonus but not
       				// progress; the boss kill counts and ends the fight.
       				if (!this.boss|sub.boss){levelsubs++;this.boss=false;}
       				// Example: a 4500 sub adds 45 to bonus.
       				bonus=bonus+sub.dollars/100;
       				bonusmax=this.bonus>bonusmax?bonus:bonusmax;

       				countSubs++;
       				countDollars=countDollars+sub.dollars;
       				level$plus=level$plus+sub.dollars;
       				sub.SetLost();
       				sub.rebound=false;
       				}
       			
       			float missingArmor=sub.armorsize-sub.getArmor();
    			// A sub smokes while damaged or when it never received armor; each tick the timer
    			// drops by the missing armor, capped at 50, and a puff resets it to 500.
    			if (sub.armorsize>sub.getArmor()||sub.armorsize==0){
    				sub.subTimer=(int) (sub.subTimer-(missingArmor<50?missingArmor:50));
    				boolean roomForBoobles = Boobles.size()<50;
    				boolean smokeDue = sub.subTimer<0|sub.lost;
    				// air turns off after a sunk sub's last puff, which ends its smoke.
    				if (roomForBoobles&(sub.air&smokeDue)){
    					Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, usize );
    					bbl.ofset=new PointF (0 , -1);
    					bbl.rebound=false;
    					bbl.SPEED=2;
    					bbl.scaledY=false;
    					bbl.boundMin=new PointF(0,0);
    					bbl.boundMax=new PointF(Width,Height);
    					bbl.boundStop=false;
    					bbl.fire=true;
    					bbl.doStart(sub.location.x+sub.W/2-bbl.W/2,sub.location.y+sub.H/2-bbl.H);
    					Boobles.add(bbl);
    					sub.subTimer=500;
    					if (sub.lost){bbl.SetLost();sub.air=false;}
    					}
    			}
    			
    			// drop a bomb when the bomb would reach the ship's predicted position
    			for (int i = 0; i < Ships.size(); i++) {
    				Ship ship = Ships.get(i);
    				
    					float difxShipSub = (ship.location.x+ship.W/2)-(sub.location.x+sub.W/2);
    					float difyShipSub=Math.abs((ship.location.y+ship.H/2)-(sub.location.y+sub.H/2));
    							
    					// bombTicks estimates how long a bomb takes to fall the vertical gap;
    					// shipTicks is how long the ship takes to close the horizontal gap.
    					float bombTicks=difyShipSub/(sub.boss? 6 : 3);
    					
    					float shipTicks=0f; if (ship.SPEED!=0){shipTicks=Math.abs(difxShipSub/ship.SPEED);}
    					
    					boolean canFireShip=Weapons.size()<30&!ship.lost;
    					// rebound clears fire2 whenever the sub bounces, so normally one bomb
    					// drops per leg; at difficulty 2 a sub may also drop whenever its refire
    					// countdown is idle.
    					boolean needFireShip=(!sub.fire&startgame>1)|!sub.fire2;
    					
    					// Drops when the centres are within 10 px, or from level 2 when the ship
    					// is moving toward the sub and the two times differ by at most 5 ticks.
    					// Example: vertical gap 300 gives 100 ticks for a regular sub; a ship 300
    					// px away at SPEED -3 also needs 100 ticks, so the bomb drops.
    					if ((Math.abs(difxShipSub)<10|level>1&ship.SPEED*difxShipSub<0&(Math.abs(shipTicks-bombTicks)<=5))&!sub.lost &canFireShip&needFireShip){
    					Weapon torp = new Weapon(sh, ctx, R.drawable.bomba, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp:null, sub.boss? usize*0.8f*(1+(float)game/10):usize*0.8f);
           				torp.ofset=new PointF (0,1);
           				torp.rebound=false;
           				torp.SPEED=sub.boss? 7 : 4;
           				torp.setArmor(sub.boss ? 3 : 1);
           				torp.scaledY=false;
           				torp.boundMin=new PointF(0,0);
           				torp.boundMax=new PointF(Width,_controls.inityf1-_joystick.get_joystickBg().getHeight()/8-torp.H);
           				torp.boundStop=false;
           				torp.doStart(sub.location.x+sub.W/2, sub.location.y);
           				torp.setSizeUnit(1f,-1f);
           				Weapons.add(torp);
           				sub.fire2=true;
           				if (startgame>1) {sub.fire = true; sub.refire=(sub.boss?0:1)*(60/(game+startgame+1))+10;}	
           			}
    			}
    		
    			// Reset every tick so radar in the weapon pass compares against this tick's
    			// nearest weapon only.
    			sub.toweapon=1000;
    			// subTimer2 is the radar cooldown; subTimer3 builds up by 20(game+1) while
    			// dodging, up to about 1000, and decays by 10(game+1) otherwise.
    			if (sub.subTimer2>0){sub.subTimer2=sub.subTimer2-(game*10+10);}
    			if((sub.subTimer3>0)&!sub.acc){sub.subTimer3=sub.subTimer3-(game*10+10);}
    			if (((sub.subTimer3<1000)&sub.acc)){sub.subTimer3=sub.subTimer3+(game*20+20);}
       			sub.acc=false;
    			// Example: game 1, startgame 1, subTimer3 1000, subSize 1 gives boost 2, so SPEED is
    			// round(2 + 2) = 4, or 5 for a boss.
    			float boost=(1+(float)(game+startgame)/2)*sub.subTimer3/(1000*sub.subSize);
    			sub.SPEED=Math.round((sub.boss? 3 : 2)+boost);
    		}
       		
       		for (int i = 0; i < Weapons.size(); i++) {
       			Weapon wp = Weapons.get(i);
      
       		for (Submarine sub : Subs)
                   {
           			float difx = (wp.location.x+wp.W/2) - (sub.location.x+sub.W/2);
           			float dify = Math.abs((wp.location.y+wp.H/2) - (sub.location.y+sub.H/2));
           			// nearby widens the hit box by 30 px for radar; falling weapons are ignored,
           			// and a stopped weapon counts only near a boss.
           			boolean nearby=(wp.SPEED!=0|sub.boss)&(!sub.lost&wp.ofset.y!=1)&!wp.lost&(Math.abs(difx)<(wp.W/2+sub.W/2+30));
           			if (dify<(wp.H/2+sub.H/2+30)&nearby) {
           				
           				// subs with radar dodge an approaching weapon
           				if (sub.radar){
           					// Reacts when the weapon is within sub height vertically: the sub
           					// turns away from the weapon's side, heads up, starts a 1000 cooldown
           					// and flags acc, which feeds the speed boost.
           					if (sub.toweapon>Math.abs(difx)&(dify-sub.H-wp.H/2)<0){
           						sub.toweapon=Math.abs(difx)>dify?dify:Math.abs(difx);
           						if (sub.subTimer2<=0){
           							 if(difx>0){sub.ofset.x=-1;}
           							 if(difx<0){sub.ofset.x=1;}
           							 sub.ofset.y=-1;
           							 sub.subTimer2=1000;
           						}
           							sub.acc=true;
           							}
           				}
           			}
           			
           			// Live rising weapons and bursts still shrinking both count as contact, so a
           			// blast keeps hurting subs while it lasts.
           			boolean contact=(!sub.lost&wp.ofset.y!=1)&(wp.lostSize>0|!wp.lost)&(Math.abs(difx)<(wp.W/2+sub.W/2));
           			if (dify<(wp.H/2+sub.H/2)&contact) 
       				{
           				// A live hit deals ten times the weapon's armor and a burst deals half of
           				// it per tick; a 0.6 torpedo hits for 6, then 0.3 per frame of overlap.
           				float armorreduce = wp.lost?2:0.1f;
       					sub.setArmor(sub.getArmor()-wp.getArmor()/armorreduce);
       					if (sub.getArmor()<0){sub.setArmor(0);}
       					if (wp.lost==false){
       						
       					Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, wp.screenSize );
       					bbl.ofset=new PointF (0 , -1);
       					bbl.rebound=false;
       					bbl.SPEED=2;
       					bbl.scaledY=false;
       					bbl.boundMin=new PointF(0,0);
       					bbl.boundMax=new PointF(Width,Height);
       					bbl.boundStop=false;
       					bbl.fire=true;
       					bbl.doStart(wp.location.x+wp.W/2-bbl.Wl/2, wp.location.y+wp.H/2-bbl.H);
       					Boobles.add(bbl);
       					bbl.SetLost();
       					} 
       					wp.lost=true;
       				}}
           			
           			// A weapon halted at its bound, such as a mine at its stop height, bursts
           			// here.
           			if (wp.SPEED==0){
           				if (wp.lost==false){
           					
           					Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, wp.screenSize );
           					bbl.ofset=new PointF (0 , -1);
           					bbl.rebound=false;
           					bbl.SPEED=2;
           					bbl.scaledY=false;
           					bbl.boundMin=new PointF(0,0);
           					bbl.boundMax=new PointF(Width,Height);
           					bbl.boundStop=false;
           					bbl.fire=true;
           					bbl.doStart(wp.location.x+wp.W/2-bbl.Wl/2, wp.location.y+wp.H/2-bbl.H);
           					Boobles.add(bbl);
           					bbl.SetLost();
           					}   
           			wp.lost=true;}
           			
           			for (int j = 0; j < Weapons.size(); j++) {
           				Weapon wp2 = Weapons.get(j);
           				float difx = Math.abs((wp.location.x+wp.W/2) - (wp2.location.x+wp2.W/2));
           				float dify = Math.abs((wp.location.y+wp.H/2) - (wp2.location.y+wp2.H/2));
           				if (!wp2.equals(wp)){
           				// hit is two live weapons moving in opposite vertical directions; hit2 and
           				// hit3 are a burst catching a halted weapon.
           				boolean hit = !wp2.lost & !wp.lost & wp.ofset.y*wp2.ofset.y==-1;
           				boolean hit2 = wp.lost & wp2.SPEED==0 & wp.lostSize>0;
           				boolean hit3 = wp2.lost & wp.SPEED==0 & wp2.lostSize>0;
           				boolean near = (hit|hit3|hit2)&(difx<(wp.W/2+wp2.W/2));             				
           				if ((dify<(wp.H/2+wp2.H/2))&near) {
           					
           					wp2.lost=true;
           					if (wp.lost==false){
           					Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, wp.screenSize );
           					bbl.ofset=new PointF (0 , -1);
           					bbl.rebound=false;
           					bbl.SPEED=2;
           					bbl.scaledY=false;
           					bbl.boundMin=new PointF(0,0);
           					bbl.boundMax=new PointF(Width,Height);
           					bbl.boundStop=false;
           					bbl.fire=true;
           					bbl.doStart(wp.location.x+wp.W/2-bbl.Wl/2, wp.location.y+wp.H/2-bbl.H);
           					Boobles.add(bbl);
           					bbl.SetLost();
           					} 
           					wp.lost=true;
           					if (wp2.lost==false){
           						Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, wp2.screenSize );
           						bbl.ofset=new PointF (0 , -1);
           						bbl.rebound=false;
           						bbl.SPEED=2;
           						bbl.scaledY=false;
           						bbl.boundMin=new PointF(0,0);
           						bbl.boundMax=new PointF(Width,Height);
           						bbl.boundStop=false;
           						bbl.fire=true;
           						bbl.doStart(wp2.location.x+wp2.W/2-bbl.Wl/2, wp2.location.y+wp2.H/2-bbl.H);
           						Boobles.add(bbl);
           						bbl.SetLost();
           						} 
           					wp2.lost=true;
           				}
           				}
           			}
           			
           			for (int j = 0; j < Ships.size(); j++) {
           				Ship ship = Ships.get(j);
           				float difx = Math.abs((wp.location.x+wp.W/2) - (ship.location.x+ship.W/2));
           				float dify = Math.abs((wp.location.y+wp.H/2) - (ship.location.y+ship.H/2));
           				
           				// The ship takes hits from any live weapon that is not rising and from any
           				// burst, with vertical reach of only a sixth of its height. Live hits deal
           				// ten times the weapon's armor and bursts a tenth of it per tick, so a
           				// bomb of armor 1 takes 10 from a 40-armor ship.
           				boolean hit = !wp.lost&(wp.ofset.y!=-1);
           				boolean hit2 = wp.lostSize>0&wp.lost;	
           				boolean hit3 =(hit|hit2)&(difx<(wp.W/2+ship.W/2));             				
           				if ((dify<(wp.H/2+ship.H/6))&hit3) {
           					ship.setArmor(ship.getArmor()-wp.getArmor()/(!wp.lost? 0.1f : 10f));
           					if (ship.getArmor()<=0) {
           					// The ship's price is charged and the loss counted only once.
           					if (ship.lost==false){
           					countDollars=countDollars-ship.dollars;
           					level$minus=level$minus+ship.dollars;
           					levelships++;}
           					ship.SetLost();
           					ship.ofset=new PointF (0 , 0);
           					ship.rebound=false;
           					}
           					if (wp.lost==false){
           						Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, wp.screenSize );
           						bbl.ofset=new PointF (0 , -1);
           						bbl.rebound=false;
           						bbl.SPEED=2;
           						bbl.scaledY=false;
           						bbl.boundMin=new PointF(0,0);
           						bbl.boundMax=new PointF(Width,Height);
           						bbl.boundStop=false;
           						bbl.fire=true;
           						bbl.doStart(wp.location.x+wp.W/2-bbl.Wl/2, wp.location.y+wp.H/2-bbl.H);
           						Boobles.add(bbl);
           						bbl.SetLost();
           						} 
           					wp.lost=true;
           				}
           			}
                   }
        	}catch(Exception e){}
    	}}
    	
    	/**
    	 * Sends every existing sub, ship and weapon to a random place inside its bounds and
    	 * rebuilds its drawn bitmap.
    	 */
    	public void doStart() {
    		synchronized (sh) {
    			try{		
    				for (int i = 0; i < Subs.size(); i++) {
    		        	Submarine sub = Subs.get(i);
    		        	sub.doStart();
    		        	}
    				for (int i = 0; i < Ships.size(); i++) {
    		        	Ship ship = Ships.get(i);
    		        	ship.doStart();
    		        	}
    					  	
    		        for (int i = 0; i < Weapons.size(); i++) {    
    		        	Weapon wp = Weapons.get(i);
    		        	wp.doStart();
    		        	}
    			} catch(Exception e){Log.i("sb-ds", e.getMessage());}
    		}
    	}
    	
    	/**
    	 * One game tick. A null canvas makes the draw calls throw, and the catch logs it; finally
    	 * posts only a canvas that was locked.
    	 */
    	@Override
		public void run() {
			Canvas c = null;
			try {
				c = sh.lockCanvas(null);
				synchronized (sh) {
					// Units move only inside doDraw, so doMonitoring tests positions from the
					// previous frame.
					if (!pause) {

						leveltime=leveltime+1;
						levelMon();
						subNew();
						doMonitoring();
						doDraw(c);
					}
					else {
						// A paused frame shows only the background and the pause caption.
						c.drawBitmap(natura, 0f, 0f, paint);
						c.drawText(getResources().getString(R.string.pause), Width/2-100*gsize, Height/2-25*gsize, paintBig);
						}
				}
			} catch (Exception e) {
				Log.i("sb-run", "MainTask exception");
			} finally {
				if (c != null) {
					sh.unlockCanvasAndPost(c);
				}
			}
		}

		/**
		 * Frames left before the held torpedo button may fire again.
		 */
		int timer2 = 0;
		
		private void doDraw(Canvas canvas) {
			try {
				// rem is the kill count still needed; an overshoot is clamped back to the target.
				int rem=(10+(career?10:(game*10)))-levelsubs;
				if (rem<0){levelsubs=10+(career?10:(game*10));}
				canvas.drawBitmap(natura, 0f, 0f, paint);
				
				// Draws the strip with its centre 48*gsize above the bottom.
				canvas.drawBitmap(line,0f,(Height)-(48*gsize+line.getHeight()/2),paint);
				_controls.doDrawJoystick(canvas,_joystick);
				// auto-repeat torpedo fire while the button is held
				if (_controls.fire2&&timer2--<0&&(!_controls.ft2)&&fireEnable){_controls.touchFire2(); timer2=5-game;}
				canvas.drawText(getResources().getString(R.string.remaining)+": "+rem+" "+getResources().getString(R.string.bonus)+" : "+bonus+" "+getResources().getString(R.string.level)+" : "+level+" "+getResources().getString(R.string.alllost)+" :"+countSubs, 
						Width-(Width>Height?550:450)*gsize, 20*gsize, paint);
				canvas.drawText("$"+countDollars,Width-100*gsize, (Width>Height?20:50)*gsize, paint$);
				
				if (MainActivity.debugMode){
				canvas.drawText("x:"+displaymetrics.xdpi+" y:"+displaymetrics.ydpi, 0f, 20*gsize, paint$);
				}
						
				for (int i = 0; i < Subs.size(); i++) {
					Submarine sub = Subs.get(i);
					// a sub sinking past the bottom bound explodes into a torpedo
					if (sub.outBound(new PointF(0,0), new PointF(Width,_controls.inityf1-_joystick.get_joystickBg().getHeight()/8-sub.H))){
						// The torpedo is marked lost below, so it bursts where the sub was, with
						// armor 15, or 20 for a boss, and can hurt a ship in reach.
						Weapon torp = new Weapon(sh, ctx, R.drawable.torpeda, R.drawable.bombexpl, useVibrate?vb:null, useSound?mp3:null, sub.screenSize);
           				torp.ofset=new PointF (0,1);
           				torp.rebound=false;
           				torp.SPEED=sub.boss? 7 : 3;
           				torp.setArmor(sub.boss ? 20 : 15);
           				torp.scaledY=false;
           				torp.boundMin=new PointF(0,0);
           				torp.boundMax=new PointF(Width,Height);
           				torp.boundStop=false;
           				torp.doStart(sub.location.x + sub.W/2, sub.location.y);
           				Weapons.add(torp);
           				
						if (torp.lost==false){
							Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, sub.screenSize );
							bbl.ofset=new PointF (0 , -1);
							bbl.rebound=false;
							bbl.SPEED=2;
							bbl.scaledY=false;
							bbl.boundMin=new PointF(0,0);
							bbl.boundMax=new PointF(Width,Height);
							bbl.boundStop=false;
							bbl.fire=true;
							bbl.doStart(sub.location.x+sub.W/2-(sub.lost?bbl.Wl/2:bbl.W/2), sub.location.y+sub.H/2-bbl.H);
							Boobles.add(bbl);
							bbl.SetLost();
							} 
						torp.lost=true;
						sub.dispose();
						Subs.remove(sub);
					}else{
					
					sub.doDraw(canvas);
					}
				}
			
				for (int i = 0; i < Ships.size(); i++) {
					
					Ship ship = Ships.get(i);
					// Removed once off the field or once its wreck has shrunk below zero.
					if (ship.outBound()|ship.lostSizeX<0|ship.lostSizeY<0){
					ship.dispose();
					Ships.remove(ship);
					}
					else{
					// Example: touch 40 px right of initx gives SPEED 4, 100 px gives 10, which is
					// clamped to 6. A sunk ship stays put.
					if (ship.lost){ship.SPEED=0;}else{ship.SPEED=Math.round(useGravity?gravity*1.5f:(_controls._touchingPoint.x-_controls.initx)/10);
						
						if (ship.SPEED>6) ship.SPEED=6;
						if (ship.SPEED<-6) ship.SPEED=-6;
					}
					
						ship.doDraw(canvas);
					}
					}
					
				for (int i = 0; i < Weapons.size(); i++) {
					Weapon wp = Weapons.get(i);
					if (wp.outBound()){
						// Rising weapons and finished bursts are removed. A falling weapon that
						// reaches its bound bursts there and keeps drawing until the burst ends.
						if (wp.ofset.y!=1|(wp.lost&wp.lostSize<=0)){
						wp.dispose();
						Weapons.remove(i);}
						else{if (wp.lost==false){
							Booble bbl = new Booble(sh, ctx, R.drawable.smoke, R.drawable.smoke2, wp.screenSize );
							bbl.ofset=new PointF (0 , -1);
							bbl.rebound=false;
							bbl.SPEED=2;
							bbl.scaledY=false;
							bbl.boundMin=new PointF(0,0);
							bbl.boundMax=new PointF(Width,Height);
							bbl.boundStop=false;
							bbl.fire=true;
							bbl.doStart(wp.location.x+wp.W/2-bbl.Wl/2, wp.location.y+wp.H/2-bbl.H);
							Boobles.add(bbl);
							bbl.SetLost();
							} 	wp.lost=true; wp.doDraw(canvas);}
				}else{wp.doDraw(canvas);}
				}
				// Smoke puffs are removed once out of bounds.
				for (int i = 0; i < Boobles.size(); i++) {
					Booble bbl = Boobles.get(i);
					if (bbl.outBound()){
						bbl.dispose();
						Boobles.remove(i);}
					else{bbl.doDraw(canvas);}
					}
				
			} catch(Exception e){Log.i("sb-ddrw", e.getMessage());}
			}
	}
    	
	/**
	 * A moving projectile that becomes a shrinking burst once lost. The burst starts at 150 times
	 * the scale and shrinks by lostSpeed per frame: at scale 1 it draws 7 frames, from 130 down to
	 * 10, and is disposed on the next.
	 */
	public class Weapon extends DriveUnit {
		
		public int beginSize=150;
		public int lostSize=0;
		public int lostSpeed=20;
		public boolean groundExpl=false;
		public Vibrator vb;
		public MediaPlayer mp;
		
		public Weapon() {
			super();
			}
		public Weapon(SurfaceHolder surfaceHolder,
				Context context, int idBitmap, int idBitmapLost, Vibrator ivb, MediaPlayer imp, float iscreenSize) {
			super(surfaceHolder, context, idBitmap, idBitmapLost, iscreenSize);
		    // Both sizes follow the unit scale, so the burst lasts the same number of frames at
		    // any scale.
		    beginSize=(int) (beginSize*iscreenSize);
		    lostSpeed=(int) (lostSpeed*iscreenSize);
		    lostSize=beginSize;
		    
		    vb=ivb;
			mp=imp;
		}
		
		@Override
		public void doDraw(Canvas canvas) {
	                         // Live weapons move here directly rather than through
	                         // DriveUnit.doDraw, so their step is not scaled by gsize.
	                         if (!lost) {
	                               this.location.x += this.ofset.x * this.SPEED;
	                               this.location.y += this.ofset.y * this.SPEED;
	                               if (this.rebound) {
	                                   rebound();
	                               }
	                           }
	                       else
	                           {
	                        	// explosion: center it on the first frame, then shrink it each frame
	                        	if(lostSize==beginSize){
	                        	   this.location.x = this.location.x + this.W/2-beginSize/2;
	                        	   // groundExpl anchors the burst at the bottom instead of
	                        	   // centring it, using the full height in place of half.
	                        	   this.location.y = this.location.y + this.H/(groundExpl?1:2)-beginSize/(groundExpl?1:2);
	                        	   // Vibration and sound play once, on the burst's first frame.
	                        	   if (vb!=null){vb.vibrate(new long []{0,100,100,50},-1);}
	                        	   if (mp!=null) {mp.seekTo(0); mp.start();}
       	                        }
	                          // Moving by half the shrink keeps the burst centred as it gets
	                          // smaller.
	                          this.location.x += lostSpeed/2;
	                           this.location.y += lostSpeed/(groundExpl?1:2);
	                          lostSize=lostSize-lostSpeed;
	                          if (lostSize<=0) {
	                        	  // Returns before drawing because dispose has dropped the
	                        	  // bitmaps.
	                        	  dispose();
	                        	  return;}
	                          SetLost(lostSize,lostSize);
	                          }
			canvas.drawBitmap(bitmapSubScaled, this.location.x, this.location.y, null);
		}
		
	}
	
	/**
	 * A smoke puff: a plain DriveUnit whose settings come from its creator.
	 */
	public class Booble extends DriveUnit {
		
		public Booble() {
			super();
			}
		public Booble(SurfaceHolder surfaceHolder,
				Context context, int idBitmap, int idBitmapLost, float iscreenSize) {
			super(surfaceHolder, context, idBitmap, idBitmapLost, iscreenSize);
		}
		
	}
	
	/**
	 * Draws its reward over the wreck once lost.
	 */
	public class Plane extends DriveUnit {
		
		public int refire = -1;
		public int planeTimer = -1;
		public float planeSize = 1f;
		public boolean acc=false;
		public boolean dec=false;
		public boolean smoke=true;
		
		public Plane() {
			super();
			}
		public Plane(SurfaceHolder surfaceHolder,
				Context context, int idBitmap, int idBitmapLost, float iscreenSize) {
			super(surfaceHolder, context, idBitmap, idBitmapLost, iscreenSize);
			
			hline=0.45f;
		}

		@Override
		public void doDraw(Canvas canvas) {
			super.doDraw(canvas);
			if (lost){canvas.drawText("+$"+dollars, location.x, location.y, lpaint);}
		}
	}	
	
	/**
	 * Player ship. Once lost, the wreck shrinks by H/lostSpeed per frame on both axes from H times
	 * the scale, which takes 30 times the scale in frames: 60 at usize 2.
	 */
	public class Ship extends DriveUnit {
		
		public float beginSizeX=150f;
		public float beginSizeY=150f;
		public float lostSizeX=0;
		public float lostSizeY=0;
		public int lostSpeed=30;
		public int shipTimer=-1;
		public PointF gunOfset=new PointF(0,0);
		public boolean smoke=true;
		private float dx=1f;
		private float dy=1f;
		
		public Ship() {
			super();
			}
		public Ship(SurfaceHolder surfaceHolder,
				Context context, int idBitmap, int idBitmapLost, float iscreenSize) {
			super(surfaceHolder, context, idBitmap, idBitmapLost, iscreenSize);
			hline=0.7f;
			beginSizeX=H*iscreenSize;
			beginSizeY=H*iscreenSize;
			dx=H/lostSpeed;
			dy=H/lostSpeed;
			lostSizeX=beginSizeX;
    		lostSizeY=beginSizeY;
		}

		@Override
		public void doDraw(Canvas canvas) {
			// Shows the price lost over the wreck.
			if (lost){canvas.drawText("-$"+dollars, location.x, location.y, lpaint);
			if (lostSizeX==beginSizeX&lostSizeY==beginSizeY){
			location.x=location.x+W/2-beginSizeX/2;
			location.y=location.y+H/2-beginSizeY/2;}
			location.x=location.x+dx/2;
			location.y=location.y+dy/2;
      	this.lostSizeX = this.lostSizeX-dx;
      	this.lostSizeY = this.lostSizeY-dy;
      	// At zero or below on either axis it disposes and returns before drawing.
      	if (lostSizeX>0&lostSizeY>0){SetLost(lostSizeX,lostSizeY);}else{dispose();return;}}
			super.doDraw(canvas);
			}
	}
	
	/**
	 * Enemy sub. subTimer paces smoke, subTimer2 is the radar cooldown, subTimer3 is the speed
	 * boost, and toweapon is the nearest weapon this tick. The cir fields place the two
	 * propellers, and lostMode picks the sinking style.
	 */
	public class Submarine extends DriveUnit {
		
		public boolean shield = false;
		public boolean radar = false;
		public boolean boss = false;
		public int refire = -1;
		public int subTimer = -1;
		public int subTimer2 = -1;
		public int subTimer3 = -1;
		public float subSize = 1f;
		public boolean acc=false;
		public boolean dec=false;
		public float toweapon=0f;
		public boolean air=true;
		public boolean randomDirectY=true;
		public float cirOfset = 0.3f;
		public float cirBackX = 1f;
		public float cirBackY = 0f;
		public float cirBackSize= 10f;
		public float angleBack=0f;
		public float angleFront=0f;
		public int lostMode=-1;
		public boolean setAngle=false;
		private float remOfsetX=0f;
		
		public Submarine() {
			super();
			}
		public Submarine(SurfaceHolder surfaceHolder,
				Context context, int idBitmap, int idBitmapLost, float iscreenSize) {
			super(surfaceHolder, context, idBitmap, idBitmapLost, iscreenSize);
			cirBackSize=cirBackSize*iscreenSize;
		}
		@Override
		public void doDraw(Canvas canvas) {
			
			// The sub is drawn once before the propellers and once after, and each call also moves
			// it, so a sub advances two steps per frame.
			super.doDraw(canvas);
            // occasionally change vertical direction at random
            if (subTimer3<=0 &!lost&!outbound&randomDirectY)
                 {switch (Math.round((float)Math.random()*100f)){
                 case (50): ofset.y=0;break;
                 case (51): ofset.y=1;break;
                 case (52): ofset.y=-1;break;}}
		
			// sinking animation, chosen at random once
			if (lost){canvas.drawText("+$"+dollars, location.x, location.y, lpaint);
			// Rounding makes modes 1 to 3 twice as likely as 0 and 4.
			if (lostMode<0){ lostMode=Math.round((float)Math.random()*4);}

			switch (lostMode){
			// Modes 0 to 2 lock x and feed the spinning front angle into ofset.x; modes 1 and 2
			// also drift 3 px per frame the way the sub was heading. Mode 3 keeps horizontal
			// motion and mode 4 only locks x. Every mode sinks at ofset.y 2 with SPEED 1.
			case 0:if (setAngle==false){angleFront=ofset.x==1?0f:(float)Math.PI; setAngle=true;}
					ofset.x=(float) Math.cos(angleFront);
					ofset.y=2;
					lockX=true;
					SPEED=1;
					break;
				case 1:if (remOfsetX==0){remOfsetX=ofset.x;}
					   if (setAngle==false){angleFront=ofset.x==1?0f:(float)Math.PI; setAngle=true;}
						ofset.y=2;
						ofset.x=(float) Math.cos(angleFront);
						lockX=true;
						SPEED=1;
						location.x=location.x+remOfsetX*3;
						break;
				case 2:if (remOfsetX==0){remOfsetX=ofset.x;}
					if (setAngle==false){angleFront=ofset.x==1?0f:(float)Math.PI; setAngle=true;}
						ofset.y=2;
						ofset.x=(float) Math.cos(angleFront);
						lockX=true;
						SPEED=1;
						location.x=location.x+remOfsetX*3;
						break;
				
				case 3:SPEED=1;ofset.y=2;
						break;
				case 4:ofset.y=2;
							lockX=true;
							SPEED=1;
							break;
				default: SPEED=1;
						 ofset.y=2;
						 break;}}
			
			// The front propeller turns 0.4 rad per frame, 0.2 while sinking; the back one turns
			// 0.5.
			angleFront=angleFront+(lost?0.2f:0.4f);
			if(angleFront>2*Math.PI){angleFront=0;}
			angleBack=angleBack+0.5f;
			if(angleBack>2*Math.PI){angleBack=0;}
			// front and back propellers, mirrored by facing direction
			if ((directScaled*directSpeed)>0)
			{ if (lost&lostMode<3){ofsetX=1-Math.abs((float) Math.cos(angleFront)*W)+W*cirOfset*(float) Math.cos(angleFront)+W*cirOfset;}
				if (lost&lostMode<=2){
      			canvas.drawLine(location.x+W/2*(1-cirOfset-(float) Math.sin(angleFront)), location.y, location.x+W/2*(1-cirOfset+(float) Math.sin(angleFront)), location.y, lpaint);}
				else{canvas.drawLine(location.x+W/2*(cirOfset+1-(float) Math.sin(angleFront)), location.y, location.x+W/2*(cirOfset+1+(float) Math.sin(angleFront)), location.y, lpaint);}
      			if(!lost||lostMode>2)
      			{float x = location.x+W-cirBackX*W;
      			float y = location.y+cirBackY*H;
      			canvas.drawLine(x-cirBackSize*(float) Math.cos(angleBack), y-cirBackSize*(float) Math.sin(angleBack), x+cirBackSize*(float) Math.cos(angleBack), y+cirBackSize*(float) Math.sin(angleBack), lpaint);
      			}} else {
      				if (lost&lostMode<3){ofsetX=W*cirOfset*(float) Math.cos(angleFront)+W*cirOfset;}
					canvas.drawLine(location.x+W/2*(1-cirOfset-(float) Math.sin(angleFront)), location.y, location.x+W/2*(1-cirOfset+(float) Math.sin(angleFront)), location.y, lpaint);
					if(!lost||lostMode>2)
          			{float x = location.x+cirBackX*W;
          			float y = location.y+cirBackY*H;
          			canvas.drawLine(x-cirBackSize*(float) Math.sin(angleBack), y-cirBackSize*(float) Math.cos(angleBack), x+cirBackSize*(float) Math.sin(angleBack), y+cirBackSize*(float) Math.cos(angleBack), lpaint);}
          			}
			super.doDraw(canvas);
		}
		}
	
	/**
	 * Base for every unit: position, per-axis direction ofset, bounds, a normal and a lost bitmap,
	 * armor with its maximum armorsize, and bitmapSubScaled, the oriented copy actually drawn.
	 */
	public class DriveUnit{
		
		public Paint lpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		public int dollars = 1000;
		private float armor=0f;
		public float armorsize=0f;

		public int canvasWidth = 300;
		public int canvasHeight = 300;
		public Direct direct;
		
		public int SPEED = 1;
		public PointF location = new PointF(0,0);
		public PointF ofset = new PointF(0,0);
		public PointF boundMin = new PointF(0,0);
		public PointF boundMax = new PointF(500,500);
		public Bitmap bitmapSub = null;
		public Bitmap bitmapSubScaled = null;
		public Bitmap bitmapLost = null;
		public boolean rebound=false;
		public boolean lost=false;
		public boolean showLife=false;
		public boolean outbound=false;
		
		public boolean scaledX=false;
		public boolean scaledY=false;
		public boolean directScaledX=false;
		public boolean directScaledY=false;
		public boolean boundStop=false;
		public float H=0f;
		public float W=0f;
		public float Hl = 0f;
		public float Wl = 0f;
		public boolean fire =false;
		public boolean fire2 = false;
		public float screenSize=1f;
		public Paint paintLife1 = new Paint();
		public Paint paintLife2 = new Paint();
		
		public float sizeLifeLineH=0f;
		public float sizeLifeLineW=0f;
		/**
		 * Set while H is still 0, so it starts at 0; subclasses and newSub assign their own value.
		 */
		public float hline = H * 0.6f;
		
		/**
		 * directScaled is the ofset.x last drawn with; directSpeed is the sign of SPEED.
		 */
		float directScaled=1f;
		int directSpeed=1;
		
		public float xtab=20f;
		public boolean lockX=false;
		public boolean lockY=false;
		
		public float ofsetX=0f;
		public float ofsetY=0f;
		
		public DriveUnit() {}
		
		SurfaceHolder sh;
		private Context ctx;
		public DriveUnit(SurfaceHolder surfaceHolder,
				Context context, int idBitmap, int idBitmapLost, float iscreenSize) {
			sh = surfaceHolder;
			ctx = context;
			screenSize=iscreenSize;
			
			BitmapFactory.Options ops = new BitmapFactory.Options();
			ops.inDensity = ctx.getResources().getDisplayMetrics().densityDpi;
			bitmapSub = BitmapFactory.decodeResource(ctx.getResources(), idBitmap, ops);
			bitmapLost = BitmapFactory.decodeResource(ctx.getResources(), idBitmapLost, ops);
			lpaint.setColor(Color.BLACK);
			lpaint.setStyle(Style.FILL_AND_STROKE);
			lpaint.setTextSize(40.0f);
			// Each unit is drawn at 0.6 of its bitmap times the scale it was given.
			setSizeUnit(screenSize*0.6f);
			paintLife1.setColor(Color.GRAY);
            paintLife2.setColor(Color.RED);
			}
		
		public float getArmor(){
			return armor;}
		
		// raising armor above the current value also raises the maximum
		public void setArmor(float armor){
			// Example: setArmor(40) on a fresh unit sets the maximum to 40; damage to 30 leaves it
			// at 40, so the bar shows 75 percent.
			if (armor>this.armor){armorsize=armor;}
			this.armor=armor;}
		
		public void incArmor(float i){
			// Adds only while below the maximum, so the last step can pass it by less than i.
			if (armor<armorsize){this.armor=armor+i;}
		}
		
		/**
		 * Scales from the unit's current bitmaps and replaces them. Example: a 100 by 40 bitmap at
		 * 0.6 becomes 60 by 24. Negative factors give negative W and H, which are then made
		 * positive.
		 */
		public void setSizeUnit(float iscaledSize){
			lpaint.setTextSize(40.0f*iscaledSize);
			H=bitmapSub.getHeight()*iscaledSize;
			W=bitmapSub.getWidth()*iscaledSize;
			Hl=bitmapLost.getHeight()*iscaledSize;
   		    Wl=bitmapLost.getWidth()*iscaledSize;
   		    bitmapSub = Bitmap.createScaledBitmap(bitmapSub, Math.round(W), Math.round(H), false);
   		    bitmapLost = Bitmap.createScaledBitmap(bitmapLost,  Math.round(Wl), Math.round(Hl), false);
   	        bitmapSubScaled = Bitmap.createBitmap(bitmapSub);
   		    H=Math.abs(H);
   		    W=Math.abs(W);
   	        Hl=Math.abs(Hl);
   		    Wl=Math.abs(Wl);
   		    sizeLifeLineH=2*iscaledSize;
			    sizeLifeLineW=30*iscaledSize;
   	}
		
		/**
		 * Same as the one-factor form with separate horizontal and vertical factors; the life bar
		 * uses their absolute values.
		 */
		public void setSizeUnit(float iscaledSizeX, float iscaledSizeY){
			H=bitmapSub.getHeight()*iscaledSizeY;
			W=bitmapSub.getWidth()*iscaledSizeX;
			Hl=bitmapLost.getHeight()*iscaledSizeY;
   		    Wl=bitmapLost.getWidth()*iscaledSizeX;
   		    bitmapSub = Bitmap.createScaledBitmap(bitmapSub, Math.round(W), Math.round(H), false);
   		    bitmapLost = Bitmap.createScaledBitmap(bitmapLost,  Math.round(Wl), Math.round(Hl), false);
   	        bitmapSubScaled = Bitmap.createBitmap(bitmapSub);
   		    H=Math.abs(H);
   		    W=Math.abs(W);
   	        Hl=Math.abs(Hl);
   		    Wl=Math.abs(Wl);
   		    sizeLifeLineH=2*Math.abs(iscaledSizeY);
			    sizeLifeLineW=30*Math.abs(iscaledSizeX);
   	}
		
		/**
		 * Drops the bitmaps and references; the unit cannot be drawn afterwards.
		 */
		public void dispose() {
			sh=null;
			ctx=null;
			bitmapSub=null;
			bitmapLost=null;
			bitmapSubScaled=null;
		}
		
		// a negative scale mirrors the bitmap horizontally
		public float getScaledX() {
			// Example: directScaledX and scaledX set, moving right with positive speed, gives 1
			// times -1, a mirrored picture; moving left gives +1.
			float facing =!directScaledX?1:directScaled*directSpeed;
 			float mirror=!scaledX?1:-1;
 			return facing*mirror;}
		
		public float getScaledY() {
			// Flips vertically when scaledY is set, or when directScaledY is set and the unit
			// moves up.
			return ((ofset.y==0)|!directScaledY?1 : ofset.y)*(scaledY?-1:1);}
		
		public void SetLost() {
			// Keeps the current orientation and makes W and H the lost size, so centring and hit
			// tests use it.
			bitmapSubScaled = Bitmap.createScaledBitmap(bitmapLost,  Math.round(Wl*getScaledX()), Math.round(Hl*getScaledY()), false);
			H=Math.abs(Hl);
		    W=Math.abs(Wl);
			lost=true;
		}
		
		/**
		 * Used each frame by bursts and wrecks to draw the lost picture at the shrinking size.
		 */
		public void SetLost(float w, float h) {
			lost=true;
			bitmapSubScaled = Bitmap.createScaledBitmap(bitmapLost,  Math.round(getScaledX()*w), Math.round(getScaledY()*h), false);
			H=Math.abs(h);
		    W=Math.abs(w);
		}
		
		public void doStart() {
			synchronized (sh) {
			
			// Places the unit fully inside its bounds: with bounds 0 to 1000 and W 100, x falls
			// between 0 and 900.
			location.x=boundMin.x+Math.round((boundMax.x-W-boundMin.x)*Math.random());
			location.y=boundMin.y+Math.round((boundMax.y-H-boundMin.y)*Math.random());
			bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub,  Math.round(W*getScaledX()), Math.round(H*getScaledY()), false);
			}
			}
		
		public void doStart(float x, float y) {
			synchronized (sh) {
			
			location.x=x;
			location.y=y;
			bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub,  Math.round(W*getScaledX()), Math.round(H*getScaledY()), false);
			}
			}
		   		
		/**
		 * Keeps the given PointF objects themselves, so later changes to them move this unit.
		 */
		public void doStart (PointF iboundMin, PointF iboundMax, PointF ilocation,int SPEED) {
			synchronized (sh) {
				boundMin=iboundMin;
				boundMax=iboundMax;
				location=ilocation;
				this.SPEED=SPEED;
			}
			}
		
		// bounce off the bounds, or stop when boundStop is set
		public void rebound() {
			// Looks two steps ahead. Example: boundMax.y 600, H 110, moving down at SPEED 5 turns
			// once y passes 480, ten pixels before the edge at 490. Hitting any bound clears
			// fire2.
			if((location.y+(ofset.y*SPEED*2))>(boundMax.y-H)|(location.y+(ofset.y*SPEED*2))<boundMin.y){if (boundStop){SPEED=0;}else{ofset.y=-ofset.y;}fire2=false;}
            if((location.x+(ofset.x*SPEED*2))>(boundMax.x-W)|(location.x+(ofset.x*SPEED*2))<boundMin.x){if (boundStop){SPEED=0;}else{ofset.x=-ofset.x;fire2=false;
			// A horizontal bounce rebuilds the drawn bitmap so the picture faces the new way.
			bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub,  Math.round(W*getScaledX()), Math.round(H*getScaledY()), false);}}
			}
		
		public boolean outBound(PointF boundMin, PointF boundMax){
			// The unit counts as out only when wholly past a bound: its top-left past the maximum,
			// or its far edge before the minimum.
			return (location.y>boundMax.y | location.y<boundMin.y-H | location.x>boundMax.x | location.x<boundMin.x-W); 
		}
		
		public boolean outBound(){
			return (location.y>boundMax.y | location.y<boundMin.y-H | location.x>boundMax.x | location.x<boundMin.x-W); 
		}
		
		public void doDraw(Canvas canvas) {
			// Facing updates only while the unit moves horizontally.
			if (ofset.x!=0) {
			if (SPEED!=0){directSpeed=SPEED/Math.abs(SPEED);}
			
			// rescale the bitmap when the horizontal direction changes
			if (directScaled!=ofset.x|boundStop)
                     {directScaled=ofset.x;
                     bitmapSubScaled = Bitmap.createScaledBitmap(bitmapSub,  Math.round(W*getScaledX()), Math.round(H*getScaledY()), false);
		    }
			}
			if (rebound) {rebound();}
			// Example: gsize 2.2 and SPEED 3 give round(6.6) = 7 px per ofset unit; with gsize
			// below 1 the step stays at SPEED.
			if (!lockX){this.location.x += ofset.x * Math.round(SPEED*(gsize>1?gsize:1));}
			if (!lockY){this.location.y += ofset.y * Math.round(SPEED*(gsize>1?gsize:1));}
		
			  canvas.drawBitmap(bitmapSubScaled, this.location.x+ofsetX, this.location.y+ofsetY, null);
			  // life bar
			  if(this.showLife&!this.lost){
				// The red bar spans the width inset by sizeLifeLineW on both sides at height
				// H*hline. The grey part covers armor/armorsize of it, from the left when facing
				// matches speed and from the right otherwise: W 100, inset 18 and half armor give
				// 32 px of grey.
				float x1=this.location.x+sizeLifeLineW;
				float y1=this.location.y+H*hline-sizeLifeLineH;
				float x2=this.location.x-sizeLifeLineW+W;
				float y2=this.location.y+H*hline+sizeLifeLineH;
                canvas.drawRect(x1, y1, x2, y2, paintLife2);
                if ( this.directSpeed*this.directScaled>0){
                	float x3=this.location.x+sizeLifeLineW;
    				float y3=this.location.y+H*hline-sizeLifeLineH;
    				float x4=this.location.x+(W-sizeLifeLineW*2)*(this.armor/this.armorsize)+sizeLifeLineW;
    				float y4=this.location.y+H*hline+sizeLifeLineH;
                canvas.drawRect(x3, y3, x4, y4, paintLife1);}
                              else{
                	float x3=this.location.x+W-sizeLifeLineW-(W-sizeLifeLineW*2)*(this.armor/this.armorsize);
    				float y3=this.location.y+H*hline-sizeLifeLineH;
    				float x4=this.location.x+W-sizeLifeLineW;
    				float y4=this.location.y+H*hline+sizeLifeLineH;
    		    	canvas.drawRect(x3, y3, x4, y4, paintLife1);}}
		}
	}
}
