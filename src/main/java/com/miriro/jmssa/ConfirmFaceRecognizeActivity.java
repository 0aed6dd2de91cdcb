/*
 * Opens a face verification step. On request, it checks runtime permissions and then starts
 * FaceRecognizeActivity, passing on the "fromUrl" and "backUrl" extras it was started with. On API
 * levels above 22 the check goes through the PermissionsDispatcher-generated helper class. That
 * helper calls showCamera once all six listed permissions are granted, or else the rationale,
 * denied or never-ask handler. On older levels, where permissions are granted at install, the
 * screen launches directly. The face screen's result is passed back to this screen's caller, and
 * this screen then closes.
 */
package com.miriro.jmssa;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

@RuntimePermissions
public class ConfirmFaceRecognizeActivity extends BaseActivty implements View.OnClickListener {

    //view控件
    private TextView tvTitle;
    private Button btnStartShoot;
    private TextView tvShootTips;
    private ImageView arrowsBack;

    private int FACE_RECOGNIZE_CONFIRM = 0;  //人脸识别请求码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_confirm_face_recognize);
        // Views must be looked up before initData and addListener use them.
        initView();
        initData();
        addListener();
    }

    private void addListener() {
        btnStartShoot.setOnClickListener(this);
        arrowsBack.setOnClickListener(this);
    }

    private void initData() {
        tvTitle.setText(R.string.face_verify);
        tvShootTips.setText("请本人亲自完成,感谢完成");
    }

    private void initView() {
        tvTitle = (TextView) findViewById(R.id.tvTitle);
        btnStartShoot = (Button) findViewById(R.id.btnStartShoot);
        tvShootTips = (TextView) findViewById(R.id.tvShootTips);
        arrowsBack = (ImageView) findViewById(R.id.arrowsBack);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnStartShoot:
                Log.e("人脸识别", "btnStartShoot");
                //跳转进入人脸识别activity界面
                if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The generated helper either calls showCamera at once when every permission
                    // is already held or starts the request flow.
                    ConfirmFaceRecognizeActivityPermissionsDispatcher.showCameraWithCheck(ConfirmFaceRecognizeActivity.this);
                } else {
                    String from = getIntent().getStringExtra("fromUrl");
                    String backUrl = getIntent().getStringExtra("backUrl");
                    Intent intent = new Intent(ConfirmFaceRecognizeActivity.this, FaceRecognizeActivity.class);
                    intent.putExtra("fromUrl", from);
                    intent.putExtra("backUrl", backUrl);
                    startActivityForResult(intent, FACE_RECOGNIZE_CONFIRM);
                }
                break;
            case R.id.arrowsBack:
                finish();
                break;
        }
    }

    /**
     * Runs only after every listed permission is granted; the same six permissions appear on each
     * handler, so the helper treats them as one request.
     */
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void showCamera() {
        Log.e("跳转","FaceRecognizeActivity");
        String from = getIntent().getStringExtra("fromUrl");
        String backUrl = getIntent().getStringExtra("backUrl");
        Intent intent = new Intent(ConfirmFaceRecognizeActivity.this, FaceRecognizeActivity.class);
        intent.putExtra("fromUrl", from);
        intent.putExtra("backUrl", backUrl);
        startActivityForResult(intent, FACE_RECOGNIZE_CONFIRM);
    }

    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    public void showRationaleForCamera(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage("是否打开权限?")
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.proceed();
                    }
                })
                .setNegativeButton("拒绝", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                    }
                })
                .show();
    }


    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    public void showDeniedForPhone() {
        Toast.makeText(this, "获取权限失败", Toast.LENGTH_SHORT).show();
    }


    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    public void showNeverAskForPhone() {
        Toast.makeText(this, "再次获取权限", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result must be forwarded to the helper; without it the helper never learns of the
        // grant and showCamera never runs.
        ConfirmFaceRecognizeActivityPermissionsDispatcher.onRequestPermissionsResult(ConfirmFaceRecognizeActivity.this, requestCode, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results for request code 0 are handled here.
        if (requestCode == FACE_RECOGNIZE_CONFIRM) {
            if (resultCode == Activity.RESULT_OK) {
                // Success is passed up to this screen's caller and this screen closes, so the
                // caller sees the face screen's outcome directly.
                setResult(RESULT_OK);
                finish();
            } else if (resultCode == Activity.RESULT_CANCELED) {
                if (data != null) {
                    data.getStringExtra("msg");
                }
                // On cancel, the returned Intent (which may be null) is forwarded unchanged, so
                // extras such as "msg" reach the caller; other result codes leave this screen
                // open.
                setResult(RESULT_CANCELED, data);
                finish();
            }
        }
    }
}
