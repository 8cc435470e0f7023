/*
 * Draws face-detection feedback on a transparent surface placed on top of the window. Each public
 * draw method locks the canvas, erases it, paints one frame and posts it, all inside a block
 * synchronized on the holder, so frames drawn from different threads do not interleave. Detector
 * coordinates are in preview pixels. The methods scale them by xRatio on both axes and shift them
 * right by offset_x, so the scaled preview is centred horizontally on the canvas. Frames combine a
 * corner-bracket guide square, face boxes, an optional bitmap, and text with a coloured circle.
 */
package com.garrador.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.dravelin.facedetectv1small.FaceDetect;
import com.garrador.utils.LogUtil;

public class SurfaceDraw extends SurfaceView implements SurfaceHolder.Callback {
	private final static String TAG = "SurfaceDraw";
	protected SurfaceHolder surfacehldr_;
	public SurfaceDraw(Context context, AttributeSet attrs) {
		super(context, attrs);		
		surfacehldr_=getHolder();
		surfacehldr_.addCallback(this);		
		// The translucent format plus top Z order lets whatever lies beneath show through wherever
		// pixels are cleared.
		surfacehldr_.setFormat(PixelFormat.TRANSLUCENT);
		setZOrderOnTop(true);		
	}
	@Override
    public void surfaceCreated(SurfaceHolder hld)
    {
		
    }
	@Override
    public void surfaceChanged(SurfaceHolder hld, int fmt, int wth, int ht)
    {
		
    }
	@Override
    public void surfaceDestroyed(SurfaceHolder hld)
    {
		
    }

	/**
	 * Wipes every pixel to transparent as a frame of its own; unlike the public draw methods it
	 * does not synchronize on the holder.
	 */
	void clearDraw(){
		Canvas canvas=surfacehldr_.lockCanvas();
		Paint p=new Paint();
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
		canvas.drawPaint(p);
		p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));
		surfacehldr_.unlockCanvasAndPost(canvas);
	}
	
	public void drawRectSurfaceView(Bitmap fModeBmp, FaceDetect.THIDFaceRect[] faceRect,int mFaceNumber,int previewWidth_,int previewHeight_,float xRatio){
        synchronized(surfacehldr_) {
		   try
	       {
              Canvas canvas=surfacehldr_.lockCanvas();
		      if(canvas!=null)
		      {
		        // Scales the preview size to canvas pixels: 640x480 at xRatio 1.5 gives w 960 and
		        // h 720; on a canvas 1080 wide, offset_x is (1080-960)/2 = 60.
		        int w = Math.round(previewWidth_ * xRatio);
		        int h = Math.round(previewHeight_ * xRatio);
		        float yRatio = xRatio;
		        int offset_x = (canvas.getWidth() - w) / 2;
			    canvas.drawColor(Color.TRANSPARENT);
			    Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
			    // CLEAR mode sets every pixel fully transparent, removing the previous frame
			    // before the new one is drawn.
			    paint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			    canvas.drawPaint(paint_);
			    paint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

			    paint_.setAntiAlias(true);
			    paint_.setStyle(Paint.Style.STROKE); 

			    paint_.setColor(0xff33ff33); 

			    paint_.setTextSize(15);
			    paint_.setStrokeWidth(3);
			    // The guide square's half-size is 128 preview pixels, scaled: with the numbers
			    // above, rectsize is 192, giving a square from (348,168) to (732,552) around the
			    // preview centre.
			    int rectsize = Math.round(128 * xRatio);			  
			    Rect mRect1 = new Rect(w / 2 - rectsize+offset_x, h / 2 - rectsize,
			    		w / 2 + rectsize+offset_x, h / 2 + rectsize);
			    	
			    // These eight lines draw a 30-pixel bracket at each corner of the guide square,
			    // two lines per corner, instead of a full outline.
			    canvas.drawLine(mRect1.left,mRect1.top-0,mRect1.left  + 30,mRect1.top-0,paint_);
			    canvas.drawLine(mRect1.left,mRect1.top,mRect1.left ,mRect1.top  + 30,paint_);
			    canvas.drawLine(mRect1.right,mRect1.top-0,mRect1.right - 30,mRect1.top-0,paint_);
			    canvas.drawLine(mRect1.right,mRect1.top,mRect1.right ,mRect1.top  + 30,paint_);
			    canvas.drawLine(mRect1.right,mRect1.bottom,mRect1.right ,mRect1.bottom - 30,paint_);
			    canvas.drawLine(mRect1.right,mRect1.bottom,mRect1.right - 30,mRect1.bottom,paint_);
			    canvas.drawLine(mRect1.left,mRect1.bottom,mRect1.left  ,mRect1.bottom- 30,paint_);
			    canvas.drawLine(mRect1.left,mRect1.bottom,mRect1.left + 30,mRect1.bottom,paint_);
			   			
			    // Faces are drawn only for a count of 1 to 5; zero or more than five leaves just
			    // the guide brackets. faceRect must hold at least mFaceNumber entries.
			    if(mFaceNumber<=5 && mFaceNumber>0)
	            {
			    	if(fModeBmp!=null){
						int bitM_w=70;
						int bitM_h=20;
						int tmargin=10;
						int r_mrgin=100;
						// The bitmap is stretched into a 70x20 box 10 px from the top, whose left
						// edge is 100 px left of w (e.g. x 860 to 930 when w is 960). It does not
						// add offset_x.
						Rect fmd=new Rect(w-r_mrgin,tmargin,w-r_mrgin+bitM_w,tmargin+bitM_h);
						canvas.drawBitmap(fModeBmp,null,fmd,paint_);
					}
			        for (int i = 0;i <mFaceNumber;i++)
			        {		          
		                int  left=faceRect[i].left;
		                int  top=faceRect[i].top;
		                int  right=faceRect[i].right;
		                int  bottom=faceRect[i].bottom;

				        paint_.setColor(Color.GREEN);
				        // Each face box is scaled and shifted: a left edge of 100 preview pixels
				        // becomes 100*1.5+60 = 210 on the canvas.
				        canvas.drawRect(left * xRatio+offset_x, top * yRatio,
							right * xRatio+offset_x, bottom * yRatio, paint_);
			        }
	            }
	            surfacehldr_.unlockCanvasAndPost(canvas);		
		      }
	      }catch(Exception e){
		       Log.e(TAG, "Exception:" + e);}
        }		
	}
	
	/**
	 * Clears the surface and draws an optional red disc and one line of text as a frame of its
	 * own, with no guide or face boxes.
	 */
	public void drawText(String text,int tx,int ty,int color,int tsize,int cr){
	       synchronized(surfacehldr_) {
		   try
	       {
              Canvas canvas=surfacehldr_.lockCanvas();
		      if(canvas!=null)
		      {
			    canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
			    Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
			    paint_.setAntiAlias(true);

			    if(cr>0){
				   paint_.setColor(0xffff3333);
				   paint_.setStrokeWidth(10);
				   // The paint keeps its default FILL style here, so this is a solid disc of
				   // radius cr, centred half the text size right of tx on the baseline ty.
				   canvas.drawCircle(tx + tsize / 2, ty, cr, paint_);
			     }
			    if(text!=""){
				    paint_.setTextSize(tsize);
				    paint_.setColor(color);
				    paint_.setStyle(Paint.Style.FILL);
				    paint_.setStrokeWidth(2);
				    canvas.drawText(text, tx, ty, paint_);
			    }
		     }
	         surfacehldr_.unlockCanvasAndPost(canvas);
	      }catch(Exception e){
		       Log.e(TAG, "drawText Exception:" + e);}}
	}
	
	/**
	 * Draws the full frame in one pass: guide brackets, face boxes, a second box given by
	 * fLeft..fBottom, then an optional circle and text.
	 */
	public void drawSurfaceView(FaceDetect.THIDFaceRect[] faceRect,int faceNum
			,PointF[] eyePointDist,int previewWidth_,int previewHeight_,float xRatio
			,String text,int tx,int ty,int color,int tsize,int cr
			,int fLeft, int fTop, int fRight,int fBottom){
	       synchronized(surfacehldr_) {
		       try
	        {
             Canvas canvas=surfacehldr_.lockCanvas();
		     if(canvas!=null)
		     {
		        int w = Math.round(previewWidth_ * xRatio);
		        int h = Math.round(previewHeight_ * xRatio);
		        float yRatio = xRatio;
		        int offset_x = (canvas.getWidth() - w) / 2;
			    canvas.drawColor(Color.TRANSPARENT);
			    Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
			    paint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			    canvas.drawPaint(paint_);
			    paint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

			    paint_.setAntiAlias(true);
			    paint_.setStyle(Paint.Style.STROKE); 
			    
			    paint_.setColor(0xff33ff33); 

			    paint_.setStrokeWidth(2);
			    int rectsize=Math.round(128 * xRatio);		    
			    Rect mRect1 = new Rect(w / 2 - rectsize+offset_x, h / 2 - rectsize,
			    		w / 2 + rectsize+offset_x, h / 2 + rectsize);
			    	
			    canvas.drawLine(mRect1.left,mRect1.top-0,mRect1.left  + 30,mRect1.top-0,paint_);
			    canvas.drawLine(mRect1.left,mRect1.top,mRect1.left ,mRect1.top  + 30,paint_);
			    canvas.drawLine(mRect1.right,mRect1.top-0,mRect1.right - 30,mRect1.top-0,paint_);
			    canvas.drawLine(mRect1.right,mRect1.top,mRect1.right ,mRect1.top  + 30,paint_);
			    canvas.drawLine(mRect1.right,mRect1.bottom,mRect1.right ,mRect1.bottom - 30,paint_);
			    canvas.drawLine(mRect1.right,mRect1.bottom,mRect1.right - 30,mRect1.bottom,paint_);
			    canvas.drawLine(mRect1.left,mRect1.bottom,mRect1.left  ,mRect1.bottom- 30,paint_);
			    canvas.drawLine(mRect1.left,mRect1.bottom,mRect1.left + 30,mRect1.bottom,paint_);
			    
	            Log.d(TAG,"drawSurfaceView mFaceNumber:"+faceNum);
	            if(faceNum<=5 && faceNum>0)
	            {
	            	for (int i = 0;i <faceNum;i++)
	            	{		          
			                int  left=faceRect[i].left;
			                int  top=faceRect[i].top;
			                int  right=faceRect[i].right;
			                int  bottom=faceRect[i].bottom;

					        paint_.setColor(0xff00ff00);
					        canvas.drawRect(left * xRatio+offset_x, top * yRatio,
								right * xRatio+offset_x, bottom * yRatio, paint_);
					        
					        LogUtil.i(TAG,"208 left = " + left + " top = " + top + " right = " + right + " bottom = " + bottom);
					        
					        // The red box from fLeft, fTop, fRight and fBottom is scaled like the
					        // faces and is identical on every pass, so it appears whenever 1 to 5
					        // faces are drawn and not otherwise.
					        paint_.setColor(0xffff0000);
					        canvas.drawRect(fLeft * xRatio+offset_x, fTop * yRatio,
								fRight * xRatio+offset_x, fBottom * yRatio, paint_);
					        
					        LogUtil.i(TAG,"208 fLeft = " + fLeft + " fTop = " + fTop + " fRight = " + fRight + " fBottom = " + fBottom);
	            	}
	            }
	            
				// The paint is still in STROKE style here, so cr > 0 draws a ring: 10 px wide when
				// text is given, 20 px when text is null.
				if(cr>0){
					paint_.setColor(color);
				    if(text!=null){
				    	paint_.setStrokeWidth(10);
				    }else{
				    	paint_.setStrokeWidth(20);
				    }
				    
					// The ring is centred half the text size right of tx and half the text size
					// above ty: tx 100, ty 200 and tsize 40 give (120, 180).
					canvas.drawCircle(tx + tsize / 2, ty - tsize /2, cr, paint_);
				}
				if(text!=null){
					paint_.setTextSize(tsize);
					paint_.setColor(color);
					paint_.setStyle(Paint.Style.FILL);
					paint_.setStrokeWidth(2);
					// Text is filled with its left end at tx and its baseline at ty, drawn after
					// the ring so it sits on top.
					canvas.drawText(text, tx, ty, paint_);
				}
			    surfacehldr_.unlockCanvasAndPost(canvas);
		      }
	          }catch(Exception e){Log.e(TAG, "Exception:" + e);}
	       }
	}
	
		
	/**
	 * Draws up to two red outline boxes at their given coordinates, with no scaling or offset; a
	 * null argument omits its box. The surface is cleared first, as in the other methods.
	 */
	public void drawSurfaceView(FaceDetect.THIDFaceRect mRect, FaceDetect.THIDFaceRect faceRect){
		synchronized(surfacehldr_) {
		       try
	        {
           Canvas canvas=surfacehldr_.lockCanvas();
		     if(canvas!=null)
		     {			
			    canvas.drawColor(Color.TRANSPARENT);
			    Paint paint_ = new Paint(Paint.ANTI_ALIAS_FLAG);
			    paint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
			    canvas.drawPaint(paint_);
			    paint_.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC));

			    paint_.setAntiAlias(true);
			    paint_.setStyle(Paint.Style.STROKE);                    
			    paint_.setColor(0xffff0000); 
			    paint_.setStrokeWidth(2);
			    
			    if(mRect != null){
			    	Rect r = new Rect(mRect.left,mRect.top,mRect.right,mRect.bottom);
			    	canvas.drawRect(r, paint_);
			    }
			    
			    if(faceRect != null){
			    	Rect r = new Rect(faceRect.left,faceRect.top,faceRect.right,faceRect.bottom);
			    	canvas.drawRect(r, paint_);
			    }
			      
			    surfacehldr_.unlockCanvasAndPost(canvas);
		      }
	          }catch(Exception e){Log.e(TAG, "Exception:" + e);}
	       }
	}
}
