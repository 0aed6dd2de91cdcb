/*
 * Main menu screen. onCreate wires the scan button and, while the application-wide
 * isShowUpdateDialog flag is set, checks the server for a newer version and offers a download
 * link. Menu buttons route through onClick to service, news, web and other screens. The scan flow
 * runs in order: a session is required, camera and related permissions are requested on newer
 * Android versions, CaptureActivity returns a code under request 505, a matching code triggers a
 * server permission check, and only a check that does not return -1 opens IdentifyVerifyActivity
 * under request 2.
 */
package com.miriro.jmssa;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.Toast;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.eq_code.activity.CaptureActivity;
import com.miriro.jmssa.util.HttpUtil;
import com.miriro.jmssa.util.LoadingDialog;

import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import permissions.dispatcher.NeedsPermission;
import permissions.dispatcher.OnNeverAskAgain;
import permissions.dispatcher.OnPermissionDenied;
import permissions.dispatcher.OnShowRationale;
import permissions.dispatcher.PermissionRequest;
import permissions.dispatcher.RuntimePermissions;

/**
 * Description 主界面
 *
 */
@RuntimePermissions
public class HomeActivity extends BaseActivty implements View.OnClickListener{
	/**
	 * The Application object, cast to AppData. It holds the session string, the URL helper and the
	 * update-dialog flag that must outlive this activity.
	 */
	AppData appData;
    Button btn_scan;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_home);
		appData = (AppData)getApplication();
        btn_scan = (Button) findViewById(R.id.btn_scan);
        btn_scan.setOnClickListener(home_scanClick);
		// 开启版本升级提示窗口
		if(appData.isShowUpdateDialog){
			checkVersion();
		}
	}

    /**
     * 扫一扫
     */
    View.OnClickListener home_scanClick = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            String  session  =  appData.getPeopleSessionStr();
            // An empty or null session means the user is not signed in. In that case the service
            // screen is opened instead and this screen finishes.
            if (!TextUtils.isEmpty(session)) {
                Log.e("session", session);

                // From API 23 on, the generated PermissionsDispatcher method checks runtime
                // permissions and calls showCamera only once they are granted. Older versions get
                // install-time permissions, so the scanner is opened directly with the same
                // request code, 505.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                    HomeActivityPermissionsDispatcher.showCameraWithCheck(HomeActivity.this);
                } else {
                    Intent intent = new Intent();
                    intent.setClass(HomeActivity.this, CaptureActivity.class);
                    startActivityForResult(intent, 505);
                }

            } else {
                //没登录就执行登录逻辑
                Intent intent = new Intent(HomeActivity.this, ServiceActivity.class);
                startActivity(intent);
                finish();
            }
        }
    };

    /**
     * 检查版本是否有更新
     */
	private void checkVersion(){
		new AsyncTask<Void, Void, String>(){
			
			@Override
			protected String doInBackground(Void... params) {
				// getUrlWithSessionStr builds the request URL from the fixed version endpoint; it
				// is called with true, as are the other session URLs here.
				String versionUrl = appData.getUrlWithSessionStr(true, 
					"http://wssb.jiangmen.cn/Api/ajax.aspx?method=getver&type=android");
				Log.e("版本检查url",versionUrl);
				byte[] result = null;
				try{
					URL url = new URL(versionUrl);
					result = HttpUtil.getData(url);
				}catch(MalformedURLException ex){
					ex.printStackTrace();
				}
				// A null body, whether from a malformed URL or a failed fetch, ends the check
				// silently.
				if(result == null)
					return null;
				try{
					// This parse is only for logging. The raw text is returned even when it is not
					// valid JSON, and onPostExecute parses it again.
					JSONObject jsonObj = new JSONObject(new String(result));
					
					Log.e("json更新文件", jsonObj.toString());
				}catch(JSONException ex){
					ex.printStackTrace();
				}
				return new String(result);
			}

			@Override
			protected void onPostExecute(String result) {
				Log.e("版本检查结果",String.valueOf(result));
				if(result != null){
					try {
						JSONObject data = new JSONObject(result);
						String code = data.getString("code");
						// The "code" field is compared as text, so both "0" and a numeric 0 read
						// through getString pass.
						if (code.equalsIgnoreCase("0")) {
							//比较服务器版本号与当前版本号
							int versionCode = data.getInt("version");
							PackageManager pm = getPackageManager();
							PackageInfo info = pm.getPackageInfo(getPackageName(), 0);
							// Integer versions are compared. For example, a server version of 12
							// against an installed versionCode of 11 offers the update, while 11
							// against 11 does nothing.
							if (versionCode > info.versionCode) {
								String url = data.getString("url");
								if(appData.isShowUpdateDialog){
									// The flag is cleared before the dialog opens, so a later
									// check in the same process will not prompt again.
									appData.isShowUpdateDialog = false;
									openUpdateDialog(url);
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (PackageManager.NameNotFoundException e) {
						e.printStackTrace();
					}
				}
			}
			
		}.execute();
	}
	
	/**
	 * 开启版本升级对话功能
	 * @param url APP下载地址
	 */
	void openUpdateDialog(final String url){
		new AlertDialog.Builder(this)
		.setTitle("更新提示")
		.setMessage("检测到新版程序，是否更新？")
		.setIcon(R.drawable.ic_launcher)
		.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The download URL is handed to appUpdate, while the negative button only closes
				// the dialog.
				appUpdate(url);
			}
		})
		.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				
			}
		})
		.create()
		.show();
	}
	
	/**
	 * App更新
	 * @param url APP下载地址
	 */
	private void appUpdate(String url){
		Uri uri = Uri.parse(url);
		// ACTION_VIEW passes the URL to whatever app handles it, such as a browser, rather than
		// downloading inside this app.
		Intent intent = new Intent(Intent.ACTION_VIEW,uri);
		startActivity(intent);
	}

	/**
	 * 跳转到服务界面
	 * @param isWeb 传给服务界面的isWeb参数
	 * @param title 当前界面的标题
	 * @param subUrl 需要访问的链接
	 * @param parent 所属系统
	 */
	void gotoService(boolean isWeb,String title,String subUrl,String parent){
		// This overload sends a title and sub-path for a single page. The other overload sends
		// group and child positions instead, so ServiceActivity receives one of two bundle shapes.
		Bundle bundle = new Bundle();
		bundle.putBoolean("isWeb", isWeb);
		bundle.putString("title", title);
		bundle.putString("subUrl", subUrl);
		bundle.putString("parent", parent);
		startActivity(bundle,ServiceActivity.class);
	}
	
	/**
	 * 跳转到服务界面(Section)
	 * @param groupPosition 标题栏位置
	 * @param childPosition 子选项位置
	 * @param parent 所属系统
	 */
	void gotoService(int groupPosition,int childPosition,String parent){
	 	Bundle bundle = new Bundle();
		bundle.putInt("groupPosition", groupPosition);
		bundle.putInt("childPosition", childPosition);
		bundle.putString("parent", parent);
		startActivity(bundle,ServiceActivity.class);
	}
	
	/**
	 * 跳转到新闻界面
	 */
	void gotoNews(int index){
		Bundle bundle = new Bundle();
		bundle.putInt("position", index);
		startActivity(bundle,MainActivity.class);
	}
 
    /**
     * 异地就医备案
     */
    void gotoOtherCityMedicalRecord(){
        // The filing page is opened in WebActivity, with the session attached to the URL.
        String url=    appData.getUrlWithSessionStr(true, "http://wssb.jiangmen.cn/AxJmSbjWx/" + "new/Apply/YdjybaApply.html");
        Log.e("异地就医备案url地址",url);
        startActivity( WebActivity.CreateIntent(this,"异地就医备案",url));
    }
	/**
	 * 关于界面
	 */
	void gotoAbout(){
		Intent intent = new Intent(this, AboutActivity.class);
		startActivity(intent);
	}
	
	/**
	 * 按钮事件跳转
	 */
	@Override
	public void onClick(View v) {
		// Cases that break fall through to finish(), so the home screen closes after navigating;
		// ids not listed also reach finish(). Cases that return keep the home screen on the back
		// stack under the new screen.
		switch(v.getId()){
		case R.id.personalInformationSearch:
			// The personal information, payment history and medical choice buttons open
			// ServiceActivity at group 0, 1 and 2 respectively, always on child 0 and under
			// "people".
			gotoService(0,0,"people");
			break;
		case R.id.medicalChoose:
			gotoService(2,0,"people");
			break;
		case R.id.payHistorySearch:
			gotoService(1,0,"people");
			break;
		case R.id.listSearch:
			gotoService(false,"待遇到账查询","/DataService/AllDYSearch.aspx","people");
			break;
		case R.id.be_hospitalized:
			gotoService(true,"住院报销测算","/DataService/ZYBXCount.aspx","people");
			break;
		case R.id.serviceButton:
			startActivity(null,ServiceActivity.class);
			break;
		case R.id.moreButton:
			startActivity(null,MoreActivity.class);
			break;
		case R.id.newsButtion:
			gotoNews(0);
			return;
		case R.id.searchButton:
			startActivity(null,SearchActivity.class);
			break;
		case R.id.btn_about:
			gotoAbout();
			return;
		case R.id.policySearch: //生育津贴申请
			gotoApply();
			return;
		case R.id.threeDirectories:  //互动交流
			startActivity(WebActivity.CreateIntent(getApplicationContext(), "互动交流", "http://www.jiangmen.gov.cn/hdjlpt"));
			return;
        case  R.id.workGaid:   //异地就医备案
            gotoOtherCityMedicalRecord();
            return;
		}
		finish();
	}

	//生育津贴申请
	private void gotoApply(){
		// Same pattern as gotoOtherCityMedicalRecord: a session-bearing URL opened in WebActivity.
		String url = appData.getUrlWithSessionStr(true, "http://wssb.jiangmen.cn/AxJmSbjWx/" + "new/Apply/SyjtsqApply.html");
        startActivity( WebActivity.CreateIntent(this, "生育津贴申请", url));
	}

	//新闻资讯
	private void gotoNews(){
		// This no-argument overload opens the news section in WebActivity, unlike gotoNews(int),
		// which opens MainActivity at a position.
		startActivity(WebActivity.CreateIntent(getApplicationContext(), "新闻资讯", "http://www.jiangmen.gov.cn/bmpd/jmsshbxjjglj/"));
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request 505 is the scanner. Only a result equal to
		// "PSTreatmentQualificationCertification", ignoring case, continues to the permission
		// check; anything else shows a toast.
		if (requestCode == 505 && resultCode == RESULT_OK) {

			Bundle bundle = data.getExtras();
			String result = bundle.getString("result");

            if (result.equalsIgnoreCase("PSTreatmentQualificationCertification")){
                VerificationAuthority();    //校验权限
            }else{
                Toast.makeText(this, "所扫描的结果不符合标准!", Toast.LENGTH_SHORT).show();
            }
		}else if ( requestCode == 2 && resultCode == RESULT_CANCELED) {
            if (data != null) {
                openDialog(data.getStringExtra("msg"));
            }
		}
	}

    /**
     * 提示
     */
    void openDialog(String msg){
        new AlertDialog.Builder(this)
                .setTitle("提示")
                .setMessage(msg)
               .setNegativeButton("确定",null)

                .show();
    }
    /**
     * 校验权限
     */
    void VerificationAuthority() {
        // The loading dialog is opened before the task starts and closed first in onPostExecute.
        LoadingDialog.showDialog(this, "请稍后...", false);
        new AsyncTask<Void, Void, String>() {
            @Override
            protected String doInBackground(Void... params) {
                String checkPowerUrl = appData.getUrlWithSessionStr(true,
                        "http://wssb.jiangmen.cn/AxJmSbjWx/" + "new/Apply/DataService.aspx?method=CheckPower&htmlType=6");
                Log.e("校验权限url", checkPowerUrl);
                byte[] result = null;
                try {
                    URL url = new URL(checkPowerUrl);
                    result = HttpUtil.getData(url);
                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                }
                if (result == null)
                    return null;
                try {
                    JSONObject jsonObj = new JSONObject(new String(result));

                    Log.e("json文件", jsonObj.toString());
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
                return new String(result);
            }

            @Override
            protected void onPostExecute(String result) {
                Log.e("校验权限结果", String.valueOf(result));
                LoadingDialog.closeDialog();

                try {
                    // A null body and a JSON error both end in the same "not yet available" toast.
                    // Only "result" equal to -1 shows the server's message; every other value
                    // proceeds to identity verification.
                    if (result != null) {
                        JSONObject data = new JSONObject(result);
                        int code = data.getInt("result");
                        if (code == -1) {
                            String msg = data.getString("msg");
                            openDialog(msg);
                        } else {
                            Intent intent = new Intent(HomeActivity.this, IdentifyVerifyActivity.class);
                            // The result code 2 ties this launch to the cancellation branch in
                            // onActivityResult.
                            startActivityForResult(intent, 2);
                        }
                    } else {
                        Toast.makeText(HomeActivity.this, "您所属的参保地暂未开通网上预约功能！", Toast.LENGTH_SHORT).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(HomeActivity.this, "您所属的参保地暂未开通网上预约功能！", Toast.LENGTH_SHORT).show();
                }
            }

        }.execute();
    }

//    6.0权限扫一扫动态获取权限
    @NeedsPermission({Manifest.permission.CAMERA, Manifest.permission
            .RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    void showCamera() {
        Intent intent = new Intent();
        intent.setClass(HomeActivity.this, CaptureActivity.class);
        // Uses the same request code, 505, as the pre-API-23 path, so onActivityResult handles
        // both the same way.
        startActivityForResult(intent, 505);
    }

    /**
     * 显示权限说明
     * @param request
     */
    @OnShowRationale({Manifest.permission.CAMERA, Manifest.permission
            .RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    public void showRationaleForCamera(final PermissionRequest request) {
        new AlertDialog.Builder(this)
                .setMessage("是否打开权限?")
                .setPositiveButton("允许", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // proceed() continues the pending system permission request, while
                        // cancel() abandons it and leads to the denied callback.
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


    /**
     * 获取权限失败
     */
    @OnPermissionDenied({Manifest.permission.CAMERA, Manifest.permission
            .RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    public void showDeniedForPhone() {
        // Shown when any of the listed permissions is refused; the scanner is not opened.
        Toast.makeText(this, "获取权限失败", Toast.LENGTH_SHORT).show();
    }

    /**
     * never ask again 选项被勾选时，想要再次获取该权限，需要手动打开App的权限设置界面
     */
    @OnNeverAskAgain({Manifest.permission.CAMERA, Manifest.permission
            .RECORD_AUDIO, Manifest.permission.VIBRATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE})
    public void showNeverAskForPhone() {
        // Called when the user has chosen not to be asked again. Only a toast is shown, and the
        // permissions must then be granted from system settings.
        Toast.makeText(this, "再次获取权限", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull
            int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // NOTE: delegate the permission handling to generated function
        HomeActivityPermissionsDispatcher.onRequestPermissionsResult(this, requestCode,
                grantResults);
    }

}
