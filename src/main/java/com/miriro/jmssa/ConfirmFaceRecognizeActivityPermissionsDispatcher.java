/*
 * Decides how the activity's showCamera action gets the six permissions it needs.
 * showCameraWithCheck calls showCamera at once when all of them are held. Otherwise it either
 * hands the activity a ShowCameraPermissionRequest to explain the request first, or asks the
 * system directly. The answer comes back through onRequestPermissionsResult, which picks
 * showCamera, showDeniedForPhone or showNeverAskForPhone. The request object holds the activity
 * only weakly, so a pending rationale does not keep a closed activity alive.
 */
package com.miriro.jmssa;

import android.os.Build;
import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ConfirmFaceRecognizeActivityPermissionsDispatcher {
  /**
   * Request code passed to requestPermissions and matched again in onRequestPermissionsResult;
   * results under any other code are ignored.
   */
  private static final int REQUEST_SHOWCAMERA = 0;

  /**
   * Checks and requests always use the whole array, so showCamera runs only when every one of the
   * six is granted.
   */
  private static final String[] PERMISSION_SHOWCAMERA = new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.VIBRATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

  private ConfirmFaceRecognizeActivityPermissionsDispatcher() {
  }

  static void showCameraWithCheck(ConfirmFaceRecognizeActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
      target.showCamera();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
        target.showRationaleForCamera(new ConfirmFaceRecognizeActivityPermissionsDispatcher.ShowCameraPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
      }
    }
  }

  static void onRequestPermissionsResult(ConfirmFaceRecognizeActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWCAMERA:
      // When the app targets a version below M, the live permission check decides instead of
      // grantResults; if any permission is still missing, the user is told it was denied.
      if (PermissionUtils.getTargetSdkVersion(target) < Build.VERSION_CODES.M && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
        target.showDeniedForPhone();
        return;
      }
      if (PermissionUtils.verifyPermissions(grantResults)) {
        target.showCamera();
      } else {
        // A denial with no rationale left to show means the user chose not to be asked again, so a
        // different message is used than for a plain denial.
        if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
          target.showNeverAskForPhone();
        } else {
          target.showDeniedForPhone();
        }
      }
      break;
    }
  }

  private static final class ShowCameraPermissionRequest implements PermissionRequest {
    private final WeakReference<ConfirmFaceRecognizeActivity> weakTarget;

    private ShowCameraPermissionRequest(ConfirmFaceRecognizeActivity target) {
      // The weak reference lets the activity be collected while this request waits; proceed and
      // cancel then do nothing.
      this.weakTarget = new WeakReference<ConfirmFaceRecognizeActivity>(target);
    }

    @Override
    public void proceed() {
      ConfirmFaceRecognizeActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
    }

    @Override
    public void cancel() {
      ConfirmFaceRecognizeActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhone();
    }
  }
}
