/*
 * Takes one front-camera preview frame, hands it to FaceVerifier, and on a pass requests the
 * backUrl extra to record the result. Camera setup comes from CameraActivity: onResume opens the
 * camera with a one-shot callback, onPreviewFrame releases the camera before verifying, and
 * saveAuth runs the request off the main thread. Each callback path ends by finishing the screen.
 * The result is RESULT_OK only when the server's JSON has result 0; every other path gives
 * RESULT_CANCELED with a msg extra.
 */
package com.miriro.jmssa;

import android.content.Intent;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Bundle;

import com.iflytek.cloud.FaceVerifier;
import com.miriro.jmssa.eq_code.activity.CameraActivity;
import com.miriro.jmssa.util.HttpUtil;
import com.miriro.jmssa.util.LoadingDialog;

import java.io.IOException;
import java.net.URL;

import org.json.JSONObject;

/**
 * 人脸识别：前置摄像头取一帧交给人脸核验，通过后请求backUrl记录认证结果
 */
public class FaceRecognizeActivity extends CameraActivity {

	/**
	 * Set once the frame is taken, so a later onResume does not reopen the camera while
	 * verification or the request is still running.
	 */
	boolean frameTaken = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initCameraView(R.layout.activity_face_recognize);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (frameTaken) {
			return;
		}
		if (!openCamera(Camera.CameraInfo.CAMERA_FACING_FRONT)) {
			finishWithMsg("无法打开相机");
			return;
		}
		camera.setOneShotPreviewCallback(this);
	}

	/**
	 * 只取第一帧交给人脸核验
	 */
	@Override
	public void onPreviewFrame(byte[] data, Camera cam) {
		if (frameTaken || camera == null) {
			return;
		}
		frameTaken = true;
		releaseCamera();
		new FaceVerifier().verify(data, new FaceVerifier.VerifyListener() {
			@Override
			public void onPassed() {
				saveAuth();
			}

			@Override
			public void onRefused(String msg) {
				finishWithMsg(msg);
			}
		});
	}

	/**
	 * 核验通过，请求backUrl记录认证
	 */
	void saveAuth() {
		LoadingDialog.showDialog(this, "请稍后...", false);
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				// Stays null on an IOException, such as a malformed backUrl, and also when getData
				// fails. onPostExecute reports either case as a network failure.
				byte[] bytes = null;
				try {
					bytes = HttpUtil.getData(new URL(getIntent().getStringExtra("backUrl")));
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				if (bytes == null) {
					return null;
				}
				return new String(bytes);
			}

			@Override
			protected void onPostExecute(String result) {
				LoadingDialog.closeDialog();
				if (result == null) {
					finishWithMsg("网络连接失败，认证未完成");
					return;
				}
				try {
					JSONObject object = new JSONObject(result);
					// getInt throws when result is missing or not a number, and the catch below
					// then finishes with a generic message.
					if (object.getInt("result") == 0) {
						setResult(RESULT_OK);
						finish();
					} else {
						finishWithMsg(object.optString("msg", "认证未通过"));
					}
				} catch (Exception ex) {
					ex.printStackTrace();
					finishWithMsg("认证未完成");
				}
			}
		}.execute();
	}

	void finishWithMsg(String msg) {
		Intent intent = new Intent();
		intent.putExtra("msg", msg);
		setResult(RESULT_CANCELED, intent);
		finish();
	}
}
