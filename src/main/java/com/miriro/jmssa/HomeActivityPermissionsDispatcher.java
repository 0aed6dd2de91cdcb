/*
 * Gates HomeActivity.showCamera behind a fixed set of runtime permissions. showCameraWithCheck
 * either runs it directly, asks the activity to show a rationale, or requests the permissions. The
 * activity must pass its permission result back through onRequestPermissionsResult so the request
 * code can be matched. A rationale is answered through a PermissionRequest whose proceed issues
 * the request and whose cancel reports a denial.
 */
package com.miriro.jmssa;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class HomeActivityPermissionsDispatcher {
  private static final int REQUEST_SHOWCAMERA = 1;

  /**
   * All six entries are checked and requested together, so one missing grant counts as not
   * granted.
   */
  private static final String[] PERMISSION_SHOWCAMERA = new String[] {
      "android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.VIBRATE",
      "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE",
      "android.permission.READ_PHONE_STATE"
  };

  private HomeActivityPermissionsDispatcher() {
  }

  static void showCameraWithCheck(HomeActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
      target.showCamera();
    } else {
      if (PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
        target.showRationaleForCamera(new ShowCameraPermissionRequest(target));
      } else {
        ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
      }
    }
  }

  static void onRequestPermissionsResult(HomeActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWCAMERA:
        // Below target SDK 23 the result array is not relied on; the current grants decide, and a
        // missing one reports denial.
        if ((PermissionUtils.getTargetSdkVersion(target) < 23) && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
            target.showDeniedForPhone();
            return;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showCamera();
        } else {
          // When no rationale would be shown after a refusal, the outcome is reported as never-ask
          // instead of a plain denial.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
            target.showNeverAskForPhone();
          } else {
            target.showDeniedForPhone();
          }
          break;
        }
        break;
      default:
        break;
    }
  }

  private static final class ShowCameraPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale does not keep a finished activity alive; both callbacks
     * do nothing once it has been collected.
     */
    private final WeakReference<HomeActivity> weakTarget;

    private ShowCameraPermissionRequest(HomeActivity target) {
      this.weakTarget = new WeakReference<HomeActivity>(target);
    }

    @Override
    public void proceed() {
      HomeActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
    }

    @Override
    public void cancel() {
      HomeActivity target = weakTarget.get();
      if (target == null) {
        return;
      }
      target.showDeniedForPhone();
    }
  }
}
