/*
 * A SurfaceView that drives a camera preview through surface callbacks: it opens the camera on
 * create, sets sizes and starts the preview on change, and releases the camera on destroy.
 * takePicture requests a JPEG. The callback decodes it, re-encodes it at quality 75 to a new file
 * in ConstantUtil's photo directory, stores the path for getPhotoName, and paints the bitmap onto
 * the surface. A null mCamera makes the public methods do nothing.
 */
package com.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.utils.ConstantUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class preview extends SurfaceView implements SurfaceHolder.Callback{
	private Camera mCamera;
	private SurfaceHolder mHolder;
	private String photoName;
	
	private Bitmap CameraBitmap;
	/**
	 * photoName is set before the write, so getPhotoName returns the new path even if saving
	 * fails. It is null before the first shot.
	 */
	private Camera.PictureCallback jpegCallback = new Camera.PictureCallback(	) {
		@Override
		public void onPictureTaken(byte[] _data, Camera _camera) {
			CameraBitmap = BitmapFactory.decodeByteArray(_data, 0, _data.length);
			photoName = ConstantUtil.PHOTO_DIR + ConstantUtil.PHOTO_NAME();
			
			File myCaptureFile = new File(photoName);
			try {
				myCaptureFile.createNewFile();
				BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));  
				try {
					CameraBitmap.compress(Bitmap.CompressFormat.JPEG, 75, bos);  
					bos.flush();  
				} finally {
					bos.close();  
				}
				
				//把拍到的照片画到预览界面上
				Canvas canvas = mHolder.lockCanvas();  
				// The bitmap is drawn unscaled at the top-left corner, replacing the preview frame
				// on the surface.
				canvas.drawBitmap (CameraBitmap, 0, 0, null);  
				mHolder.unlockCanvasAndPost(canvas);  				
			} catch (Exception e) {
				Log.v("Exception",e.toString());
			}
		}
	};
	
	public preview(Context context, AttributeSet attrs){
		super(context, attrs);
		
		mHolder = getHolder();
		mHolder.addCallback(this);
		// Push buffers were required for camera preview surfaces on older Android versions. Later
		// versions set this themselves.
		mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mCamera = Camera.open();
		try {
			mCamera.setPreviewDisplay(holder);
		} catch (IOException e) {
			// mCamera is left null, so takePicture, restartPreview, surfaceChanged and
			// surfaceDestroyed do nothing.
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (mCamera == null)
			return;
		// The preview is stopped and the callback cleared before release, and mCamera is then
		// nulled so later calls are skipped.
		mCamera.stopPreview();
		mCamera.setPreviewCallback(null);
		mCamera.release();
		mCamera = null;
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
		if (mCamera == null)
			return;
		Camera.Parameters parameters = mCamera.getParameters();  
        parameters.setPictureFormat(PixelFormat.JPEG);  
        //固定640*480分辨率, or the first size the camera lists where it has no 640*480
        Camera.Size size = mCamera.new Size(640, 480);
        // contains relies on Camera.Size equality comparing width and height.
        Camera.Size previewSize = parameters.getSupportedPreviewSizes().contains(size) ? size
        		: parameters.getSupportedPreviewSizes().get(0);
        Camera.Size pictureSize = parameters.getSupportedPictureSizes().contains(size) ? size
        		: parameters.getSupportedPictureSizes().get(0);
        parameters.setPreviewSize(previewSize.width, previewSize.height);  
        parameters.setPictureSize(pictureSize.width, pictureSize.height);  
        mCamera.setParameters(parameters);  
        // The preview starts only here, which relies on the holder calling surfaceChanged after
        // surfaceCreated.
        mCamera.startPreview();  
	}
	
	public void takePicture(){
		Log.v("takePicture","entry");
		if(mCamera != null){
			Log.v("takePicture","mCamera.takePicture");
			mCamera.takePicture(null, null, jpegCallback);
		}
	}
	
	public void restartPreview(){
		if(mCamera != null){
			// The camera stops its preview after taking a picture, so this call resumes it.
			mCamera.startPreview();
		}
	}
	
	public String getPhotoName(){
		return photoName;
	}
}
