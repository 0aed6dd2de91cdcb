/*
 * onResume opens the back camera, records its preview size and registers a repeating callback.
 * Each frame's luminance plane is then decoded with ZXing. The first successful decode clears the
 * callback and finishes with RESULT_OK. If the camera cannot be opened, the screen finishes with
 * RESULT_CANCELED after a toast.
 */
package com.miriro.jmssa.eq_code.activity;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.miriro.jmssa.R;

/**
 * 扫一扫：后置摄像头预览，逐帧按二维码解码，读到第一个码后把文字放在result中返回
 */
public class CaptureActivity extends CameraActivity {

	int previewWidth;
	int previewHeight;
	QRCodeReader reader = new QRCodeReader();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCameraView(R.layout.activity_capture);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!openCamera(Camera.CameraInfo.CAMERA_FACING_BACK)) {
			Toast.makeText(this, "无法打开相机", Toast.LENGTH_SHORT).show();
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		previewWidth = size.width;
		previewHeight = size.height;
		camera.setPreviewCallback(this);
	}

	/**
	 * 每一帧的Y平面按二维码解码
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		// An NV21 frame begins with width×height luminance bytes, for example 307200 for 640×480.
		// Data shorter than that cannot hold the plane, so the frame is skipped.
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
			// Resetting in finally clears the reader's state after every attempt, whether a code
			// was read or not.
			reader.reset();
		}
		camera.setPreviewCallback(null);
		Intent intent = new Intent();
		intent.putExtra("result", result.getText());
		setResult(RESULT_OK, intent);
		finish();
	}
}
