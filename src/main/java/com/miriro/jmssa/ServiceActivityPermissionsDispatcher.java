/*
 * Runs ServiceActivity.showCamera only once six runtime permissions are all held, covering camera,
 * audio, vibration, storage and phone state. showCameraWithCheck calls it at once when every
 * permission is granted. Otherwise it either hands the activity a request object to show a
 * rationale, or asks the system directly under request code 3. The activity must pass the system's
 * result to onRequestPermissionsResult, which calls showCamera, showDeniedForPhone or
 * showNeverAskForPhone.
 */
package com.miriro.jmssa;

import android.support.v4.app.ActivityCompat;

import java.lang.ref.WeakReference;

import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.PermissionUtils;

final class ServiceActivityPermissionsDispatcher {
  /**
   * Links the system's permission callback to this check; onRequestPermissionsResult ignores any
   * other code.
   */
  private static final int REQUEST_SHOWCAMERA = 3;

  private static final String[] PERMISSION_SHOWCAMERA = new String[] {"android.permission.CAMERA", "android.permission.RECORD_AUDIO", "android.permission.VIBRATE", "android.permission.WRITE_EXTERNAL_STORAGE", "android.permission.READ_EXTERNAL_STORAGE", "android.permission.READ_PHONE_STATE"};

  private ServiceActivityPermissionsDispatcher() {
  }

  static void showCameraWithCheck(ServiceActivity target) {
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

  static void onRequestPermissionsResult(ServiceActivity target, int requestCode,
      int[] grantResults) {
    switch (requestCode) {
      case REQUEST_SHOWCAMERA:
        // For a target SDK below 23 the grant array is not consulted; the current permission state
        // decides, and any missing permission counts as denied.
        if (PermissionUtils.getTargetSdkVersion(target) < 23 && !PermissionUtils.hasSelfPermissions(target, PERMISSION_SHOWCAMERA)) {
          target.showDeniedForPhone();
          break;
        }
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.showCamera();
        } else {
          // A refusal with no rationale left to show means the user blocked further prompts.
          if (!PermissionUtils.shouldShowRequestPermissionRationale(target, PERMISSION_SHOWCAMERA)) {
            target.showNeverAskForPhone();
          } else {
            target.showDeniedForPhone();
          }
        }
        break;
      default:
        break;
    }
  }

  private static final class ShowCameraPermissionRequest implements PermissionRequest {
    /**
     * Held weakly so a pending rationale does not keep the activity alive; if it has been
     * collected, proceed and cancel do nothing.
     */
    private final WeakReference<ServiceActivity> weakTarget;

    private ShowCameraPermissionRequest(ServiceActivity target) {
      weakTarget = new WeakReference<ServiceActivity>(target);
    }

    @Override
    public void proceed() {
      ServiceActivity target = weakTarget.get();
      if (target == null) return;
      ActivityCompat.requestPermissions(target, PERMISSION_SHOWCAMERA, REQUEST_SHOWCAMERA);
    }

    @Override
    public void cancel() {
      ServiceActivity target = weakTarget.get();
      if (target == null) return;
      target.showDeniedForPhone();
    }
  }
}
