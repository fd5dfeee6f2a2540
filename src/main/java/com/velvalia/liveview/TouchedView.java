/*
 * Shows a camera's live video in an ImageView and turns touches into either local pan and zoom or
 * remote pan/tilt commands. After attachCamera registers the view with the camera, updateVFrame
 * posts each frame to a Handler that copies it into a reusable bitmap bound to the view; the first
 * frame also unlocks touch handling. TouchListener drives a small mode machine (NONE, DRAG, ZOOM)
 * over mMatrix. Pinches scale around the finger midpoint, and one-finger drags either pan a zoomed
 * image or, when the image is at its fit scale, count as a swipe. On finger lift a swipe becomes
 * up to two pan/tilt commands, rate-limited by lockPT for 200 ms.
 */
package com.velvalia.liveview;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import com.velvalia.app02hd.IAVListener;
import com.velvalia.app02hd.P2PDev;

public class TouchedView extends ImageView implements GestureDetector.OnGestureListener, IAVListener {

    /**
     * Gesture modes held in mMode: ACTION_DOWN sets DRAG, a second finger or the scale detector
     * sets ZOOM, and lifting a finger returns to NONE.
     */
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int CLICK = 3;
    private int mMode = NONE;
    
    /**
     * mMatrix is the matrix shown on screen. mMatrix_move holds a candidate pan that is copied
     * into mMatrix only when matrixCheck accepts it. mSavedMatrix is the snapshot taken when a
     * finger goes down, so each move is applied to it afresh rather than stacking on the previous
     * move.
     */
    public Matrix mMatrix = new Matrix();
    public Matrix mMatrix_move = new Matrix();
    private Matrix mSavedMatrix = new Matrix();     
	// Remember some things for zooming
    PointF mStartPoint = new PointF();
	PointF mMidPoint = new PointF();	
    private float mOldDistance;

	float[] m;
	/**
	 * Centering margins set by onMeasure: half of the view space left over on each axis after
	 * fitting the bitmap.
	 */
	float redundantXSpace, redundantYSpace;
	float width, height;
	float saveScale = 1f;
    float right, bottom, origWidth, origHeight, bmWidth, bmHeight;
     
    /**
     * True while the current one-finger drag is a swipe for the camera rather than a pan; any
     * pinch or pan clears it.
     */
    private boolean isSwipe = true;
    private final int PTZ_SPEED = 8;
    private final int PTZ_DELAY = 1500; // 1.5 seconds
    /**
     * Set while a pan/tilt command is in its 200 ms window; commands arriving meanwhile are
     * dropped, not queued.
     */
    private boolean lockPT = false;
    /**
     * A swipe must travel more than this many pixels along an axis before that axis produces a
     * command.
     */
    private final int FLING_MIN_DISTANCE = 100;
    private final int FLING_MIN_VELOCITY = 0;

    
    Context context;
    /**
     * Latest frame as delivered by the camera, kept apart from the drawing copy in bitmap; onTouch
     * ignores touches while it is null.
     */
    private Bitmap mLastFrame = null;

    /**
     * canvas draws into bitmap, the buffer passed to setImageBitmap; both are recreated when the
     * frame size changes and cleared by deattachCamera.
     */
    Canvas canvas;
    Bitmap bitmap;
    private P2PDev mCamera;
    private int mSessionChannel = -1;    
    
    public boolean enableGesture = true;

    GestureDetector mGestureDetector;
    ScaleGestureDetector mScaleDetector;
    
    
    /**
     * Runs on the Looper of the thread that built the view, so frames from updateVFrame reach the
     * bitmap through this queue. The first frame, or the first after deattachCamera, creates the
     * buffer. A frame whose size differs from bmWidth/bmHeight replaces it: for example, 640x480
     * followed by 1280x720 triggers a new 1280x720 buffer. Frames of the same size are drawn over
     * the old buffer without allocation.
     */
    private Handler handler = new Handler() 
    {
         
         @Override 
          public void handleMessage(Message msg) 
          { 
              super.handleMessage(msg);

              Bundle data = msg.getData();
              // The key must match the one used in updateVFrame.
              Bitmap bm = (Bitmap) data.getParcelable("image"); 
              mLastFrame = bm;
              
              if( canvas == null && bitmap == null) {
	              bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
	              canvas = new Canvas(bitmap);
	              setImageBitmap(bitmap);				
              } else if( bmWidth != bm.getWidth() || bmHeight != bm.getHeight() ) {
	              bitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), bm.getConfig());
	              canvas = new Canvas(bitmap);
	              try {
	            	  setImageBitmap(bitmap);
	              }
	              catch(Exception ex) {
	            	  Log.e("TouchView", "handler, setImageBitmap exception:"+ex.toString());
	              }
              }
      
              // The buffer always has this frame's size, so a copy at the origin fills it exactly;
              // invalidate then schedules a redraw.
              canvas.drawBitmap(bm, 0, 0, new Paint());   
              
              invalidate();
          }
     };


    
    /**
     * Records the size that handleMessage compares against and onMeasure fits to; each buffer
     * handleMessage creates passes through here.
     */
    @Override    
    public void setImageBitmap(Bitmap bm) {
    	super.setImageBitmap(bm);
		// record bitmap size
		bmWidth = bm.getWidth();
		bmHeight = bm.getHeight();
    }
    
    public void setMaxZoom(float x) {
        maxScale = x;
    }

    float minScale = 1f;
    float maxScale = 3f;    
    
    public TouchedView(Context context, AttributeSet atters) {
        super(context, atters);
        super.setClickable(true);
        
        this.context = context;
        mScaleDetector = new ScaleGestureDetector(context, new ScaleListener());
		mMatrix.setTranslate(1, 1);
		m = new float[9];
		setImageMatrix(mMatrix);
		// With ScaleType.MATRIX the ImageView draws using the matrix given to setImageMatrix,
		// which all pan and zoom code relies on.
		setScaleType(ScaleType.MATRIX);
		mGestureDetector=new GestureDetector(this);
		setLongClickable(true);
		
		// TouchListener is declared further down, but field initializers run before this body, so
		// it is already set here.
		setOnTouchListener(TouchListener);

    }



    /**
     * Registers this view with the camera so it receives frame and info callbacks; mCamera then
     * becomes the target for pan/tilt commands.
     */
    public void attachCamera(P2PDev camera, int session_channel) {
    	camera.regAVListener(this);
    	mCamera = camera;    	
    	mSessionChannel = session_channel;
    }
    
    /**
     * Clearing canvas and bitmap sends the next frame after a re-attach down handleMessage's first
     * branch, which builds a fresh buffer. Does nothing if no camera is attached.
     */
    public void deattachCamera() {
        
    	if( mCamera != null ) {
    		mCamera.unregAVListener(this);
            mSessionChannel = -1;
            mCamera = null;
            canvas = null;
            bitmap = null;
    	}
    }
    
    public synchronized Bitmap getLastFrame() {
    	return mLastFrame;
    }
    
    /**
     * Sends one command at speed 1 unless a previous command is still within its 200 ms window.
     * bNeedDropPFrame is raised for that window and lowered in onFinish if a camera is still
     * attached.
     */
    private void sendIOCtrl_PTAction(int nAction) {
    	if( lockPT == true )
    		return;
    	
    	lockPT = true;
    	if( mCamera != null ) {
    		mCamera.bNeedDropPFrame = true;
    		mCamera.sendIOCtrl_PTAction(nAction, 1);
    	}
    	
    	CountDownTimer timer = new CountDownTimer(200, 200) {      
    		  
           public void onTick(long millisUntilFinished) {
               
           }      
      
            public void onFinish() {
          	  // lockPT is cleared even if the camera was detached meanwhile, so a camera
          	  // attached later can be moved.
          	  lockPT = false;
          	  if( mCamera != null ) {
	           	   mCamera.bNeedDropPFrame = false;
          	  }
            }      
        };
        
        timer.start();    	
    }

    /**
     * Two-axis form used by swipes: -1 for an axis means no command for it, so one call sends
     * zero, one or two commands under a single lock. Even with both axes at -1 the lock and its
     * 200 ms timer still start.
     */
    private void sendIOCtrl_PTAction(int nActionX, int nSpeedX, int nActionY, int nSpeedY) {
    	if( lockPT == true ) {
    		Log.e("lock PT", "PT is lock");
    		return;
    	}
    	
    	lockPT = true;
    	if( mCamera != null ) {
    		mCamera.bNeedDropPFrame = true;    		
    		if( nActionX != -1)
    			mCamera.sendIOCtrl_PTAction(nActionX, nSpeedX);
    		if( nActionY != -1)
    			mCamera.sendIOCtrl_PTAction(nActionY, nSpeedY);
    	}
    	
    	CountDownTimer timer = new CountDownTimer(200, 200) {      
    		  
           public void onTick(long millisUntilFinished) {
               
           }      
      
            public void onFinish() {
          	  lockPT = false;
          	  if( mCamera != null ) {
	           	  Log.e("lock PT", "PT is unlock");
	           	  mCamera.bNeedDropPFrame = false;	           		
          	  }
            }      
        };
        
        timer.start();    	
    }
     
    /**
     * True when the displayed horizontal scale is at or below minScaleR, so the image is no larger
     * than its fit size and a drag counts as a swipe instead of a pan. Example: a 1080x1920 view
     * with a 1280x720 frame gives minScaleR 0.84375, the same scale onMeasure applies, so an
     * unzoomed image returns true.
     */
    private boolean CheckPT() {
        float[] m = new float[9];
        mMatrix.getValues(m);
 
        float x = m[Matrix.MSCALE_X];
     
        if(x <= minScaleR)
            return true;
        else
            return false;
    }
       
    /**
     * Decides whether the candidate pan in mMatrix_move is refused: true means refused, and false
     * lets the caller copy it into mMatrix. With no buffer yet it returns false.
     */
    private boolean matrixCheck() 
    {
        if(bitmap == null)
    	{
    		return false;
    	}
    	
    	float x1, x2, x3, x4, y1, y2, y3, y4;
    	
        float[] m = new float[9];
        mMatrix_move.getValues(m);
 
        // Maps the bitmap's corners (0,0), (w,0), (0,h) and (w,h) through the matrix using x' =
        // scaleX*x + skewX*y + transX and y' = skewY*x + scaleY*y + transY.
        x1 = m[Matrix.MSCALE_X] * 0 + m[Matrix.MSKEW_X] * 0 + m[Matrix.MTRANS_X];
        y1 = m[Matrix.MSKEW_Y] * 0 + m[Matrix.MSCALE_Y] * 0 + m[Matrix.MTRANS_Y];

        x2 = m[Matrix.MSCALE_X] * bitmap.getWidth() + m[Matrix.MSKEW_X] * 0 + m[Matrix.MTRANS_X];
        y2 = m[Matrix.MSKEW_Y] * bitmap.getWidth() + m[Matrix.MSCALE_Y] * 0 + m[Matrix.MTRANS_Y];

        x3 = m[Matrix.MSCALE_X] * 0 + m[Matrix.MSKEW_X] * bitmap.getHeight() + m[Matrix.MTRANS_X];
        y3 = m[Matrix.MSKEW_Y] * 0 + m[Matrix.MSCALE_Y] * bitmap.getHeight() + m[Matrix.MTRANS_Y];

        x4 = m[Matrix.MSCALE_X] * bitmap.getWidth() + m[Matrix.MSKEW_X] * bitmap.getHeight() + m[Matrix.MTRANS_X];
        y4 = m[Matrix.MSKEW_Y] * bitmap.getWidth() + m[Matrix.MSCALE_Y] * bitmap.getHeight() + m[Matrix.MTRANS_Y];
        
        // check view is landscape
        boolean is_landscape = false;
        if (getResources().getConfiguration().orientation ==  Configuration.ORIENTATION_LANDSCAPE)
        	is_landscape = true;
        
        // The factor depends on frame width and orientation, and limits below are size*factor/3.
        // For example, a 1280-wide frame in portrait uses 2.5, giving 1280*2.5/3 ≈ 1066.7.
        double visual_boundary = 5.0;
        if( bitmap.getWidth() == 1280 ) {
        	if (is_landscape)
        		visual_boundary = 5.0;
        	else
        		visual_boundary = 2.5;        	
        }
        else if( bitmap.getWidth() == 640 ) {
        	if (is_landscape)
        		visual_boundary = 7.0;
        	else
        		visual_boundary = 5.0;        	
        }
        else {
        	if (is_landscape)
        		visual_boundary = 16.0;
        	else
        		visual_boundary = 10.0;        	        	
        }
        
        // Refuses when all four corners fall on the same side of a limit: every x below
        // width*factor/3, or every x beyond two thirds of the horizontal centering margin. The y
        // checks below do the same with height and the vertical margin.
        if( x1 < bitmap.getWidth() * visual_boundary/3 
        		&& x2 < bitmap.getWidth() * visual_boundary/3 
        		&& x3 < bitmap.getWidth() * visual_boundary/3
        		&& x4 < bitmap.getWidth() * visual_boundary/3) {
        	return true;
        }       	
		else if (x1 > redundantXSpace * 2f/3
					&& x2 > redundantXSpace * 2f/3 
					&& x3 > redundantXSpace * 2f/3 
					&& x4 > redundantXSpace * 2f/3) {
			return true;
		}
		
        if( y1 < bitmap.getHeight() * visual_boundary/3 
        		&& y2 < bitmap.getHeight() * visual_boundary/3 
        		&& y3 < bitmap.getHeight() * visual_boundary/3
        		&& y4 < bitmap.getHeight() * visual_boundary/3) {
        	return true;
        }        
		else if (y1 > redundantYSpace * 2f/3
				&& y2 > redundantYSpace * 2f/3 
				&& y3 > redundantYSpace * 2f/3 
				&& y4 > redundantYSpace * 2f/3)  {
			return true;
		}
        
        return false;
    }
   
    /**
     * Straight-line distance between pointers 0 and 1; for example, (100,100) and (400,500) give
     * 500.
     */
    private float culcDistance(MotionEvent event) {        
        // Measure distance between fingers
	    float x = event.getX(0) - event.getX(1);
	    float y = event.getY(0) - event.getY(1);
	    return (float) Math.sqrt(x * x + y * y);
    }

    // Culculate point in the middle of fingers
    private void culcMidPoint(PointF point, MotionEvent event) {
        // For the same two pointers, (100,100) and (400,500), the midpoint is (250,300).
        float x = event.getX(0) + event.getX(1);
        float y = event.getY(0) + event.getY(1);
        point.set(x / 2, y / 2);
    }
    
    /**
     * Scale at which the whole bitmap just fits the view, the smaller of the width and height
     * ratios, or 1 while no buffer exists.
     */
    float minScaleR;				// MinScale Ratio
    
    // updates minScaleR when set mode to drag or a pinch ends (the zoom itself is kept)
    private void updateMinScale() {
    	if (bitmap == null)
    		minScaleR = 1.0f;
    	else
    		minScaleR = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());
    	return;
    }
    
    /**
     * Computes the same ratio as updateMinScale, but also shrinks mMatrix by it when the bitmap is
     * larger than the view, that is, when the ratio is below 1.
     */
    private void minZoom() {
    	if (bitmap == null)
    		minScaleR = 1.0f;
    	else
    		minScaleR = Math.min(width / bitmap.getWidth(), height / bitmap.getHeight());    	
    	if (minScaleR < 1.0) {
    		mMatrix.postScale(minScaleR, minScaleR);
    	}
    	return;
    }
    
    /**
     * After a pinch, snaps back to the fit scale and centering margins if the user zoomed out past
     * minScaleR. It acts only in ZOOM mode, which is why ACTION_POINTER_UP calls it before setting
     * NONE.
     */
    private void CheckView() {
	    float p[] = new float[9];
	    mMatrix.getValues(p);
	    if (mMode == ZOOM) {
		    if (p[Matrix.MSCALE_X] < minScaleR) 
		    {
			    mMatrix.setScale(minScaleR, minScaleR);
			    mMatrix.postTranslate(redundantXSpace, redundantYSpace);
		    }
	    }
	    return;
    }
 
    
    //View scale operation!
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	       
   		/**
   		 * The detector only switches mMode to ZOOM when a scale starts; onScale does nothing,
   		 * because TouchListener applies the pinch from finger distances.
   		 */
   		@Override
     	public boolean onScaleBegin(ScaleGestureDetector detector) {
   			mMode = ZOOM; 
   			return true;
   	 	}
    
   		@Override
     	public boolean onScale(ScaleGestureDetector detector) {
     		return true;
     	}
    }
    

   
    // Fit the bitmap into the measured view and center it
     @Override 
     protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) 
     {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
          // Example: a 1080x1920 view and a 1280x720 frame give scale min(0.84375, 2.667) =
          // 0.84375 and a 1080x607.5 image. redundantXSpace is then 0 and redundantYSpace is
          // (1920-607.5)/2 = 656.25, centering it vertically. Each measure resets any zoom or pan
          // to this fit.
          width = MeasureSpec.getSize(widthMeasureSpec);
          height = MeasureSpec.getSize(heightMeasureSpec);
          float scale;
          float scaleX =  width / bmWidth; 
          float scaleY = height / bmHeight;
          scale = Math.min(scaleX, scaleY);
          mMatrix.setScale(scale, scale);
          setImageMatrix(mMatrix);
          // With saveScale at 1, right and bottom below reduce to -2*redundantXSpace and
          // -2*redundantYSpace.
          saveScale = 1f;

          redundantYSpace = (height - (scale * bmHeight)) ;
          redundantXSpace = (width - (scale * bmWidth)) ;
          redundantYSpace /= 2;
          redundantXSpace /= 2;             
          mMatrix.postTranslate(redundantXSpace, redundantYSpace);     
          origWidth = width - 2 * redundantXSpace;
          origHeight = height - 2 * redundantYSpace;

          right = width * saveScale - width - (2 * redundantXSpace * saveScale);
          bottom = height * saveScale - height - (2 * redundantYSpace * saveScale);
          setImageMatrix(mMatrix);
     }
     
       
    /**
     * Wraps each frame in a Message under the "image" key and posts it, so the buffer and view are
     * touched only in handleMessage on the handler's thread.
     */
    @Override
    public void updateVFrame(Bitmap bmp, Object user) {
		Message msg = new Message();  
		Bundle data = new Bundle();  
		data.putParcelable("image", bmp);
		msg.setData(data); 
		
    	handler.sendMessage(msg);
    }
 
    /**
     * Info callbacks from the camera listener are not used by this view.
     */
    @Override
    public void updateAVInfo(int type, Object info, int arg1, int arg2) {
    	
    }

    @Override
    public void updateAVInfo2(int type, Object info, int arg1, int arg2) {
    	
    }

	 private View.OnTouchListener TouchListener = new OnTouchListener() {  
		 // Screen divisions used to turn a swipe into a PTZ speed
		 final int MAX_HORIZON	= 16;
		 final int MAX_VERTICAL = 5;
		
	     float downX, downY, upX, upY;    
	     final int MOVE_DISTANCE = 100;  
	     
	     // Returns false until a first frame has arrived, so no gesture state changes before video
	     // is shown. Both detectors see every event first, and the scale detector's onScaleBegin
	     // may already have set ZOOM.
	     @Override         
	     public boolean onTouch(View v, MotionEvent event) {    
	    	 //Prevent no image error
	    	 if (mLastFrame == null)
	    		 return false;

	    	 mScaleDetector.onTouchEvent(event);     //View scale operation!
	    	 mGestureDetector.onTouchEvent(event);
		        
	    	 mMatrix.getValues(m); // Get boundary values of a image
		 
	    	 // Masking strips the pointer index, so second-finger down and up arrive as
	    	 // ACTION_POINTER_DOWN and ACTION_POINTER_UP.
	    	 switch (event.getAction() & MotionEvent.ACTION_MASK) { 
	    	 	case MotionEvent.ACTION_DOWN:    
	                 mMode = DRAG;   
	                 
	                 // minScaleR is refreshed at each touch-down because the view or frame size
	                 // may have changed since the last gesture.
	                 updateMinScale();
	                 
	                 mStartPoint.set(event.getX(), event.getY());
	                 mSavedMatrix.set(mMatrix);
	                 mMidPoint.set(event.getX(), event.getY());
	                 // mStartPoint ends up as the first finger's position; pans and swipe
	                 // distances are measured from it.
	                 mStartPoint.set(mMidPoint);
	                 
	                 downX = event.getX(); //X value stamped when just touched         
	                 downY = event.getY(); //Y value stamped when just touched                    
	                 break;          
	             
	    	 	case MotionEvent.ACTION_POINTER_DOWN:
	                 mMode = ZOOM;
	                 // A second finger turns the gesture into a pinch. Clearing isSwipe keeps
	                 // later finger lifts from sending a camera command, and the baseline distance
	                 // and midpoint are taken for scaling.
	                 isSwipe = false;               
	                 mStartPoint.set(event.getX(), event.getY());
	                 mSavedMatrix.set(mMatrix);
	                 mOldDistance = culcDistance(event);
	                 culcMidPoint(mMidPoint, event);
	                 break;    
	                 
             	case MotionEvent.ACTION_MOVE:
	        		if(mMode == DRAG) {  
	        			// At fit scale the drag is only tracked as a swipe; the image itself does
	        			// not move.
	        			if (CheckPT() == true ) {
	        				isSwipe = true;        				
	        			}
		        		else {
		        			isSwipe = false;
			        		// The translation is the total offset from the touch-down point
			        		// applied to the saved matrix, so successive moves replace each other
			        		// rather than adding up.
			        		mMatrix_move.set(mSavedMatrix);
	
							float dx = event.getX() - mStartPoint.x;
							float dy = event.getY() - mStartPoint.y;			             
							mMatrix_move.postTranslate(dx, dy);
							
			    			if (matrixCheck() == false) {
			    				mMatrix.set(mMatrix_move);
			    			}			        			
		        		}
	        		} 
	        		else if(mMode == ZOOM) {     
	        			isSwipe = false;
	              
	                    float newDist = culcDistance(event);
						{
	                        // Scale is relative to the finger distance at the second touch-down:
	                        // fingers moving from 200 px to 300 px apart give 1.5, applied around
	                        // mMidPoint.
	                        float scale = newDist / mOldDistance;
	                        mMatrix.set(mSavedMatrix);
                            mMatrix.postScale(scale, scale, mMidPoint.x, mMidPoint.y);
	                    } 
	        		}
	        	
	        		break;                               
                    
	        	case MotionEvent.ACTION_POINTER_UP:
                    // Order matters: CheckView only clamps while mMode is still ZOOM. Ending in
                    // NONE also keeps the final ACTION_UP from being read as a swipe.
                    updateMinScale();
                    CheckView();
                    mMode = NONE;                       
	                break;      
                        
	        	case MotionEvent.ACTION_UP:             
	                upX = event.getX(); //X value stamped when just pulled
	                upY = event.getY(); //Y value stamped when just pulled
	                
		            // Cell sizes use integer division. A 1080-wide view gives 1080/16 = 67 px
		            // cells, so a 300 px swipe has speed 4. A 1920-high view gives 384 px cells,
		            // so a 500 px vertical swipe has speed 1.
		            int speedX = (int) Math.abs((mStartPoint.x - event.getX())/(getWidth()/MAX_HORIZON));  
		            int speedY = (int) Math.abs((mStartPoint.y - event.getY())/(getHeight()/MAX_VERTICAL));
		            if(mMode == DRAG)
		            {
			            if( isSwipe == true ) {	
			                if(!enableGesture) {
			                    mMode = NONE;
			                    break;    
			                }
			                
			                if(mLastFrame == null) {
			                    mMode = NONE;
			                    break;    			                	
			                }
			                
			                // Without an attached camera (or its pan/tilt) the swipe sends nothing.
			                if(mCamera == null || !mCamera.getModelHelper().isSupportPTZ()) {
			                    mMode = NONE;
			                    break;    			                	
			                }

			                // Distances are start minus end, so a finger moving right or down
			                // makes them negative.
			                float hdist = mStartPoint.x - event.getX();
							float vdist = mStartPoint.y - event.getY();
							
							try {    
								int nActionX = -1, nActionY = -1;
								// Moving right gives 3 and left gives 4; below, moving down gives
								// 1 and up gives 2. An axis moved by 100 px or less stays -1.
								if( Math.abs(hdist) > FLING_MIN_DISTANCE ) {
									if( hdist < 0) {
										nActionX = 3;
									}
									else {
										nActionX = 4;
									}
								}
						        // get the distance's Y component
								if( Math.abs(vdist) > FLING_MIN_DISTANCE ) {
							         if (vdist < 0) {
							         	nActionY = 1;
							         } else {
							         	nActionY = 2;
							         }
								}
								
								sendIOCtrl_PTAction(nActionX, speedX, nActionY, speedY);
							} catch (Exception e) {    
								e.printStackTrace(); 
							}
							mMode = NONE;			            	
		            	}
			            else {
			                mMode = NONE;			            	
			            }
		            }                 
	                else {
	                    mMode = NONE;			            	
	                }
	                break;    
	        }   
	
			        // Applies whatever the branch left in mMatrix, and returning true keeps the
			        // rest of the gesture's events coming to this listener.
			        setImageMatrix(mMatrix);
	                return true;
		}                 
	 };           
     
    /**
     * Callbacks for the GestureDetector fed in onTouch: each does nothing, and the four that
     * return a value return false, so all gesture handling stays in TouchListener.
     */
    @Override
	public boolean onDown(MotionEvent arg0) {
		return false;
	}
	@Override
	public boolean onFling(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onLongPress(MotionEvent arg0) {

	}
	@Override
	public boolean onScroll(MotionEvent arg0, MotionEvent arg1, float arg2,
			float arg3) {
		return false;
	}
	@Override
	public void onShowPress(MotionEvent arg0) {
	}
	@Override
	public boolean onSingleTapUp(MotionEvent arg0) {
		return false;
	}
    
}
