/*
 * Runs an animated wallpaper whose engine redraws about every 100 ms through a handler loop. A
 * frame paints a background scaled to the surface, then a TARDIS bitmap whose alpha ramps up and
 * down. Stored preferences choose which bitmap, its size, and whether it follows the last
 * touch-move point or sits at the surface centre. The engine listens for preference changes and
 * rescales the bitmap on each one. Visibility and surface callbacks start or stop the loop by
 * posting or removing the frame runnable.
 */
package com.sysavel.TardisLiveWallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.ImageView;

/**
 * This animated wallpaper draws a fading TARDIS over a space background.
 */
public class LiveWallpaperService extends WallpaperService { 

    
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
    	return new TardisEngine(); 
    } 
    
    /**
     * Name of the private preferences file the engine reads; settings take effect only if written
     * under this same name.
     */
    public static final String SHARED_PREFS_NAME = "TardisLWP";
      

    
    class TardisEngine extends Engine 
    implements SharedPreferences.OnSharedPreferenceChangeListener{ 

        private final Handler mHandler = new Handler();
        
        
        private final Paint mPaint = new Paint();
        
        
        private float mOffset;
        /**
         * Touch coordinates start at -1, so in follow-touch mode nothing is drawn until the first
         * ACTION_MOVE stores a real point.
         */
        private float mTouchX = -1;
        private float mTouchY = -1;
        private long mStartTime;

        private float mCenterX;
        private float mCenterY;
        private SharedPreferences mPrefs;
        
        /**
         * Placement mode: 0 follows the touch point, 1 centres on the surface, and any other value
         * draws nothing.
         */
        private int position;
        
        private final Runnable mDrawFrame = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        /**
         * Gates whether drawFrame schedules the next frame, so clearing it ends the animation
         * loop.
         */
        private boolean mVisible;
        
        
        
        
        Bitmap  bitmap, bg;
        Paint bgPaint = new Paint();
        ImageView t10 = new ImageView(LiveWallpaperService.this);
        ImageView t11 = new ImageView(LiveWallpaperService.this);
        ImageView bground = new ImageView(LiveWallpaperService.this);
        BitmapDrawable tardisten, tardiseleven, bgdraw;
        /**
         * Fade state shared across frames; alpha is clamped to 0..255 and reverses direction
         * before each use.
         */
        int alpha = 0;
        boolean up = true;
    

        TardisEngine() { 
        	
        	
            mPaint.setAlpha(0xFF);
            mPaint.setAntiAlias(true);
            mPaint.setFilterBitmap(true);
            
            
        	
        	
        	t10.setImageResource(R.drawable.tardis);
        	t11.setImageResource(R.drawable.tardiseleven);
        	
        	bground.setImageResource(R.drawable.spacebg);
        	
        	// bg starts as the unscaled original and is replaced with a surface-sized copy in
        	// onSurfaceChanged.
        	tardisten = (BitmapDrawable) t10.getDrawable();
        	tardiseleven = (BitmapDrawable) t11.getDrawable();
        	bgdraw = (BitmapDrawable) bground.getDrawable();
        	bg = bgdraw.getBitmap();

            mStartTime = SystemClock.elapsedRealtime();

            // Calling the listener once with a null key loads all three settings, so a bitmap
            // exists before the first frame.
            mPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
            mPrefs.registerOnSharedPreferenceChangeListener(this);
            onSharedPreferenceChanged(mPrefs, null);
        } 

        
        
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) 
        { 
        	
        	// Values are stored as strings; a non-numeric value makes parseInt throw
        	// NumberFormatException.
        	int tardis =  Integer.parseInt(prefs.getString("TARDIS", "1"));
        	int size =  Integer.parseInt(prefs.getString("SIZE", "1"));
        	position =  Integer.parseInt(prefs.getString("POSITION", "0"));
        	
        	setTardis(tardis, size);
        } 
        
        
        public void onCreate(SurfaceHolder surfaceHolder) { 
        super.onCreate(surfaceHolder); 
        setTouchEventsEnabled(true); 
        } 
        @Override 
        public void onDestroy() { 
        	super.onDestroy();
        	// Removing pending frames stops the loop, and unregistering stops preference changes
        	// from reaching this destroyed engine.
        	mHandler.removeCallbacks(mDrawFrame);
        	mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        	System.gc();
        } 
        @Override 
        	public void onVisibilityChanged(boolean visible) { 
	            mVisible = visible;
	            // drawFrame reschedules itself while visible, so one call restarts the loop.
	            if (visible) { 
	                drawFrame();
	            } else {
	                mHandler.removeCallbacks(mDrawFrame);
	            }
        } 
        @Override 
        	
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, 
        	int height) { 
	            super.onSurfaceChanged(holder, format, width, height);
	            if (width > 0 && height > 0)
	            {
	            	// Scales from the original bitmap rather than the previous bg, so repeated
	            	// size changes don't compound the scaling loss.
	            	bg = Bitmap.createScaledBitmap(bgdraw.getBitmap(), width, height, false);
			    }
	            mCenterX = width/2.0f;
	            mCenterY = height/2.0f;
	            drawFrame();
        }
        	
        @Override 
        public void onSurfaceCreated(SurfaceHolder holder) { 
            super.onSurfaceCreated(holder);
        } 
        @Override 
            public void onSurfaceDestroyed(SurfaceHolder holder) { 
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            mHandler.removeCallbacks(mDrawFrame);
        } 
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xStep, 
        	float yStep, int xPixels, int yPixels)
        {
	            mOffset = xOffset;
	            drawFrame();
        }
        
        
        @Override 
            public void onTouchEvent(MotionEvent event) {
	            // Only drags move the TARDIS; taps (down or up events) leave the stored point
	            // unchanged.
	            if (event.getAction() == MotionEvent.ACTION_MOVE) {
	                mTouchX = event.getX();
	                mTouchY = event.getY();
	            }
            super.onTouchEvent(event);
        }
        
        public void setTardis(int tardis  ,int size)
        {
	        int x,y;  
	        
	        
	        	    // Size picks the width: 0 gives 75, 1 gives 100, and anything else gives 155.
	        	    // For size 1, the height is round(100*329/155) = 212.
	        	    switch (size)
	        	    {
	        	    case 0 : x = 75;
	        	     break;
	        	    case 1 : x = 100;
	        	     break;
	        	    case 2 : x = 155;
	        	     break;
	        	    default: x = 155;
	        	     break;
	        	    }
	        	    // keep the 155x329 aspect ratio of the image
	        	    y = (int) Math.round(x*329.0/155.0);
        	    
        	    // Tardis 0 or 1 picks the image; any other value keeps the previously scaled
        	    // bitmap.
        	    switch (tardis)
        	    {
        	    case 0 : bitmap = Bitmap.createScaledBitmap(tardisten.getBitmap(), x, y, false);
        	     break;
        	    case 1 : bitmap = Bitmap.createScaledBitmap(tardiseleven.getBitmap(), x, y, false);
        	     break;
        	    default: 
        	     break;
        	    }
        	    
        	    
        }
        
        
        
        void drawFrame() {
            final SurfaceHolder holder = getSurfaceHolder();

            
            
            
            Canvas c = null;
            try {
                // lockCanvas returns null when the surface isn't ready. The finally block posts
                // the canvas even if drawing throws.
                c = holder.lockCanvas();
                if (c != null) {
                	drawTardis(c);
                }
            } finally {
                if (c != null) holder.unlockCanvasAndPost(c);
            }
            // Clearing before reposting keeps extra triggers, such as offset or surface changes,
            // from stacking pending frames and speeding up the fade.
            mHandler.removeCallbacks(mDrawFrame);
            if (mVisible) {
                mHandler.postDelayed(mDrawFrame, 100);
            }
        }

        void drawTardis(Canvas c) {
        	switch(position)
        	{
        	case 0:
        		{
        		   if (mTouchX >= 0 && mTouchY >= 0) {
        			   c.drawBitmap(bg, 0, 0, bgPaint);
        		       // With a step of 10, alpha runs 0, 10 ... 250, then 260 is clamped to 255
        		       // and reversed, then 245 ... 5, and -5 is clamped to 0. That cycle is 52
        		       // frames, about 5.2 s at 100 ms each.
        		       if (alpha >= 255) {
        		    	up = false;
        		        alpha = 255;
        		       }
        		       if (alpha <=0) {
        		        up = true;
        		        alpha = 0;
        		       }
        		       mPaint.setAlpha(alpha);
        		       // Centres the bitmap on the touch point; width and height are halved with
        		       // integer division.
        		       c.drawBitmap(bitmap, mTouchX-bitmap.getWidth()/2, mTouchY - bitmap.getHeight()/2, mPaint);
        		       if (up == true) { 
        			    alpha+=10;
        		       }
        		       if (up == false){
        			   alpha-=10; 
        		       }
        		   }
        		   break;
        		  
        		}
        	case 1:
        		{
        			
        			c.drawBitmap(bg, 0, 0, bgPaint);
		     		if (alpha >= 255) {
		    			up = false;
		     		 alpha = 255;
		     		}
		     		if (alpha <=0) {
		     			up = true;
		     			alpha = 0;
		     		}
		     		mPaint.setAlpha(alpha);
		     		c.drawBitmap(bitmap, mCenterX-bitmap.getWidth()/2, mCenterY - bitmap.getHeight()/2, mPaint);
		     		if (up == true) { 
		     			// A step of 20 gives 0 ... 240, then 255, then 235 ... 15. That cycle is
		     			// 26 frames, about 2.6 s, so the centred mode fades twice as fast as the
		     			// touch mode.
		     			alpha+=20;
		     		}
		     		if (up == false){
		     			alpha-=20; 
		     		}
        		
        		   break;
        		}
        	default:break;
        	}
        } 
         
           
    }
}
