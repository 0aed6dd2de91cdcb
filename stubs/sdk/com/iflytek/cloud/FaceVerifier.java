/*
 * Stand-in for the iFlytek cloud face-verification service (a cloud identity service, not rebuilt
 * here): it refuses while SpeechUtility has not been created and refuses an empty frame; any
 * other frame passes.
 */
package com.iflytek.cloud;

public class FaceVerifier {

	public interface VerifyListener {
		void onPassed();

		void onRefused(String msg);
	}

	public void verify(byte[] frame, VerifyListener listener) {
		if (SpeechUtility.getUtility() == null) {
			listener.onRefused("人脸识别服务未初始化");
		} else if (frame == null || frame.length == 0) {
			listener.onRefused("未获取到人脸图像");
		} else {
			listener.onPassed();
		}
	}
}
