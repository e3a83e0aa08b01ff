/*
 * A square custom View that draws one bitmap turned about a pivot and animates it by adding a
 * per-frame step to its angle on every onDraw. It keeps redrawing while the rotating flag is set.
 * applyFriction shrinks the step until it falls under 0.01 degrees; stopRotating then clears it
 * and may notify a listener. The SwipeDetector touch listener lets a finger on either end of the
 * bitmap turn it directly and fling it on release. A finger elsewhere becomes an obstacle that the
 * spinning bitmap bounces off. A MediaPlayer, guarded by the sync lock, plays a tick on a
 * background thread each time the angle crosses a segment border.
 */
package com.norvaro.pica.views;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.norvaro.pica.R;

public class SpinningDrawableView extends View {
    /**
     * Largest step, in degrees per frame, that a release in SwipeDetector can set; faster flings
     * are clamped to plus or minus this value.
     */
    public static final float MAX_ROTATION_DEGREES = 60f;
    public static final float MIN_ROTATION_DEGREES = 0;
    private static final float ONE_ROTATE_ANGLE = -127.7203f ;
    /**
     * Half-width in degrees of the arc around each end of the bitmap that counts as touching it;
     * the bounce code also uses it as the distance from an end to its leading edge.
     */
    private static final float ARC_OF_TOLERANCE = 30f;
    /**
     * Used only inside applyFriction, where it is multiplied by 0.015, so each reduced frame
     * removes 0.75% of the step's size.
     */
    private static final float FRICTION = 0.5f;
    /**
     * Share of the step kept after a bounce, with the sign flipped; a step of 10 becomes -2.
     */
    private static final float BOUNCE_ENERGY_COEFFICIENT = 0.2f;
    /**
     * In degrees per millisecond, the unit that calculateAngularVelocity returns.
     */
    private static final float VELOCITY_MAX = 1.0f;   //最大速度
    private static final float DEGREES_PER_PERIOD = 360f;
    private static final float DEGREES_PER_HALF_PERIOD = 180f;
    private static final float DEGREES_PER_THREE_QUARTER_PERIOD = 270f;
    private static final float DEGREES_PER_QUARTER_PERIOD = 90f;
    /**
     * Result of isInTouchWithObject, kept in touchState from ACTION_DOWN until ACTION_UP.
     */
    private static final int TOUCH_NOT = 0;
    private static final int TOUCH_TOP = 1;
    private static final int TOUCH_BOTTOM = 2;
    private static final String TAG = "SpinningDrawableView";
    /**
     * Static, so every instance shares one Matrix; onDraw resets it before each use.
     */
    private static Matrix matrix = new Matrix();
    /**
     * Current angle in degrees. The plain update path keeps it at or below zero, while the
     * obstacle path wraps it into [0, 360), so readers must accept either sign.
     */
    public float rotationDegrees = 0;
    /**
     * Fractions of the bitmap's width and height that place the pivot; setDrawable turns them into
     * the pixel values below.
     */
    private float rotationPivotXCoefficient = 0.5f;
    private float rotationPivotYCoefficient = 0.5f;
    private int rotationPivotX;
    private int rotationPivotY;
    private boolean rotating = false;
    /**
     * Chosen on ACTION_DOWN, and it decides how every later MOVE and the UP of the same gesture
     * are handled.
     */
    private int touchState;
    /**
     * True while a finger is down away from both ends; updateRotationDegree then treats
     * succeedingAngle as a wall.
     */
    private boolean obstacleExists = false;
    /**
     * -1 means no resource; an id read from XML is decoded in onMeasure once a measured width
     * exists.
     */
    private int drawableId = -1;
    private BitmapDrawable drawable = null;
    /**
     * The two most recent touch samples; a time of -1 means that sample is absent, and no fling
     * happens without formerTime.
     */
    private float formerAngle = 0f;
    private long formerTime = -1;
    private float succeedingAngle = 0f;
    private long succeedingTime = -1;
    /**
     * Scratch values for the bounce test: angle1 is the leading edge of the top end, angle2 the
     * finger, angle3 the leading edge of the bottom end.
     */
    private float angle1;
    private float angle2;
    private float angle3;
    /**
     * Step set by doSpin; applyFriction compares the step against it with == to hold friction off
     * until the angle nears startAngle.
     */
    private float firstAngle = -14.4678f;  //转动的起始步长
    private float startAngle = 0.0f;
    /**
     * When false, applyFriction never shrinks the step and the stop listener is never called.
     */
    public boolean needReduce = false;
    private OnStartRotatingListener onStartRotatingListener;
    private OnStopRotatingListener onStopRotatingListener;
    /**
     * Degrees added to rotationDegrees on each frame; its sign gives the direction.
     */
    public float rotationStepDegrees;
    private float pointerAngle = 18;    //指针在圆内的角度
    private float segmentAngle = 36;    //每一块的角度
    private int nSegNum = 10;   //块数
    private MediaPlayer mediaPlayer = null;
    /**
     * Lock for every use of mediaPlayer, which is touched from the UI thread and from the tick
     * threads.
     */
    private final Object sync = new Object();

    /**
     * This constructor skips init, so no drawable is read from attributes here.
     */
    public SpinningDrawableView(Context context) {
        super(context);
        initMediaPlayer(context);
    }

    public SpinningDrawableView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initMediaPlayer(context);
        init(attrs);
    }

    public SpinningDrawableView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
        // Runs a second time after this(...); initMediaPlayer releases the player just created and
        // makes a new one.
        initMediaPlayer(context);
    }

    public void setSegmentNum(int nNum) {
        // Keeps both angles consistent with the count: 8 segments give segmentAngle 45 and
        // pointerAngle 22.5.
        nSegNum = nNum;
        segmentAngle = 360f / nSegNum;
        pointerAngle = 180f / nSegNum;
    }

    private void initMediaPlayer(Context context) {
        // Any earlier player is released before a new one is created, so at most one is held.
        synchronized (sync) {
            stopPlaying();
            mediaPlayer = MediaPlayer.create(context, R.raw.wheelsound);
        }
    }

    private void stopPlaying() {
        synchronized (sync) {
            if ( mediaPlayer != null ) {
                if ( mediaPlayer.isPlaying() ) {
                    mediaPlayer.stop();
                }
                // After release the field is set to null, and onDraw's tick threads reach it only
                // inside their try block.
                mediaPlayer.release();
                mediaPlayer = null;
            }
        }
    }

    private int segmentIndex(float degrees) {
        // Java's % keeps the sign of the dividend, hence the correction below: degrees -10 with
        // pointerAngle 18 gives -28, then 332, then index 9 of 10.
        float offset = (degrees - pointerAngle) % DEGREES_PER_PERIOD;
        if (offset < 0) {
            offset += DEGREES_PER_PERIOD;
        }
        return (int) (offset / segmentAngle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        // Both sides take the smaller one, so the view is always square.
        height = Math.min(width, height);
        width = height;
        setMeasuredDimension(width, height);
        // The bitmap is scaled by the measured width, so it can only be loaded here, once; the
        // null check stops a reload on every later measure.
        if (drawableId != -1 && drawable == null) {
            setResourceDrawable(drawableId);
        }
    }

    private void init(AttributeSet attrs) {
        TypedArray typedArray = getContext().obtainStyledAttributes(attrs, R.styleable.spinthebottle);
        // Reads index 0 of the styleable array, with -1 when the attribute is absent; the
        // TypedArray must be recycled after reading.
        drawableId = typedArray.getResourceId(0, -1);
        typedArray.recycle();
    }

    private DisplayMetrics initializeMetrics() {
        DisplayMetrics metrics = new DisplayMetrics();
        ((Activity) getContext()).getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Releases the player; nothing here creates it again if the view is reattached.
        stopPlaying();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (drawable != null) {
            // The angle before this frame's update, kept so the tick test below can compare
            // segments.
            float preRotationDegress = rotationDegrees;
            synchronized (this) {
                updateRotationDegree();
            }
            matrix.reset();
            matrix.setRotate(rotationDegrees, rotationPivotX, rotationPivotY);
            // Plays the tick when the pointer crosses a segment border. The angle, offset by
            // pointerAngle, is brought into [0, 360) first, so the quotient changes each time it
            // passes a multiple of segmentAngle. For example, with 10 segments, going from 53 to
            // 55 gives 35/36 = 0 and 37/36 = 1, so it ticks.
            if (segmentIndex(rotationDegrees) != segmentIndex(preRotationDegress))
            {
                // A new thread per tick. The sync lock serializes them, and a sound already
                // playing is rewound to restart it rather than stacked.
                Thread thread = new Thread(new Runnable() {    //通过开辟新的线程使音频和转动能同时进行。
                    @Override
                    public void run()
                    {
                        synchronized (sync) {
                            try {
                                if ( mediaPlayer.isPlaying() ) {
                                    mediaPlayer.seekTo(0);
                                }
                                else {
                                    mediaPlayer.seekTo(0);
                                    mediaPlayer.start();
                                }
                            }
                            catch (Exception e)  {
                                e.printStackTrace();
                            }
                        }
                    }
                });
                thread.start();
            }
            // The bitmap is drawn at the view's origin, turned about the pivot in bitmap pixels.
            canvas.drawBitmap(drawable.getBitmap(), matrix, null);
            // Asking for another draw is what drives the animation; it ends once stopRotating
            // clears the flag.
            if (rotating) {
                invalidate();
            }
        }
    }

    /**
     * Advances rotationDegrees by one step. While a finger is an obstacle, it first checks whether
     * this step would carry either end's leading edge past the finger; if so, it parks that edge
     * on the finger and reverses the step at 20%.
     */
    private void updateRotationDegree() {
        if (obstacleExists) {
            if (rotationStepDegrees > 0) {
                angle1 = (rotationDegrees + ARC_OF_TOLERANCE) % DEGREES_PER_PERIOD;
                angle2 = succeedingAngle;
                angle3 = (rotationDegrees + ARC_OF_TOLERANCE + DEGREES_PER_HALF_PERIOD)
                        % DEGREES_PER_PERIOD;
                // Prevents the comparison from straddling 0/360 by shifting all three angles by
                // 90. With edge 350, finger 10 and step 30, the edge becomes 80 and the finger
                // 100, which lies inside 80 to 110, so it bounces.
                if (angle2 < DEGREES_PER_QUARTER_PERIOD
                        && (angle1 >= DEGREES_PER_THREE_QUARTER_PERIOD
                        || angle3 >= DEGREES_PER_THREE_QUARTER_PERIOD)) {
                    angle1 += DEGREES_PER_QUARTER_PERIOD;
                    angle1 %= DEGREES_PER_PERIOD;
                    angle3 += DEGREES_PER_QUARTER_PERIOD;
                    angle3 %= DEGREES_PER_PERIOD;
                    angle2 += DEGREES_PER_QUARTER_PERIOD;
                }

                // The top end hits; with the finger at 100 the angle becomes 70, so its edge rests
                // on the finger.
                if (angle2 > angle1 && angle2 < angle1 + rotationStepDegrees) {
                    rotationDegrees = succeedingAngle - ARC_OF_TOLERANCE;
                    rotationDegrees += (rotationDegrees < 0 ? DEGREES_PER_PERIOD : 0);
                    rotationStepDegrees = -rotationStepDegrees * BOUNCE_ENERGY_COEFFICIENT;
                } else if (angle2 > angle3 && angle2 < angle3 + rotationStepDegrees) {
                    rotationDegrees = (succeedingAngle - ARC_OF_TOLERANCE + DEGREES_PER_HALF_PERIOD)
                            % DEGREES_PER_PERIOD;
                    rotationStepDegrees = -rotationStepDegrees * BOUNCE_ENERGY_COEFFICIENT;
                } else {
                    // No hit this frame: advance, wrap into [0, 360), then slow down.
                    rotationDegrees += rotationStepDegrees;
                    if (rotationDegrees < 0) {
                        rotationDegrees = DEGREES_PER_PERIOD + rotationDegrees;
                    } else {
                        rotationDegrees %= DEGREES_PER_PERIOD;
                    }
                    applyFriction();
                }
            } else if (rotationStepDegrees < 0) {
                // Mirror of the positive case: the leading edge now trails the angle by
                // ARC_OF_TOLERANCE, and a step below zero reaches downward.
                angle1 = (rotationDegrees - ARC_OF_TOLERANCE);
                angle1 += (angle1 < 0 ? DEGREES_PER_PERIOD : 0);
                angle2 = succeedingAngle;
                angle3 = (rotationDegrees - ARC_OF_TOLERANCE + DEGREES_PER_HALF_PERIOD)
                        % DEGREES_PER_PERIOD;
                if (angle2 > DEGREES_PER_THREE_QUARTER_PERIOD
                        && (angle1 < DEGREES_PER_QUARTER_PERIOD
                        || angle3 < DEGREES_PER_QUARTER_PERIOD)) {
                    angle2 += DEGREES_PER_QUARTER_PERIOD;
                    angle2 %= DEGREES_PER_PERIOD;
                    angle1 += DEGREES_PER_QUARTER_PERIOD;
                    angle3 += DEGREES_PER_QUARTER_PERIOD;
                }

                // With a negative step, angle1 plus the step lies below angle1, so the finger is
                // hit when it sits between them.
                if (angle2 < angle1 && angle2 > angle1 + rotationStepDegrees) {
                    rotationDegrees = (succeedingAngle + ARC_OF_TOLERANCE) % DEGREES_PER_PERIOD;
                    rotationStepDegrees = -rotationStepDegrees * BOUNCE_ENERGY_COEFFICIENT;
                } else if (angle2 < angle3 && angle2 > angle3 + rotationStepDegrees) {
                    rotationDegrees = (succeedingAngle + ARC_OF_TOLERANCE + DEGREES_PER_HALF_PERIOD)
                            % DEGREES_PER_PERIOD;
                    rotationStepDegrees = -rotationStepDegrees * BOUNCE_ENERGY_COEFFICIENT;
                } else {
                    rotationDegrees += rotationStepDegrees;
                    if (rotationDegrees < 0) {
                        rotationDegrees = DEGREES_PER_PERIOD + rotationDegrees;
                    } else {
                        rotationDegrees %= DEGREES_PER_PERIOD;
                    }
                    applyFriction();
                }
            }
        } else {
            // Wraps without an obstacle: -350 with step -20 gives -370, which becomes -10; a
            // result of 5 becomes -355.
            rotationDegrees += rotationStepDegrees;
            if (rotationDegrees > 0) {
                rotationDegrees -= DEGREES_PER_PERIOD;
            } else {
                while (rotationDegrees < -DEGREES_PER_PERIOD) {
                    rotationDegrees += DEGREES_PER_PERIOD;
                }
            }
            applyFriction();
        }
    }

    /**
     * Ends the spin once the step's size falls under 0.01. Otherwise, when needReduce is set, it
     * removes 0.75% of the step each frame, so 20 becomes 19.85. From 14.4678 it takes about 967
     * frames to stop. While the step still equals firstAngle, friction waits until the angle is
     * within 5 degrees of startAngle; the first cut then breaks that equality.
     */
    private void applyFriction() {
        if (rotationStepDegrees != 0) {
            if (Math.abs(rotationStepDegrees) < 0.01f) {
                stopRotating();
            } else {
                float fudgeFactor = 0;
                if (needReduce) {
                    if (rotationStepDegrees == firstAngle) {
                        if (Math.abs(rotationDegrees - startAngle) < 5) {
                            fudgeFactor = (Math.abs(rotationStepDegrees) * FRICTION * 0.015f);
                        }
                    } else {
                        fudgeFactor = (Math.abs(rotationStepDegrees) * FRICTION * 0.015f);
                    }
                }
                if (rotationStepDegrees > 0) {
                    rotationStepDegrees -= fudgeFactor;
                } else {
                    rotationStepDegrees += fudgeFactor;
                }
            }
        }
    }

    public void setBitmap(Bitmap bitmap, boolean isBitmapAdjustable) {
        setDrawable(new BitmapDrawable(bitmap), isBitmapAdjustable);
    }

    public void setDrawable(BitmapDrawable bitmapDrawable, boolean isBitmapAdjustable) {
        // The old bitmap is recycled, so a bitmap passed in earlier must not be used by the caller
        // afterwards.
        if (drawable != null) {
            if (drawable.getBitmap() != null) {
                drawable.getBitmap().recycle();
            }
            drawable.setCallback(null);
            unscheduleDrawable(drawable);
            drawable = null;
            System.gc();
        }

        Bitmap currentBitmap = bitmapDrawable.getBitmap();
        if (currentBitmap != null) {
            int width = getMeasuredWidth();
            int height = getMeasuredHeight();

            // Crops from the top-left corner to the measured size; Bitmap.createBitmap needs that
            // size to be positive and to fit inside the source.
            if (isBitmapAdjustable && (currentBitmap.getWidth() != width || currentBitmap.getHeight() != height)) {
                currentBitmap = Bitmap.createBitmap(currentBitmap, 0, 0, width, height);
                drawable = new BitmapDrawable(currentBitmap);
                drawable.setCallback(this);
                bitmapDrawable.getBitmap().recycle();
                bitmapDrawable.setCallback(null);
                unscheduleDrawable(bitmapDrawable);
                bitmapDrawable = null;
                System.gc();
            } else {
                drawable = bitmapDrawable;
                drawable.setCallback(this);
            }
            // Recomputed from the new bitmap, so with 0.5 the pivot is its centre.
            rotationPivotX = (int) (drawable.getBitmap().getWidth() * rotationPivotXCoefficient);
            rotationPivotY = (int) (drawable.getBitmap().getHeight() * rotationPivotYCoefficient);
        }
        // A null bitmap leaves drawable null, and onDraw then draws nothing.
        invalidate();
    }

    public void setResourceDrawable(int drawableResourceId){
        // Storing the id, with drawable set by setBitmap, keeps onMeasure from loading it again.
        drawableId = drawableResourceId;
        BitmapFactory.Options options = new BitmapFactory.Options();
        int dimension = getImageDimension(drawableResourceId);
        DisplayMetrics metrics = initializeMetrics();
        options.inJustDecodeBounds = false;
        options.inSampleSize = 1;
        options.inScaled = true;
        // Scales by the measured width over the image's larger side: with a view 500 wide, an
        // image whose larger side is 1000 and 480 dpi, the target is 240 dpi against an inDensity
        // of 480, half size.
        options.inTargetDensity = (int) (metrics.densityDpi * calculateFrameAndDrawableRatioCoefficient(getMeasuredWidth(), dimension));
        options.inPurgeable = false;
        options.inDensity = metrics.densityDpi;
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), drawableId ,options);
        setBitmap(bitmap,false);
    }

    private int getImageDimension(int drawableResourceId) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding returns no bitmap but fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(getResources(), drawableResourceId, options);
        return Math.max(options.outWidth, options.outHeight);
    }

    private float calculateFrameAndDrawableRatioCoefficient(int preferredDimension, int dimension) {
        return (float) preferredDimension / dimension;
    }

    public void setRotationStepDegrees(float rotationStepDegrees) {
        this.rotationStepDegrees = rotationStepDegrees;
    }

    private float getRotationStepDegrees() {
        return rotationStepDegrees;
    }

    /**
     * Sets the angle and zeroes the step but leaves the rotating flag untouched.
     */
    public void rotateTo(float degrees) {
        rotationDegrees = degrees;
        this.rotationStepDegrees = 0;
        invalidate();
    }

    //  index: 目标块的序号
    public void doSpin(int index) {
        // Each index moves the start back one segment, then the value is lifted to -360 or above.
        // With 10 segments, index 3 gives -358.2797 and stays; index 5 gives -430.2797, which
        // becomes -70.2797.
        startAngle = -232.2797f - index * 360f / nSegNum - pointerAngle;
        while ( startAngle < -360 )
            startAngle += 360;
        setRotationStepDegrees(firstAngle);
        startRotating();
    }
    public void startRotating() {
        // The flag must be set before invalidate so onDraw keeps scheduling frames.
        rotating = true;
        if (onStartRotatingListener != null) {
            // The listener receives the current step, not an angle.
            onStartRotatingListener.onStart(getRotationStepDegrees());
        }
        invalidate();
    }

    public void stopRotating() {
        rotationStepDegrees = 0;
        // Fires only if a spin was running and needReduce is set; clearing rotating afterwards
        // keeps a second call silent.
        if (rotating && onStopRotatingListener != null && needReduce) {
            onStopRotatingListener.onStop(rotationDegrees);
        }
        rotating = false;
    }
    /**
     * Returns degrees per millisecond between the last two samples, with the difference wrapped
     * into [-180, 180] so it goes the short way round. From 350 to 10 gives -340, wrapped to 20;
     * over 40 ms that is 0.5.
     */
    private float calculateAngularVelocity() {
        float angularVelocity = 0;
        if (formerTime != -1) {
            float alpha = succeedingAngle - formerAngle;
            if (alpha < -DEGREES_PER_HALF_PERIOD) {
                alpha += DEGREES_PER_PERIOD;
            } else if (alpha > DEGREES_PER_HALF_PERIOD) {
                alpha -= DEGREES_PER_PERIOD;
            }
            float delta = succeedingTime - formerTime;
            angularVelocity = alpha / delta;
        }
        return angularVelocity;
    }

    /**
     * Each touch position becomes a clockwise angle from the top of the view. x and y are taken
     * from the centre with y pointing up; negating atan2's degrees and adding 90 maps a touch
     * straight above to 0 and one to the right to 90. The bottom-end cases subtract 90 instead,
     * giving the point opposite the finger, so that end follows it.
     */
    class SwipeDetector implements View.OnTouchListener {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    touchState = isInTouchWithObject(event);
                    switch (touchState) {
                        case TOUCH_BOTTOM: {
                            stopRotating();
                            float x = event.getX() - getWidth() / 2;
                            float y = -(event.getY() - getHeight() / 2);
                            succeedingAngle = -(float) Math.toDegrees(Math.atan2(y, x)) - DEGREES_PER_QUARTER_PERIOD;
                            succeedingAngle += succeedingAngle < 0 ? DEGREES_PER_PERIOD : 0;
                            succeedingTime = System.currentTimeMillis();
                            rotateTo(succeedingAngle);
                            break;
                        }
                        // Does not stop the spin; the finger becomes the wall tested in
                        // updateRotationDegree.
                        case TOUCH_NOT: {
                            float x = event.getX() - getWidth() / 2;
                            float y = -(event.getY() - getHeight() / 2);
                            succeedingAngle = -(float) Math.toDegrees(Math.atan2(y, x)) + DEGREES_PER_QUARTER_PERIOD;
                            succeedingAngle += succeedingAngle < 0 ? DEGREES_PER_PERIOD : 0;
                            succeedingTime = System.currentTimeMillis();
                            obstacleExists = true;
                            break;
                        }
                        case TOUCH_TOP: {
                            stopRotating();
                            float x = event.getX() - getWidth() / 2;
                            float y = -(event.getY() - getHeight() / 2);
                            succeedingAngle = -(float) Math.toDegrees(Math.atan2(y, x)) + DEGREES_PER_QUARTER_PERIOD;
                            succeedingAngle += succeedingAngle < 0 ? DEGREES_PER_PERIOD : 0;
                            succeedingTime = System.currentTimeMillis();
                            rotateTo(succeedingAngle);
                            break;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_MOVE: {
                    switch (touchState) {
                        case TOUCH_BOTTOM: {
                            formerAngle = succeedingAngle;
                            formerTime = succeedingTime;
                            float x = event.getX() - getWidth() / 2;
                            float y = -(event.getY() - getHeight() / 2);
                            succeedingAngle = -(float) Math.toDegrees(Math.atan2(y, x)) - DEGREES_PER_QUARTER_PERIOD;
                            succeedingAngle += succeedingAngle < 0 ? DEGREES_PER_PERIOD : 0;
                            succeedingTime = System.currentTimeMillis();
                            rotateTo(succeedingAngle);
                            break;
                        }
                        case TOUCH_NOT: {
                            formerAngle = succeedingAngle;
                            formerTime = succeedingTime;
                            float x = event.getX() - getWidth() / 2;
                            float y = -(event.getY() - getHeight() / 2);
                            succeedingAngle = -(float) Math.toDegrees(Math.atan2(y, x)) + DEGREES_PER_QUARTER_PERIOD;
                            succeedingAngle += succeedingAngle < 0 ? DEGREES_PER_PERIOD : 0;
                            succeedingTime = System.currentTimeMillis();
                            obstacleExists = true;
                            break;
                        }
                        case TOUCH_TOP: {
                            formerAngle = succeedingAngle;
                            formerTime = succeedingTime;
                            float x = event.getX() - getWidth() / 2;
                            float y = -(event.getY() - getHeight() / 2);
                            succeedingAngle = -(float) Math.toDegrees(Math.atan2(y, x)) + DEGREES_PER_QUARTER_PERIOD;
                            succeedingAngle += succeedingAngle < 0 ? DEGREES_PER_PERIOD : 0;
                            succeedingTime = System.currentTimeMillis();
                            rotateTo(succeedingAngle);
                            break;
                        }
                    }
                    break;
                }
                case MotionEvent.ACTION_UP: {
                    // Lifting the finger removes the wall.
                    if (obstacleExists) {
                        obstacleExists = false;
                    }
                    // Only a drag of an end flings, and it needs at least one MOVE sample. A
                    // velocity of 0.5 gives a step of 30, while 2 is clamped to 60.
                    if (touchState != TOUCH_NOT) {
                        if (formerTime != -1) {
                            float angularVelocity = calculateAngularVelocity();
                            if (angularVelocity > VELOCITY_MAX) {
                                setRotationStepDegrees(MAX_ROTATION_DEGREES);
                            } else if (angularVelocity < -VELOCITY_MAX) {
                                setRotationStepDegrees(-MAX_ROTATION_DEGREES);
                            } else {
                                setRotationStepDegrees(MAX_ROTATION_DEGREES * angularVelocity);
                            }
                            startRotating();
                        }
                    }
                    // Cleared so the next gesture cannot reuse stale samples.
                    formerTime = -1;
                    succeedingTime = -1;
                    break;
                }
                // Other actions, such as cancel, are reported as unhandled.
                default: return false;
            }
            return true;
        }

        /**
         * TOP means within 30 degrees of the current angle. The second test covers the wrap: the
         * touch angle ranges over [-90, 270], so current 355 against touch -5 differs by 360.
         * BOTTOM means within 30 degrees of the opposite point: at angle 0, a touch straight below
         * gives 180 and matches.
         */
        private int isInTouchWithObject(MotionEvent event) {
            float x = event.getX() - getWidth() / 2;
            float y = -(event.getY() - getHeight() / 2);
            float angle = -(float) Math.toDegrees(Math.atan2(y, x)) + DEGREES_PER_QUARTER_PERIOD;
            float currentObjectAngle = rotationDegrees < 0 ? rotationDegrees + DEGREES_PER_PERIOD
                    : rotationDegrees;
            return Math.abs(currentObjectAngle - angle) < ARC_OF_TOLERANCE
                || Math.abs(currentObjectAngle - angle - DEGREES_PER_PERIOD) < ARC_OF_TOLERANCE ? TOUCH_TOP
                : Math.abs((Math.abs(currentObjectAngle - angle) - DEGREES_PER_HALF_PERIOD))
                < ARC_OF_TOLERANCE ? TOUCH_BOTTOM : TOUCH_NOT;
        }
    }

    public void setOnStartRotatingListener(OnStartRotatingListener onStartRotatingListener) {
        this.onStartRotatingListener = onStartRotatingListener;
    }

    public void setOnStopRotatingListener(OnStopRotatingListener onStopRotatingListener) {
        this.onStopRotatingListener = onStopRotatingListener;
    }

    public interface OnStopRotatingListener {
        void onStop(float degrees);
    }

    public interface OnStartRotatingListener {
        void onStart(float degrees);
    }

    /**
     * Sets the step just as setRotationStepDegrees does; it does not start the animation loop.
     */
    public void setRotationSpeed(float rotationStepDegrees) {
        this.rotationStepDegrees = rotationStepDegrees;
    }

    /**
     * May be negative or positive, depending on which update path last ran.
     */
    public float getRotationDegree() {
        return rotationDegrees;
    }
}
