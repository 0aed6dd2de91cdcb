package com.miriro.jmssa.eq_code.activity;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miriro.jmssa.R;

import java.io.IOException;

/**
 * 扫一扫：后置摄像头预览，逐帧按二维码解码，读到第一个码后把文字放在result中返回
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback, Camera.PreviewCallback {

	SurfaceView surfaceView;
	Button backButton;

	Camera camera;
	int previewWidth;
	int previewHeight;
	boolean hasSurface = false;
	QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_capture);
		surfaceView = (SurfaceView) findViewById(R.id.surfaceView);
		backButton = (Button) findViewById(R.id.backButton);
		surfaceView.getHolder().addCallback(this);
		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			camera = Camera.open();
		} catch (RuntimeException ex) {
			ex.printStackTrace();
			camera = null;
		}
		if (camera == null) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.setPreviewCallback(this);
		if (hasSurface) {
			startPreview();
		}
	}

	@Override
	protected void onPause() {
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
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

	/**
	 * 每一帧的Y平面按二维码解码
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (camera == null || data == null || data.length < previewWidth * previewHeight) {
			return;
		}
		Result result;
		try {
			PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data,
					previewWidth, previewHeight, 0, 0, previewWidth, previewHeight, false);
			result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
		} catch (Exception ex) {
			// 本帧没有可读的二维码
			return;
		} finally {
			reader.reset();
		}
		camera.setPreviewCallback(null);
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
