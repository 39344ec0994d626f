/*
 * Handles touches and draws the controls for an on-screen joystick and three fire buttons. onTouch
 * hit-tests each press against square areas around the button centres and the joystick centre, and
 * stores the pointer id that started each press so the matching release is found by id rather than
 * by index. It then calls update to move the joystick knob. Button 1 uses its round on press but
 * calls the fire callback on release, while buttons 2 and 3 fire on press. doDrawJoystick runs
 * refire once per draw as the timing tick for cooldowns and ammo regain, then draws bars from the
 * frem and time fields that the touch methods change.
 */
package com.brisato.airdefence;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;

import java.util.concurrent.Callable;

public class GameControls implements View.OnTouchListener {
    public int idf;
    public int idj;
    /**
     * Rounds are floats so refire can add fractions each tick; the start value is also the
     * maximum, and draw shows the rounded value.
     */
    public float fstart1 = 10, fstart2 = 200, ftotal1 = fstart1, ftotal2 = fstart2, frem2 = fstart2, frem1 = fstart1;
    /**
     * All four centres start at the same point until the setPosition methods move them, so before
     * that one press can hit the joystick and every button at once.
     */
    public float initx = 425, inity = 267, initxf1 = initx, inityf1 = inity, initxf2 = initx, inityf2 = inity,
            initxf3 = initx, inityf3 = inity, touchRadius = 50;
    /**
     * Knob position, kept inside the joystick square by update and reset to the centre when no
     * finger drags.
     */
    public Point _touchingPoint = new Point(Math.round(initx), Math.round(inity));

    public Point _pointerPosition = new Point(220, 150);
    public boolean fire1 = false;
    public boolean fire2 = false;
    public boolean fire3 = false;


    public int downPI = 0; // идентификатор касания
    public int upPI = 0; // идентификатор отпущенного пальца

    boolean inTouch = false;
    public float distance = 0.0f;
    private Boolean _dragging = false;// признак перемещения
    public boolean dragFire = false; // признак стрельбы "зажатой"
    public boolean useJoystick=true;
    public Vibrator vb = null;
    /**
     * True while a finger holds the joystick; it switches the joystick background to the yellow
     * bitmap.
     */
    public boolean jt = false;
    /**
     * refire clears each flag once its timer is zero; while a flag is true, onTouch skips that
     * button's hit test.
     */
    public boolean ft1=false,ft2=false,ft3=false;
    public boolean useVibrate=true;
    /**
     * Half the side of each fire button's square hit area, in pixels.
     */
    public int interval=50;
    /**
     * time1 to time3 are cooldown ticks counted down by refire; time0 counts up the hold meter for
     * button 1.
     */
    public int time1=0,time2=0,time3=0,time0=0;
    public float size=1.0f;


    public boolean touchFire = false; //признак "вышло толчковое обновление"
    /**
     * Ticks taken per refire call; every timer step and regain amount scales with it.
     */
    public int dec=1;
    public float refire1=1000,refire2=500,refire0=300,
                 radiusFire=80;

    public Paint paint = new Paint();
    public Paint paintFire=new Paint(), paintTxt=new Paint(), paintFireFull=new Paint();

    Callable<Boolean> _fire;
    public Context ctx;

    /**
     * -1 means no finger owns the control; ids stay stable for as long as a finger stays down.
     */
    private int idDragPointer=-1, idFirePointer3=-1, idFirePointer2=-1, idFirePointer1=-1;

    public GameControls(Callable<Boolean> fire, Context _ctx, Vibrator ivb, float isize) {


        _fire = fire;
        ctx=_ctx;
        vb = ivb;
        reSize(isize);

        // touchRadius is scaled only here, while reSize rescales only interval, so a later reSize
        // leaves the joystick area and text size unchanged.
        touchRadius*=isize;



        paint.setColor(Color.RED);
        paintFire.setStrokeWidth(5.0f);
        paintFire.setColor(Color.RED);
        paintTxt.setTextSize(20.0f*isize);
        paintFireFull.setColor(Color.GREEN);
        size=isize;
    }

    //Масштабирование
    public void reSize(float isize){
        // For example, a size of 0.75 gives round(37.5) = 38 pixels.
        interval=Math.round(50*isize);
    }


    //Одиночный выстрел
    public void touchFire1(){

        // Rounding decides when the ammo is empty: 0.4 becomes -0.6, which rounds to -1, so frem1
        // is set to 0 and a cooldown of refire1 ticks starts.
        frem1-=1;
        if (Math.round(frem1)<=0){
            frem1=0;
            time1=Math.round(refire1);
        }
        paintFire.setColor(Color.RED);
        // Starts the hold meter from zero; it fills until untouchFire1 clears dragFire.
        dragFire=true;
        time0=0;
    }

    /**
     * Fires at once on press and uses one round; at zero it starts a refire2-tick cooldown.
     */
    public void touchFire2(){

        fire2=true;
        frem2-=1;
        if (Math.round(frem2)<=0){
            frem2=0;
            time2=Math.round(refire2);
        }

        if ((vb != null) &useVibrate) {
            vb.vibrate(50);
        }
        // The callback's result is ignored and any exception it throws is dropped, so a failed
        // shot still uses a round.
        try {
            _fire.call();
        } catch (Exception e) {
        }
    }

    /**
     * Has no ammo: each press only sets a 10-tick timer, which its bar shows.
     */
    public void touchFire3(){

        fire3=true;
        time3=10;
        if (vb!=null&useVibrate) vb.vibrate(50);
        try {
            _fire.call();
        } catch (Exception e) {
        }
    }

    /**
     * The shot for button 1 happens here, on release.
     */
    public void untouchFire1(){
        fire1=true;
        if (vb!=null&useVibrate) vb.vibrate(50);
        try {
            _fire.call();
        } catch (Exception e) {
        }
        dragFire=false;
    }

    public void untouchFire2(){
        fire2=false;

    }

    public void untouchFire3(){
        fire3=false;
    }



    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // получаем маску события
        int pointerIndex = event.getActionIndex();
        int action = event.getActionMasked();

        // The hit tests are independent, so if areas overlap a single press triggers each control
        // it falls inside.
        if (action == MotionEvent.ACTION_DOWN | action == MotionEvent.ACTION_POINTER_DOWN) {
            // нажатие пальцем
            if (!ft1&event.getX(pointerIndex)<initxf1+interval&event.getX(pointerIndex)>initxf1-interval&event.getY(pointerIndex)<inityf1+interval&event.getY(pointerIndex)>inityf1-interval) {
                idFirePointer1 = event.getPointerId(pointerIndex);
                touchFire1();
            }

            if (!ft2&event.getX(pointerIndex)<initxf2+interval&event.getX(pointerIndex)>initxf2-interval&event.getY(pointerIndex)<inityf2+interval&event.getY(pointerIndex)>inityf2-interval) {
                idFirePointer2 = event.getPointerId(pointerIndex);
                touchFire2();
            }

            if (!ft3&event.getX(pointerIndex)<initxf3+interval&event.getX(pointerIndex)>initxf3-interval&event.getY(pointerIndex)<inityf3+interval&event.getY(pointerIndex)>inityf3-interval) {
                idFirePointer3 = event.getPointerId(pointerIndex);
                touchFire3();
            }

            // The joystick area is a square with sides of 2 * touchRadius, not a circle.
            if (useJoystick&event.getX(pointerIndex)<initx+touchRadius&event.getX(pointerIndex)>initx-touchRadius&event.getY(pointerIndex)>inity-touchRadius&event.getY(pointerIndex)<inity+touchRadius) {
                _dragging = true;
                jt = true;
                if (vb!=null&useVibrate) vb.vibrate(50);

                idDragPointer = event.getPointerId(pointerIndex);
            }

        }

        // событие поднятия одного пальца
        if (action == MotionEvent.ACTION_UP | action == MotionEvent.ACTION_POINTER_UP) {
            // The lifted finger is matched by pointer id against each stored id, so the control it
            // released is freed whichever finger lifts first.
            if (event.getPointerId(pointerIndex)==idFirePointer1){
                untouchFire1();
                idFirePointer1=-1;
            }
            if (event.getPointerId(pointerIndex)==idFirePointer2){
                idFirePointer2=-1;
                untouchFire2();
            }
            if (event.getPointerId(pointerIndex)==idFirePointer3) {
                idFirePointer3 = -1;
                untouchFire3();
            }
            if (event.getPointerId(pointerIndex)==idDragPointer) {
                _dragging = false;
                jt = false;
                idDragPointer = -1;
            }
        }

        //обновляем координаты (для контроллера движений)
        update(event, pointerIndex);

        // Returning true consumes the press, so the view keeps sending this gesture's move and up
        // events here.
        return true;
    }

    /**
     * With dec = 1 and refire2 = 500, button 2 regains 20/500 = 0.04 rounds per tick, one round
     * every 25 ticks; button 1 regains 10/1000 = 0.01, one round every 100 ticks. A round is added
     * only while below the total, so the count can go past it by up to one step.
     */
    public void refire(){

        if (time2<=0)
            if (frem2<ftotal2) frem2+=(12+8*dec)/refire2;
        if (time1<=0)
            if (frem1<ftotal1) frem1+=(6+4*dec)/refire1;
        // During a cooldown, frem1 gains fstart1/refire1 per tick when dec = 1, so the full 1000
        // ticks add back 10, the starting load; frem2 gets 200/500 = 0.4 per tick in the same way.
        if (time1>0) {
            time1 -= dec;
            time1 = (time1 < 0) ? 0 : time1;
            frem1+=fstart1*dec*(1+(float) (dec-1)/2)/refire1; } else ft1=false;
        if (time2>0) {
            time2 -= dec;
            time2 = (time2 < 0) ? 0 : time2;

            frem2+=fstart2*dec*(1+(dec-1)/2.0f)/refire2;} else ft2=false;
        if (time3>0) {time3 -= dec;
            time3=(time3<0)?0:time3;} else ft3=false;
        // The meter goes up by 2 per call whatever dec is, and is capped at refire0, so it fills
        // in 150 calls.
        if (time0<refire0 & dragFire) {
            time0+=2;
            time0=(time0>Math.round(refire0))?Math.round(refire0):time0;
        }

    }

    /**
     * Every size and offset here comes from the joystick background bitmap.
     */
    public void doDrawJoystick(Canvas canvas, GameJoystick _joystick) {


        if (useJoystick) {

            canvas.drawBitmap(jt ? _joystick.get_joystickBgYel() : _joystick.get_joystickBg(), initx - _joystick.get_joystickBg().getWidth() / 2, inity - _joystick.get_joystickBg().getHeight() / 2, null);
            canvas.drawBitmap(_joystick.get_joystick(), _touchingPoint.x - _joystick.get_joystick().getWidth() / 2, _touchingPoint.y - _joystick.get_joystick().getHeight() / 2, null);

        }


        // Timers advance only when the controls are drawn, so game timing follows the frame rate.
        refire();


        // Each bar spans centre ± w/2.3, and its right edge is set by f = -1 + 2 * ratio. For
        // example, 100 of 200 rounds gives f = 0, so the bar ends at the centre. During a cooldown
        // the ratio is the timer share, drawn red, and otherwise it is the ammo share, drawn
        // green.
        canvas.drawRect(initxf1-_joystick.get_joystickBg().getWidth()/2.3f,inityf1-_joystick.get_joystickBg().getHeight()/8,initxf1+_joystick.get_joystickBg().getWidth()/2.3f*((time1>0)?-1+2*time1/refire1:-1+2*frem1/ftotal1),inityf1+_joystick.get_joystickBg().getHeight()/8,time1>0?paint:paintFireFull); // утилиты стрельбы
        canvas.drawRect(initxf2-_joystick.get_joystickBg().getWidth()/2.3f,inityf2-_joystick.get_joystickBg().getHeight()/8,initxf2+_joystick.get_joystickBg().getWidth()/2.3f*((time2>0)?-1+2*time2/refire2:-1+2*frem2/ftotal2),inityf2+_joystick.get_joystickBg().getHeight()/8,time2>0?paint:paintFireFull); // утилиты стрельбы
        canvas.drawRect(initxf3-_joystick.get_joystickBg().getWidth()/2.3f,inityf3-_joystick.get_joystickBg().getHeight()/8,initxf3+_joystick.get_joystickBg().getWidth()/2.3f*(-1+2f*time3/10),inityf3+_joystick.get_joystickBg().getHeight()/8,paint); // утилиты стрельбы

        // рисуется поверх ProgressBar-а
        canvas.drawBitmap((fire1|ft1)?_joystick.get_joystickBgRed():_joystick.get_joystickBg(), initxf1-_joystick.get_joystickBg().getWidth()/2, inityf1-_joystick.get_joystickBg().getHeight()/2, null);
        canvas.drawBitmap((fire2|ft2)?_joystick.get_joystickBgRed():_joystick.get_joystickBg(), initxf2-_joystick.get_joystickBg().getWidth()/2, inityf2-_joystick.get_joystickBg().getHeight()/2, null);
        canvas.drawBitmap(ft3?_joystick.get_joystickBgRed():_joystick.get_joystickBg(), initxf3-_joystick.get_joystickBg().getWidth()/2, inityf3-_joystick.get_joystickBg().getHeight()/2, null);

        // Icons are drawn after the backgrounds so they stay visible on top of them.
        canvas.drawBitmap(_joystick.buttonUnTorp, initxf3-_joystick.buttonUnTorp.getWidth()/2, inityf3-_joystick.buttonUnTorp.getHeight()/2, null);
        canvas.drawBitmap(_joystick.buttonBomb, initxf1-_joystick.buttonBomb.getWidth()/2, inityf1-_joystick.buttonBomb.getHeight()/2, null);
        canvas.drawBitmap(_joystick.buttonTorp, initxf2-_joystick.buttonTorp.getWidth()/2, inityf2-_joystick.buttonTorp.getHeight()/2, null);

        // Button 3 has no ammo, so only two counts are drawn.
        canvas.drawText(""+Math.round(frem1),initxf1-_joystick.get_joystickBg().getWidth()/2.4f,inityf1+_joystick.get_joystickBg().getHeight()/9,paintTxt);
        canvas.drawText(""+Math.round(frem2),initxf2-_joystick.get_joystickBg().getWidth()/2.4f,inityf2+_joystick.get_joystickBg().getHeight()/9,paintTxt);



        // The hold meter sits just above button 1's bar and is drawn only while that button is
        // held.
        if (dragFire) canvas.drawRect(initxf1-_joystick.get_joystickBg().getWidth()/2.3f,inityf1-_joystick.get_joystickBg().getHeight()/6*2,initxf1+_joystick.get_joystickBg().getWidth()/2.3f*(-1+2f*time0/refire0),inityf1-_joystick.get_joystickBg().getHeight()/6,paintFire);

    }

    /**
     * The given Point itself becomes _touchingPoint, so later calls to update write into the
     * caller's object.
     */
    public void setPosition(Point p) { initx = p.x; inity = p.y; _touchingPoint=p; }
    public void setPositionFire1(Point p) { initxf1 = p.x; inityf1 = p.y; }
    public void setPositionFire2(Point p) { initxf2 = p.x; inityf2 = p.y; }
    public void setPositionFire3(Point p) { initxf3 = p.x; inityf3 = p.y; }


    /**
     * Knob example with initx = 425 and touchRadius = 50: a finger at x = 500 is clamped to 475.
     */
    public void update(MotionEvent event, int pi) {

        // A move event carries every finger at action index 0, so the drag finger is found by id.
        if (_dragging && event.findPointerIndex(idDragPointer) >= 0) pi = event.findPointerIndex(idDragPointer);

        // If the drag finger is not in this event, pi is still the action index, and this id check
        // stops another finger from moving the knob.
        if (event.getPointerId(pi) == idDragPointer & _dragging) {
            _touchingPoint.x = (int) event.getX(pi);
            _touchingPoint.y = (int) event.getY(pi);

            if (_touchingPoint.x < (initx - touchRadius))
                _touchingPoint.x = Math.round(initx - touchRadius);
            if (_touchingPoint.x > (initx + touchRadius))
                _touchingPoint.x = Math.round(initx + touchRadius);
            if (_touchingPoint.y < (inity - touchRadius))
                _touchingPoint.y = Math.round(inity - touchRadius);
            if (_touchingPoint.y > (inity + touchRadius))
                _touchingPoint.y = Math.round(inity + touchRadius);
        } else if (!_dragging) {
            // When no finger drags, every event snaps the knob back to the joystick centre.
            _touchingPoint.x = (int) (initx);
            _touchingPoint.y = (int) (inity);
        }
    }



}
