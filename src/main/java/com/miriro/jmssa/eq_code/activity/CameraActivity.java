/*
 * Shared base for camera screens: subclasses call initCameraView in onCreate, openCamera in
 * onResume, and handle frames in onPreviewFrame. Preview starts only once both a camera and a
 * surface exist, whichever arrives second, because openCamera checks hasSurface and surfaceCreated
 * checks camera. onPause releases the camera, so a subclass that needs it again must reopen it in
 * onResume.
 */
package com.miriro.jmssa.eq_code.activity;

import android.app.Activity;
import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;

import com.miriro.jmssa.R;

import java.io.IOException;

/**
 * 摄像头界面的公共部分：预览画面、返回按钮、打开和释放摄像头
 */
public abstract class CameraActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	protected SurfaceView surfaceView;
	protected Camera camera;
	/**
	 * Whether the preview surface currently exists; the SurfaceHolder callbacks set and clear it.
	 */
	boolean hasSurface = false;

	/**
	 * 设置含surfaceView和backButton的布局，返回即取消
	 */
	protected void initCameraView(int layoutResID) {
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(layoutResID);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		surfaceView.getHolder().addCallback(this);
		findViewById(R.id.backButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	/**
	 * 打开朝向为facing的摄像头（没有时用第一个），打不开返回false
	 */
	protected boolean openCamera(int facing) {
		// Example: with the back camera at 0 and the front at 1, asking for the front sets id 1.
		// With no front camera the loop ends and 0 is kept.
		int cameraId = 0;
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == facing) {
				cameraId = i;
				break;
			}
		}
		try {
			camera = Camera.open(cameraId);
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			camera = null;
		}
		if (camera != null && hasSurface) {
			startPreview();
		}
		return camera != null;
	}

	@Override
	protected void onPause() {
		releaseCamera();
		super.onPause();
	}

	protected void releaseCamera() {
		if (camera != null) {
			// The callback is cleared before stopping, so no further frame reaches a subclass
			// after release.
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	void startPreview() {
		try {
			camera.setPreviewDisplay(surfaceView.getHolder());
			camera.startPreview();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		hasSurface = true;
		if (camera != null) {
			startPreview();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		hasSurface = false;
	}
}
