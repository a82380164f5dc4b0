/*
 * Runs a live wallpaper that draws a snowy scene: a background, falling snow sprites, a
 * foreground, and two flickering light overlays. Each engine decodes and scales its bitmaps
 * whenever the surface changes, then fills a list of snow particles sized from the screen. A
 * background thread sleeps frameDelay milliseconds between frames and draws only while the engine
 * is visible. Shared preferences set the flake count, the frame rate and whether a double tap
 * opens the settings activity. A change raises a flag so that the next frame rebuilds the particle
 * list. drawFrame and the rebuild in onSurfaceChanged both lock the engine, so the render thread
 * and the main thread do not walk the list at the same time.
 */
package com.brineria.wallpaper.squirrelfamily.free;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Random;

public class Wallpaper extends WallpaperService {
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that constructs the service.
	 */
	private final Handler mHandler = new Handler();
	 
	public Handler getHandler() {
		return mHandler;
	}
	
    Display display;
    
    boolean checksBattery = false;
    boolean checksSignal = false;
    boolean usesTouch = true;
    boolean doubleTap = true;
    
    /**
     * Milliseconds of drawScene time since the last finger-up; onTouchEvent treats a finger-up
     * that arrives while this is under 300 as a double tap.
     */
    long timeSinceLastTap = 0L;
    
    float density = 1.0f;

    /**
     * Caches the default display and its density before any engine is created.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        
        display = windowManager.getDefaultDisplay(); 
        
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        density = metrics.density;
    }

    @Override
    public void onDestroy() {
       super.onDestroy();
    }
    
    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    public class WallpaperEngine extends Engine 
            implements SharedPreferences.OnSharedPreferenceChangeListener {


        /**
         * Shared by every draw call; drawScene changes its alpha for the light overlays and resets
         * it to 255 at the end of each frame.
         */
        private final Paint mPaint = new Paint(); 
        /**
         * Set from the last non-move touch, or -1 during a move.
         */
        private float mTouchX = -1;
        private float mTouchY = -1;
        private float mCenterX;
        private float mCenterY;
        /**
         * Horizontal draw position shared by the background, foreground and both light overlays,
         * taken from onOffsetsChanged.
         */
        private float mOffset;
        
        public final Bitmap.Config FAST_BITMAP_CONFIG = Bitmap.Config.RGB_565;

        private boolean mVisible;
        
        SharedPreferences preferences;
        
        Resources res;
        
        /**
         * Live particles; drawScene replaces a slot in place once its particle leaves the view, so
         * the size stays at snowflakes.
         */
        ArrayList<Particle> snow = new ArrayList<Particle>();
        
        Random r = new Random();

        private long mStartTime;
        
        GlowSprite lampGlow = new GlowSprite();
        GlowSprite houseGlow = new GlowSprite();
        
        Bitmap background;
        Bitmap foreground;
        
        Bitmap bigsnow1;
        Bitmap bigsnow2;
        Bitmap bigsnow3;
        
        Bitmap mediumsnow1;
        Bitmap mediumsnow2;
        
        Bitmap smallsnow1;
        
        Bitmap lamplight;
        Bitmap houselight;
        
        Typeface typeFace;
        
        /**
         * Set by the preference listener and cleared by drawScene once it has rebuilt the
         * particles.
         */
        boolean prefsChanged = false;
        
        boolean isLandscape = false;

        /**
         * Field initializers run before this body, so the preferences read here override the
         * defaults of frameDelay and snowflakes. Calling the listener with a null key loads the
         * settings before the thread starts. The thread starts before any surface exists, but it
         * draws only once mVisible is true.
         */
        WallpaperEngine() {

            mPaint.setAntiAlias(true);
            mPaint.setStrokeCap(Paint.Cap.ROUND);
            mPaint.setStyle(Paint.Style.STROKE);
            
            res = getResources();
            
            mStartTime = SystemClock.elapsedRealtime();
            
            preferences = getSharedPreferences("wallpapersettings", MODE_PRIVATE);
            preferences.registerOnSharedPreferenceChangeListener(this);
            
            this.onSharedPreferenceChanged(this.preferences, null);
            
            draw.start();

        }
        
        /**
         * Renders the drawable at its intrinsic size onto a new bitmap; Bitmap.createBitmap throws
         * if that width or height is not positive, as with drawables that report -1.
         */
        public Bitmap loadBitmap(Drawable sprite, Bitmap.Config bitmapConfig) {

            final int width = sprite.getIntrinsicWidth();
            final int height = sprite.getIntrinsicHeight();

            final Bitmap bitmap = Bitmap.createBitmap(width, height, bitmapConfig);
            final Canvas canvas = new Canvas(bitmap);
            sprite.setBounds(0, 0, width, height);
            sprite.draw(canvas);
            
            return bitmap;

        }
        
        /**
         * The first pass reads only the image bounds, and the second decodes the full image at
         * sample size 1 with purgeable pixels.
         */
        private Bitmap decodeBitmap(int id) {
        	
        	BitmapFactory.Options options = new BitmapFactory.Options();
        	options.inJustDecodeBounds = true;
        	BitmapFactory.decodeResource(res, id, options);
        	
        	options = new BitmapFactory.Options();
        	options.inSampleSize = 1;
        	options.inPurgeable = true;
        	
        	return BitmapFactory.decodeResource(res, id, options);
        }
        
        /**
         * The key is ignored, so every call rereads all three settings. For example, fps 45 gives
         * 1000 / 46 = 21.7, truncated to 21 ms, and fps 0 gives 1000 ms. The particles are not
         * rebuilt here; drawScene does that on the render thread.
         */
        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
		{
        	this.snowflakes = sharedPreferences.getInt("noflakes", 100);
        	doubleTap = sharedPreferences.getBoolean("prefTap", true);
        	frameDelay = (long) (1000.0f / (sharedPreferences.getInt("fps", 45) + 1));
        	
        	prefsChanged = true;
		}

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            
            if (usesTouch) {
            	setTouchEventsEnabled(true);
            }

        }

        /**
         * Interrupting ends Draw's sleep, and it returns. If the interrupt lands mid-frame, the
         * set interrupt flag makes the next sleep throw at once.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            preferences.unregisterOnSharedPreferenceChangeListener(this);
            draw.interrupt();
        }

        /**
         * Draws at once when shown, so the screen does not hold a stale frame until the thread
         * wakes.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
        	mVisible = visible;
            if (visible) {
                drawFrame();
            }
        }

        /**
         * Each sprite is scaled against the longer side, which is width in landscape and height in
         * portrait. For a 1080x1920 portrait screen, the background and foreground become
         * 1920x1920, bigsnow1 becomes (int)(1920*0.0265) = 50 square, and bigsnow3 becomes 25x37.
         * Each decoded bitmap is dropped once its scaled copy is assigned, and System.gc between
         * steps asks the runtime to reclaim it before the next decode.
         */
        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width,
                int height) {
            super.onSurfaceChanged(holder, format, width, height);
            mCenterX = width / 2.0f;
            mCenterY = height / 2.0f;
            screen_height = height;
            screen_width = width;
            
            if (width > height) {
            	isLandscape = true;
            } else {
            	isLandscape = false;
            }
           
            background = decodeBitmap(R.drawable.background);
            background = Bitmap.createScaledBitmap(background, (isLandscape ? screen_width : screen_height), (isLandscape ? screen_width : screen_height), true);
            
            System.gc();
            
            foreground = decodeBitmap(R.drawable.foreground2);
            foreground = Bitmap.createScaledBitmap(foreground, (isLandscape ? screen_width : screen_height), (isLandscape ? screen_width : screen_height), true);
            
            System.gc();
            
            bigsnow1 = decodeBitmap(R.drawable.bigsnow1);
            bigsnow1 = Bitmap.createScaledBitmap(bigsnow1, (isLandscape ? (int)(screen_width * 0.0265f) : (int)(screen_height * 0.0265f)), (isLandscape ? (int)(screen_width * 0.0265f) : (int)(screen_height * 0.0265f)), true);
            
            System.gc();
            
            bigsnow2 = decodeBitmap(R.drawable.bigsnow2);
            bigsnow2 = Bitmap.createScaledBitmap(bigsnow2, (isLandscape ? (int)(screen_width * 0.0265f) : (int)(screen_height * 0.0265f)), (isLandscape ? (int)(screen_width * 0.0265f) : (int)(screen_height * 0.0265f)), true);
            
            System.gc();
            
            bigsnow3 = decodeBitmap(R.drawable.bigsnow3);
            bigsnow3 = Bitmap.createScaledBitmap(bigsnow3, (isLandscape ? (int)(screen_width * 0.0132f) : (int)(screen_height * 0.0132f)), (isLandscape ? (int)(screen_width * 0.0195f) : (int)(screen_height * 0.0195f)), true);
            
            System.gc();

            mediumsnow1 = decodeBitmap(R.drawable.mediumsnow1);
            mediumsnow1 = Bitmap.createScaledBitmap(mediumsnow1, (isLandscape ? (int)(screen_width * 0.0125f) : (int)(screen_height * 0.0125f)), (isLandscape ? (int)(screen_width * 0.0140f) : (int)(screen_height * 0.0140f)), true);
            
            System.gc();
            
            mediumsnow2 = decodeBitmap(R.drawable.mediumsnow2);
            mediumsnow2 = Bitmap.createScaledBitmap(mediumsnow2, (isLandscape ? (int)(screen_width * 0.0125f) : (int)(screen_height * 0.0125f)), (isLandscape ? (int)(screen_width * 0.0140f) : (int)(screen_height * 0.0140f)), true);
            
            System.gc();

            smallsnow1 = decodeBitmap(R.drawable.smallsnow1);
            smallsnow1 = Bitmap.createScaledBitmap(smallsnow1, (isLandscape ? (int)(screen_width * 0.0039f) : (int)(screen_height * 0.0039f)), (isLandscape ? (int)(screen_width * 0.0039f) : (int)(screen_height * 0.0039f)), true);

            System.gc();
            
            houselight = decodeBitmap(R.drawable.houselight);
            houselight = Bitmap.createScaledBitmap(houselight, (isLandscape ? (int)(screen_width * 0.9359f) : (int)(screen_height * 0.9359f)), (isLandscape ? (int)(screen_width * 0.5757f) : (int)(screen_height * 0.5757f)), true);
            
            System.gc();
            
            lamplight = decodeBitmap(R.drawable.lamplight);
            lamplight = Bitmap.createScaledBitmap(lamplight, (isLandscape ? (int)(screen_width * 0.5382f) : (int)(screen_height * 0.5382f)), (isLandscape ? (int)(screen_width * 0.4781f) : (int)(screen_height * 0.4781f)), true);
            
            System.gc();
            
            // The particles must be built after the bitmaps and screen size, because
            // getNewParticle reads both. The lock keeps the render thread's drawFrame from
            // iterating the list mid-rebuild.
            synchronized (this) {
            	snow.clear();
            	addFlakes();
            }
            
            try {
            	drawFrame();
            } catch (Exception ex) {
            	//	Don't die over this.
            }

        }
        
        /**
         * Appends snowflakes new particles. Callers clear the list first, so its size ends equal
         * to snowflakes, and a count of zero leaves it empty.
         */
        private void addFlakes() {
        	for (int i = 0; i < snowflakes; i++) {
            	snow.add(getNewParticle());
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        /**
         * Clearing mVisible stops the render thread from drawing with the recycled bitmaps; the
         * next onSurfaceChanged decodes them again.
         */
        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            mVisible = false;
            snow.clear();
            bigsnow1.recycle();
            bigsnow2.recycle();
            bigsnow3.recycle();
            
            mediumsnow1.recycle();
            mediumsnow2.recycle();
            
            smallsnow1.recycle();
            
            background.recycle();
            foreground.recycle();
            
            lamplight.recycle();
            houselight.recycle();
            
            System.gc();
        }

        /**
         * In portrait the square layers are wider than the screen, so they pan by 37% of the
         * launcher offset; an xPixelOffset of -500 draws them at -185. In landscape the layers are
         * exactly screen width, so they do not move.
         */
        @Override
        public void onOffsetsChanged(float xOffset, float yOffset,
                float xOffsetStep, float yOffsetStep,
                int xPixelOffset, int yPixelOffset) {

        	if (isLandscape) {
        		mOffset = 0;
        	} else { 
        		mOffset = xPixelOffset * 0.37f;
        	}
            
        }

        /**
         * Two finger-ups 200 ms of drawn time apart open the settings. The tap timer is reset on
         * every finger-up, whether or not the settings opened. The activity comes from the current
         * wallpaper's info, and both lookups are null-checked.
         */
        @Override
        public void onTouchEvent(MotionEvent event) {
        	if (doubleTap && event.getAction() == MotionEvent.ACTION_UP) {
        		if (timeSinceLastTap < 300L) {
        			WallpaperManager wpManager = (WallpaperManager) getSystemService(Context.WALLPAPER_SERVICE);
            		WallpaperInfo wallpaperInfo = wpManager.getWallpaperInfo();
            		
            		if (wallpaperInfo != null) {
	            		String wallpaperSettingsActivity = wallpaperInfo.getSettingsActivity();
	
	            		if (wallpaperSettingsActivity != null) {
	            			String wallpaperPackage = wallpaperInfo.getPackageName();
	            			Intent activity = new Intent();
	            			ComponentName name = new ComponentName(wallpaperPackage, wallpaperSettingsActivity);
	            			activity.setComponent(name);
	            			// Required because the activity is started from a service context, not
	            			// from an activity.
	            			activity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            			startActivity(activity);
	            		}
            		}
        		}
        		
        		timeSinceLastTap = 0L;
        	}
        	
        	if (event.getAction() == MotionEvent.ACTION_MOVE) {
        		mTouchX = -1;
        		mTouchY = -1;
        	} else {
	            mTouchX = event.getX();
	            mTouchY = event.getY();
        	}
            super.onTouchEvent(event);

        }
        
        /**
         * The first draw gives type 3 with 25% chance. Otherwise a second, independent draw gives
         * type 2 with 70% chance, so 52.5% overall, and type 1 takes the remaining 22.5%. Speeds
         * are in pixels per millisecond, scaled to a 1280-pixel reference: horizontal in [-0.1,
         * 0.1) and vertical in [0.1, 0.2) times size/1280, doubled for big flakes and halved for
         * small ones.
         */
        private Particle getNewParticle() {
        	
        	int type;
        	
        	if (r.nextFloat() > 0.75f) {
        		type = 3;
        	} else if (r.nextFloat() > 0.3f) {
        		type = 2;
        	} else {
        		type = 1;
        	}
        	
        	
        	Particle p = new Particle();
        	
        	if (type == 3) {
        		
        		// bigsnow1 with 30% chance, otherwise bigsnow2 or bigsnow3 at 35% each.
        		p.image = (r.nextFloat() > 0.7) ? bigsnow1 : (r.nextBoolean() ? bigsnow2 : bigsnow3);
        		p.speed = new Vector2(((r.nextFloat() * 0.2f) - 0.1f) * (screen_width / 1280.0f) * 2.0f, ((r.nextFloat() * 0.1f) + 0.1f) * (screen_height / 1280.0f) * 2.0f);
        		
        	} else if(type == 2){
        		
        		p.image = (r.nextBoolean() ? mediumsnow1 : mediumsnow2);
        		p.speed = new Vector2(((r.nextFloat() * 0.2f) - 0.1f) * (screen_width / 1280.0f), ((r.nextFloat() * 0.1f) + 0.1f) * (screen_height / 1280.0f));
        		
        	} else {
        		
        		p.image = smallsnow1;
        		p.speed = new Vector2(((r.nextFloat() * 0.2f) - 0.1f) * (screen_width / 1280.0f) * 0.5f, ((r.nextFloat() * 0.1f) + 0.1f) * (screen_height / 1280.0f) * 0.5f);
        		
        	}
        	// Spawns anywhere across the width and between two image heights above the top edge
        	// and the top edge, so new flakes drift in rather than pop up on screen.
        	p.position = new Vector2(r.nextFloat() * screen_width, (r.nextFloat() * p.image.getHeight()) * -2.0f);
        	
        	return p;
        	
        }
        
	    int screen_height = 0;
	    int screen_width = 0;

        /**
         * lockCanvas can return null before the surface is ready. Drawing errors are swallowed,
         * and the canvas is posted only if it was locked.
         */
        synchronized void drawFrame() {
        	final SurfaceHolder holder = getSurfaceHolder();

            Canvas c = null;
            try {
            	c = holder.lockCanvas();
                if (c != null) {
                	drawScene(c);
                }
            } catch (Exception e) {
            	//	No drawing? Who cares!
            } finally {
            	if (c != null) {
                	try {
                		holder.unlockCanvasAndPost(c);
                	} catch (Exception e) {
                		//	Ignore failures to post the frame.
                	}
                }
            }
            
        }
        
        /**
         * elapsedRealtime of the previous frame; it stays 0 until the first frame.
         */
        long last = 0L;
        
        /**
         * d is the milliseconds since the last frame. The tap timer receives it before clamping,
         * while the first frame and any gap over one second use 0, so particles and glows do not
         * jump after the wallpaper was hidden.
         */
        void drawScene(Canvas c) {
            
            long now = SystemClock.elapsedRealtime();
            long d = now - last;
            
            timeSinceLastTap += d;
            
            if (last == 0) d = 0L;
            if (d > 1000) d = 0L;
            
            if (prefsChanged) {
            	
            	snow.clear();
                addFlakes();
                
            	prefsChanged = false;
         
            }
            
            int yOffset = 0;
            
            // Bottom-aligns the square layers. On a 1920x1080 landscape screen the offset is 1080
            // - 1920 = -840.
            if (isLandscape) {
            	yOffset = screen_height - background.getHeight();
            }
            
            // All particles move before anything is drawn, so this frame shows their new
            // positions.
            for (int i = 0; i < snow.size(); i++) {
            	Particle p = snow.get(i);
            	p.update(d);
            }
            
            c.drawBitmap(background, mOffset, yOffset, mPaint);
            
            for (int i = 0; i < snow.size(); i++) {
            	
                Particle p = snow.get(i);
                c.save();
                c.translate(p.position.x, p.position.y);
                c.drawBitmap(p.image, -p.image.getWidth()/2, -p.image.getHeight()/2, mPaint);
                c.restore();
                
                // An off-screen particle is still drawn this frame, and its replacement appears
                // from the next frame.
                if (!p.isVisible) {
                	snow.set(i, getNewParticle());
                }
                
            }
            
            c.drawBitmap(foreground, mOffset, yOffset, mPaint);
            
            // Both lights are bottom-aligned and drawn at their own current alpha over the
            // foreground.
            houseGlow.update(d);
            mPaint.setAlpha(houseGlow.alpha);
            c.drawBitmap(houselight, mOffset, screen_height - houselight.getHeight(), mPaint);
            
            lampGlow.update(d);
            mPaint.setAlpha(lampGlow.alpha);
            c.drawBitmap(lamplight, mOffset, screen_height - lamplight.getHeight(), mPaint);
            
            // Resets the alpha so that the next frame's background and snow draw fully opaque.
            mPaint.setAlpha(255);
            
            last = now;

        }
        
        /**
         * Mutable pair; Particle.update changes its position in place.
         */
        class Vector2 {
        	
        	float x;
        	float y;
        	
        	public Vector2(float x, float y) {
        		this.x = x;
        		this.y = y;
        	}
        	
        }
        
        class Particle {
        	
        	Bitmap image;
        	
        	Vector2 position;
        	Vector2 speed;
        	
        	float rotation;
        	float rotationSpeed;
        	
        	boolean isVisible = true;
        	
        	/**
        	 * Speed is in pixels per millisecond, so a 22 ms frame at 0.2 px/ms moves 4.4 px. Once
        	 * isVisible goes false it stays false until drawScene replaces the particle. In
        	 * portrait the floor is 75% of the height plus 50 px; for 1920 px, y above 1490 ends
        	 * the particle.
        	 */
        	public void update(long frameTime) {
        		
        		this.position.x += (speed.x * frameTime);
        		this.position.y += (speed.y * frameTime);
        		
        		this.rotation += (rotationSpeed * frameTime);
        		
        		
        		if (position.y - 50.0f > (isLandscape ? screen_height : (screen_height * 0.75f))) {
        			this.isVisible = false;
       			}
        		
        		if (position.x + 50.0f < 0.0f || position.x - 50.0f > screen_width) {
        			this.isVisible = false;
       			}
        		
        	}
        	
        }
        
        /**
         * Alpha starts at a random value in [25, 225) and rises by frameTime * 0.1 per update.
         * Reaching 225, or outlasting a random 300 to 1299 ms interval, drops it by 10 to 54,
         * clamped at 25.
         */
        public class GlowSprite {
        	
        	int alphaMax = 225;
        	int alphaMin = 25;
        	
        	int alpha = r.nextInt(alphaMax - alphaMin) + alphaMin;
        	float speed = 0.1f;
        	
        	int direction = 1;
        	
        	int elapsedSinceLastReset = 0;
        	
        	int maxElapsedSinceLastReset = 1000;
        	int minElapsedSinceLastReset = 300;
        	
        	int timeToElapseBeforeReset = r.nextInt(maxElapsedSinceLastReset) + minElapsedSinceLastReset;
        	
        	int maxAlphaReset = 45;
        	int minAlphaReset = 10;
        	
        	public void update(long frameTime) {

        		// The cast truncates, so a 22 ms frame adds 2 and any frame under 10 ms adds
        		// nothing.
        		int d = (int)(frameTime * speed);
        		
        		alpha += direction * d;
        		
        		if (alpha >= alphaMax) {
        			resetAlpha();
        		}
        		
        		// The compound assignment narrows the long frame time into the int counter.
        		elapsedSinceLastReset += frameTime;
        		
        		if (elapsedSinceLastReset >= timeToElapseBeforeReset) {
        			resetAlpha();
        		}
        		
        	}
        	
        	public void resetAlpha() {
        		// Each reset also starts a new random interval and zeroes the elapsed counter, so
        		// bright peaks and timeouts both lead to a fresh dip.
        		alpha -= r.nextInt(maxAlphaReset) + minAlphaReset;
        		
        		if (alpha < alphaMin) {
        			alpha = alphaMin;
        		}
        		
        		timeToElapseBeforeReset = r.nextInt(maxElapsedSinceLastReset) + minElapsedSinceLastReset;
        		elapsedSinceLastReset = 0;
        	}
        	
        }
        
        long frameDelay = 22;
        
        int snowflakes = 50;
        
        /**
         * Created with the engine's field initializers, so it exists before the constructor starts
         * it.
         */
        Draw draw = new Draw();
        
        /**
         * Reads frameDelay and mVisible each pass, so preference and visibility changes take
         * effect on the next loop without restarting the thread.
         */
        public class Draw extends Thread {

			@Override
			public void run() {
		        while (true) {
		            try {
		                Thread.sleep(frameDelay);
		            } catch (InterruptedException e) {
		            	// onDestroy interrupts the thread to end it with the engine.
		            	return;
		            }
		            if (mVisible) {
		                drawFrame();
		            }
		        }
			}
        	
        }


    }
}
