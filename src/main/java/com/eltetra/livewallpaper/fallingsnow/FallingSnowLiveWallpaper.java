/*
 * Runs an Android live wallpaper that draws 64 snowflakes falling over a night image stretched to
 * the screen. Engine lifecycle callbacks record the surface size, derive flake sizes and speeds
 * from its larger side, and raise bToInit. drawFrame locks the canvas, calls drawScene, and
 * reposts itself on the shared handler every 40 ms while the engine is visible. drawScene re-seeds
 * the flakes when bToInit is set, draws a cached background bitmap, then moves each flake by the
 * elapsed time, with sway and with a wind taken from the home screen scroll offset.
 */
package com.eltetra.livewallpaper.fallingsnow;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

public class FallingSnowLiveWallpaper extends WallpaperService {

    /**
     * Created without a looper argument, so it binds to the thread that constructs the service,
     * and every frame this engine posts runs there.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new FallingSnowEngine(getResources());
    }

    class FallingSnowEngine extends Engine {
        private final Paint mPaint = new Paint();
        private final Paint mPaintSnowFlake = new Paint();
        private float mOffset;
        private float mTouchX = -1;
        private float mTouchY = -1;
        private long mStartTime;
        private float mCenterX;
        private float mCenterY;
        private float mWidth;
        private float mHeight;
        private SnowFlake[] mSnowFlakes;
        private float mSnowFlakeSizeAdd;
        private float mSnowFlakeSizeMin;
        private float mSnowFlakeSizeRange;
        private float mSnowFlakeSinkSpeed;
        private float mSnowFlakeSwingRange;
        private float mSwingYScale;
        private long mLastTime;
        private float mWindDirection;
        /**
         * Set by most lifecycle callbacks so the next drawScene lays the flakes out again and
         * resets both timestamps; otherwise the first frame after a pause would move flakes by the
         * whole time away.
         */
        private boolean bToInit;
        private static final float PI2 = (float) (2 * Math.PI);

        FallingSnowEngine(Resources r) {
        	mWindDirection = 0.0f;
        	bToInit = true;
            bNight = BitmapFactory.decodeResource(r, R.drawable.night);
            bBackground = null;
        	// The 64 slots match the 8 x 8 start grid in drawScene.
        	mSnowFlakes = new SnowFlake[64];

            Paint p = mPaint;
            p.setColor(0xffffffff);
            p.setAntiAlias(true);
            p.setStrokeWidth(2);
            p.setStrokeCap(Paint.Cap.ROUND);
            p.setStyle(Paint.Style.STROKE);

            Paint p2 = mPaintSnowFlake;
            p2.setColor(0xffffffff);
            p2.setAntiAlias(false);
            p2.setStrokeWidth(2);
            p2.setStrokeCap(Paint.Cap.ROUND);
            p2.setStyle(Paint.Style.FILL);
            // Star-shaped flakes are drawn as text, so this paint needs a typeface, loaded here
            // from an asset font.
            p2.setTypeface(Typeface.createFromAsset(getAssets(), "Tuffy.ttf"));
            
            for (int i = 0, j = mSnowFlakes.length; i < j; ++i){
            	mSnowFlakes[i] = new SnowFlake();
            }

            mStartTime = SystemClock.elapsedRealtime();
            mLastTime = mStartTime;
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            bToInit = true;
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            mHandler.removeCallbacks(mDrawFrame);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            // Only a change from hidden to visible re-seeds; a repeated visible call keeps the
            // flakes where they are.
            if (visible && !this.mVisible)
            {
            	bToInit = true;
            }
        	mVisible = visible;
            if (visible) {
                drawFrame();
            } else {
                mHandler.removeCallbacks(mDrawFrame);
            	bToInit = true;
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            bToInit = true;
            mCenterX = width/2.0f;
            mCenterY = height/2.0f;
            mWidth = width;
            mHeight = height;
            float biggest = width > height ? width : height; 
            // Every flake measure scales with the larger side; for 1080 x 1920, biggest is 1920,
            // giving a size range of 24, an add of 18, a minimum of 6, a sink speed and swing
            // range of 38.4, and a Y swing scale of 0.0024.
            mSnowFlakeSizeRange = biggest*0.0125f;
            mSnowFlakeSizeAdd = mSnowFlakeSizeRange * 0.75f;
            // The minimum is a quarter of the range, so new sizes fall in [min, min + add), that
            // is [6, 24) in the example.
            mSnowFlakeSizeMin = mSnowFlakeSizeRange - mSnowFlakeSizeAdd;
            mSnowFlakeSinkSpeed = biggest*0.020f;
            mSnowFlakeSwingRange = biggest*0.020f;
            mSwingYScale = biggest*0.00000125f;
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            bToInit = true;
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            this.mVisible = false;
        	mHandler.removeCallbacks(mDrawFrame);
            bToInit = true;
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xStep, float yStep, int xPixels, int yPixels) {
            mOffset = xOffset;
            // Maps the scroll offset to a sideways drift: offset 0 gives +48, 0.5 gives 0, and 1
            // gives -48 pixels per time unit of drawScene.
            mWindDirection = -((xOffset - 0.5f) * 96.0f);
            drawFrame();
        }

        /*
         * Store the position of the touch event
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
            // Coordinates are kept only while a finger moves; any other action sets both back to
            // -1.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                mTouchX = event.getX();
                mTouchY = event.getY();
            } else {
                mTouchX = -1;
                mTouchY = -1;
            }
            super.onTouchEvent(event);
        }

        /*
         * Draw one frame of the snow and schedule the next one
         */
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
                c = holder.lockCanvas();
                if (c != null) {
                    drawScene(c);
                }
            } finally {
                if (c != null) {
                    holder.unlockCanvasAndPost(c);
                }
            }
            // Clearing first leaves at most one pending frame, even when drawFrame is also called
            // directly by offset or surface changes.
            mHandler.removeCallbacks(mDrawFrame);
            if (this.mVisible) {
                // 1000/25 is integer division, a 40 ms delay, which aims at about 25 frames per
                // second.
                mHandler.postDelayed(mDrawFrame, 1000/25);
            }
        }

        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
    	private boolean mVisible;
        private Bitmap bNight;
        private Bitmap bBackground;
        
        public void drawBitmapOnBackground(Canvas c, Bitmap b, float alpha){
            // The 0..1 alpha becomes 0..255 and is clamped, so values such as 1.2 still give 255.
            int alpha2 = (int)(alpha*255);
        	if (alpha2 < 0)
        		alpha2 = 0;
        	else if (alpha2 > 255)
        		alpha2 = 255;
        	mPaint.setARGB(alpha2, 255, 255, 255);

            c.save();
        	// X and Y scales are separate, so the image is stretched to fill the surface and its
        	// aspect ratio is not kept.
        	float scaleX = mWidth / b.getWidth();
        	float scaleY = mHeight / b.getHeight();
        	c.scale(scaleX, scaleY);
        	c.drawBitmap(b, 0, 0, mPaint);
        	c.restore();
        }
        
        /**
         * Maps val from [a, b] to [0, 1], clamped at both ends; with a=2 and b=6, val 3 gives
         * 0.25. When b equals a, values below a give 0 and all others give 1.
         */
        public float normf(float a, float b, float val){
        	val = val - a;
        	float d = b - a;
        	if (val < 0)
        		val = 0;
        	else if (val >= d)
        		val = 1;
        	else
        		val = val / d;
        	
        	return val;
        }
        float nm = 0.0f;

        public void drawBackground(boolean bForce)
        {
            // The cached bitmap is rebuilt only when forced, when it is missing, or when its size
            // no longer matches the truncated surface size; the old one is recycled first.
            if (bForce ||
                bBackground == null ||
                bBackground != null && (bBackground.getWidth() != (int)mWidth || bBackground.getHeight() != (int)mHeight))
            {
                if (bBackground != null)
                {
                    bBackground.recycle();
                    bBackground = null;
                }
                bBackground = Bitmap.createBitmap((int)mWidth,(int)mHeight,Bitmap.Config.ARGB_8888);
				// nm grows by 0.01 per rebuild and wraps so it stays at or below 1.
				nm += 0.01f;
				while (nm > 1.0f)
					nm -= 1.0f;
				
        		Canvas canvas = new Canvas(bBackground);
        		
        		drawBitmapOnBackground(canvas, bNight, 1.0f);
            }
            
        }
        
        float random(){
			return (float)(Math.random());
        }
        float random(float scale){
        	return scale * (float)(Math.random());
        }

        // the flakes start out on a grid of mCountRooted x mCountRooted cells
        static private final float mCountRootedFloat = 8.0f;
        static private final int mCountRooted = (int)mCountRootedFloat;
        /**
         * Each call first re-seeds if needed, then advances and draws every flake once, so flake
         * speed depends on real elapsed time, not on the frame rate.
         */
        void drawScene(Canvas c) {
            float windDirection;
            if (bToInit)
            {
                mStartTime = SystemClock.elapsedRealtime();
                mLastTime = mStartTime;
            	bToInit = false;
                for (int i = 0, j = mSnowFlakes.length; i < j; ++i)
                {
                	SnowFlake s = mSnowFlakes[i];
                	// Index i sets column i % 8 and row i / 8; for i = 10 the flake starts at a
                	// quarter of the width and an eighth of the height.
                	s.x = ((i % mCountRooted)/mCountRootedFloat) * mWidth;
                	s.y = ((i / mCountRooted)/mCountRootedFloat)*mHeight;
                	s.size = mSnowFlakeSizeMin + random(mSnowFlakeSizeAdd);
                	// Speed is proportional to size, so bigger flakes fall faster; size 6 with
                	// sink speed 38.4 gives 46.08 per time unit.
                	s.speed = mSnowFlakeSinkSpeed * s.size / 5.0f;
                	s.swingPhase = random();
                	s.swingPhaseInc = random();
                	s.swingPhaseWidth = random(mSnowFlakeSwingRange);
                	s.alpha = random(255.0f);
                }
            }
            drawBackground(false);
            
            if (bBackground != null)
            	c.drawBitmap(bBackground, 0,0, mPaint);            
			// Restores full opacity on the shared paint, whose alpha drawBitmapOnBackground sets.
			mPaint.setAlpha(0xff);
            long now = SystemClock.elapsedRealtime();
            long dt = now - mLastTime;
            mLastTime = now;
            // dt is in milliseconds, so one time unit is about 100 ms; a 40 ms frame gives dpart
            // 0.4.
            float dpart = dt * 0.010000001f;
            // The preview shows no wind, whatever the last scroll offset was.
            if (isPreview())
            windDirection = 0.0f;
            else
            	windDirection = mWindDirection;
            
            for (int i = 0, j = mSnowFlakes.length; i < j; ++i)
            {
            	SnowFlake s = mSnowFlakes[i];
            	// Phase stays in [0, 1); adding y times the Y scale to the sine makes flakes at
            	// different heights sway out of step.
            	s.swingPhase += (s.swingPhaseInc*0.2f)*dpart;
            	while (s.swingPhase >= 1.0f)
            		s.swingPhase -= 1.0f;
            	float delta = (float) Math.sin(s.swingPhase*PI2+(s.y * mSwingYScale))*s.swingPhaseWidth;
            	s.x +=  delta*dpart + windDirection*dpart;
            	float sizeX = 2 * s.size;
            	// Wraps over a band wider than the screen by two flake widths on each side, so a
            	// flake leaves fully before it reappears; with width 1080 and size 10, s.x 1105
            	// becomes -15.
            	float x2 = mWidth + sizeX * 2.0f;
            	float x = s.x + sizeX;
            	// wrap the flake horizontally around the widened screen
            	while (x >= x2)
            		x -= x2;
            	while (x < 0)
            		x += x2;
            	s.x = x - sizeX;
            	s.y += s.speed * dpart;
            	// Once the flake is two sizes below the bottom edge it is given new random traits
            	// and restarts just above the top at a random X.
            	if ((s.y - 2 * s.size) >= mHeight){
            		s.size = mSnowFlakeSizeMin + random(mSnowFlakeSizeAdd);
                	s.speed = mSnowFlakeSinkSpeed * s.size / 5.0f;
                	s.swingPhase = random();
                	s.swingPhaseInc = random();
                	s.swingPhaseWidth = random(mSnowFlakeSwingRange);
                	s.alpha = random(255.0f);
                	s.x = random(mWidth);
                	s.y = -s.size;
            	}
            	mPaintSnowFlake.setAlpha((int)s.alpha);
            	// Flakes smaller than one pixel are drawn as dots with a quarter of their size as
            	// radius; larger ones as an asterisk glyph four times their size.
            	if (s.size < 1.0f){
            		c.drawCircle(s.x, s.y, s.size * 0.25f, this.mPaintSnowFlake);
            	} else {
            		mPaintSnowFlake.setTextSize(s.size * 4.0f);
            		c.drawText("*", s.x, s.y, mPaintSnowFlake);
            	}
            }

        }


    }
}
