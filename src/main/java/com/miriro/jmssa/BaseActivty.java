/*
 * Base activity that the app's screens build on. On creation it adds itself to the shared activity
 * list in AppData. While that list is still empty it first checks the server for a newer version,
 * offers to download it through DownloadManager, and opens the installer only after the downloaded
 * archive's package name and signatures match the installed app. It also installs one process-wide
 * uncaught-exception handler that appends the stack trace to a log file on external storage and
 * then exits. The Back key is routed to an exit prompt. The remaining helpers mark one list row as
 * selected, start activities, and fetch JSON from the server with the current session token,
 * logging in again with locally stored credentials when the server answers with result code 2.
 */
package com.miriro.jmssa;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;

import com.miriro.jmssa.data.AppData;
import com.miriro.jmssa.data.DBHelper;
import com.miriro.jmssa.util.AppUtil;
import com.miriro.jmssa.util.FileUtil;
import com.miriro.jmssa.util.HttpUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BaseActivty extends Activity {
	/**
	 * Static, so it is shared by every instance; catchGlobalException clears it on its first call,
	 * so the default handler is replaced only once per process.
	 */
	static boolean needGlobalCatcher = true;
	/**
	 * Created only when an update is offered. finish and onDestroy both unregister it and set it
	 * back to null, so whichever runs second skips the unregister call.
	 */
	BroadcastReceiver downloadReceiver;
	/**
	 * Id returned by DownloadManager.enqueue for the update APK. It stays 0 until the user accepts
	 * the download, and the receiver uses it to ignore other completed downloads.
	 */
	long enqueue;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the soft keyboard hidden when the screen opens.
		this.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		final AppData appData = (AppData) getApplication();
		// Every onCreate adds its activity to this shared list further down, so the version check
		// runs only while the list is still empty, before any activity has been added.
		if (appData.activityList.size() == 0) {
			// 检测新版本
			new AsyncTask<Void, Void, Void>() {
				// Filled in the background; version stays null when the request or JSON parsing
				// fails, which makes onPostExecute skip the whole update path.
				String version;
				String url;
				DownloadManager dm;

				@Override
				protected Void doInBackground(Void... params) {
					// Runs off the main thread. It expects a body like
					// {"data":[{"Version":"2.1.0","FileUrl":"path/app.apk"}]}, and only the first
					// array element is read; FileUrl is taken as relative to ROOT_URL.
					try {
						String urlStr = appData.ROOT_URL + "/"
								+ "DataService/MobileVersion.aspx";
						URL url = new URL(urlStr);
						byte[] dataResource = HttpUtil.getData(url);
						String result = new String(dataResource);
						JSONObject jsonObj = new JSONObject(result);
						JSONArray data = jsonObj.getJSONArray("data");
						JSONObject obj = data.getJSONObject(0);
						version = obj.getString("Version");
						// Writes the task's url field, not the local URL variable declared above,
						// so the dialog's click handler can read it later.
						this.url = appData.ROOT_URL + "/"
								+ obj.getString("FileUrl");
					} catch (Exception ex) {
						ex.printStackTrace();
					}
					return null;
				}

				@Override
				protected void onPostExecute(Void v) {
					if (version != null) {
						// Compares dotted versions part by part, going no further than three
						// parts, and each compared part must parse as an integer. Example: server
						// 2.1.0 against app 2.0.5 gives equal majors, then 1 > 0, so an update is
						// offered. Server 2.1 against app 2.1.3 has equal majors and minors, and
						// since the server string has only two parts the third is never compared,
						// so no update is offered.
						String[] serverVersion = version.split("\\.");
						String[] appVersion = AppUtil
								.getAppVersionName(BaseActivty.this).split(
										"\\.");
						boolean needUpdate = false;
						if (Integer.valueOf(serverVersion[0]) > Integer
								.valueOf(appVersion[0])) {
							needUpdate = true;
						} else if (serverVersion.length > 1 && Integer.valueOf(serverVersion[0]).equals(Integer
								.valueOf(appVersion[0]))) {
							if (Integer.valueOf(serverVersion[1]) > Integer
									.valueOf(appVersion[1])) {
								needUpdate = true;
							} else if (serverVersion.length > 2 && Integer.valueOf(serverVersion[1]).equals(Integer
									.valueOf(appVersion[1]))) {
								if (Integer.valueOf(serverVersion[2]) > Integer
										.valueOf(appVersion[2])) {
									needUpdate = true;
								}
							}
						}
						if (needUpdate) {
							// Kept in a task field because the receiver and the dialog handler
							// both use the same DownloadManager.
							dm = (DownloadManager) BaseActivty.this
									.getSystemService(Context.DOWNLOAD_SERVICE);
							// Registers at most one receiver per activity instance, even if this
							// path were reached again.
							if (downloadReceiver == null) {
								downloadReceiver = new BroadcastReceiver() {
									@Override
									public void onReceive(Context context,
											Intent intent) {
										String action = intent.getAction();
										if (DownloadManager.ACTION_DOWNLOAD_COMPLETE
												.equals(action)) {
											long downloadId = intent
													.getLongExtra(
															DownloadManager.EXTRA_DOWNLOAD_ID,
															0);
											// Completion broadcasts are sent for every download on
											// the device; only the one whose id matches enqueue is
											// handled.
											if (downloadId != enqueue) {
												return;
											}
											DownloadManager.Query query = new DownloadManager.Query();
											query.setFilterById(downloadId);
											Cursor c = dm.query(query);
											// Reads the status column of the single matching row;
											// the installer is offered only when the status is
											// successful.
											if (c.moveToFirst()) {
												int columnIndex = c
														.getColumnIndex(DownloadManager.COLUMN_STATUS);
												if (DownloadManager.STATUS_SUCCESSFUL == c
														.getInt(columnIndex)) {
													Intent in = new Intent(
															Intent.ACTION_VIEW);
													File path = Environment
															.getExternalStorageDirectory();
													// This path must match the destination set in the
													// dialog's click handler, <external
													// storage>/jmssa/update.apk.
													File apkFile = new File(
															path.toString()
																	+ "/jmssa/update.apk");
													// If the package name or signature set differs from
													// the installed app, the mismatch is logged and the
													// cursor closed before returning, so no installer is
													// shown.
													if (!matchesAppSignature(apkFile
															.getPath())) {
														Log.e("BaseActivty",
																"update package signature mismatch");
														c.close();
														return;
													}
													in.setDataAndType(
															Uri.fromFile(apkFile),
															"application/vnd.android.package-archive");
													BaseActivty.this
															.startActivity(in);
												}
											}
											c.close();
										}
									}
								};

								IntentFilter intentFilter = new IntentFilter(
										DownloadManager.ACTION_DOWNLOAD_COMPLETE);
								BaseActivty.this.registerReceiver(
										downloadReceiver, intentFilter);
							}
							// The dialog shows the server version; the positive button starts the
							// download and the negative button only dismisses the dialog.
							new AlertDialog.Builder(BaseActivty.this)
									.setTitle("版本更新")
									.setMessage("下载 " + version + "版")
									.setPositiveButton("确定",
											new DialogInterface.OnClickListener() {
												public void onClick(
														DialogInterface dialog,
														int whichButton) {
													// Downloads only when external storage is mounted;
													// otherwise a notice dialog is shown and nothing is
													// enqueued.
													if (Environment.getExternalStorageState().equals(
															Environment.MEDIA_MOUNTED)) {
														File path = Environment
																.getExternalStorageDirectory();
														File targetFile = new File(
																path.toString()
																		+ "/jmssa");
														// If the folder already exists, an old update.apk is
														// deleted first so the new download gets the same
														// file name the receiver looks for; if it does not
														// exist it is created.
														if (targetFile.exists()
																&& targetFile
																		.isDirectory()) {
															try {
																FileUtil.del(path.toString()
																		+ "/jmssa/update.apk");
															} catch (IOException e) {
																e.printStackTrace();
															}
														} else {
															targetFile.mkdirs();
														}
														DownloadManager.Request request = new DownloadManager.Request(
																Uri.parse(url));
														request.setDestinationUri(
																Uri.fromFile(new File(targetFile, "update.apk")));
														// The returned id is what the receiver compares
														// against to recognise this download finishing.
														enqueue = dm.enqueue(request);
													} else {
														new AlertDialog.Builder(
																BaseActivty.this)
																.setTitle(
																		"操作提示")
																.setMessage(
																		"下载失败，找不到sdcard！")
																.setPositiveButton(
																		"确定",
																		null).show();
													}
												}
											})
									.setNegativeButton("取消", null).show();
						}
					}
				}
			}.execute();
		}
		//往applaction中添加各个activity.
		if (!appData.activityList.contains(this))
			appData.activityList.add(this);
		// Only the first activity in the process actually installs the handler, because of the
		// static flag.
		catchGlobalException();
	}

	/**
	 * Reads the downloaded archive's package info and signatures. It returns false if the archive
	 * can't be parsed, carries no signatures, names a different package, the installed app reports
	 * no signatures, or any exception occurs. It returns true only when both signature sets are
	 * equal; order is ignored and duplicates collapse because sets are compared.
	 */
	@SuppressWarnings("deprecation")
	private boolean matchesAppSignature(String apkPath) {
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(getPackageName(),
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null) {
				return false;
			}
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays.asList(archive.signatures)));
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * 提示是否退出
	 */
	public void exit() {
		// Only the positive button calls forceExit; the negative button just closes the dialog and
		// leaves the activity running.
		new AlertDialog.Builder(BaseActivty.this).setTitle("退出系统")
				.setMessage("确定退出系统吗？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						forceExit();
					}
				}).setNegativeButton("取消", null).show();
	}

	/**
	 * 直接退出
	 */
	@SuppressWarnings("deprecation")
	public void forceExit() {
		// On API levels above ECLAIR_MR1 it brings up the home screen and then System.exit(0) ends
		// the whole process, not just this activity. Older levels use the deprecated
		// ActivityManager.restartPackage call instead.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			System.exit(0);
		} else {
			ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
			am.restartPackage(getPackageName());
		}
	}

	/**
	 * Back is consumed by returning true, so the default finish never runs and the exit prompt
	 * appears instead; Menu and all other keys fall through to the superclass.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_MENU:
			break;
		case KeyEvent.KEYCODE_BACK:// 单击返回键退出应用(按HOME键除外)
			exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void finish() {
		// Unregisters here as well as in onDestroy; setting the field to null stops the second
		// call from unregistering a receiver that is no longer registered, which would throw.
		super.finish();
		if (downloadReceiver != null) {
			this.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
	}

	@Override
	protected void onDestroy() {
		// The same null guard as in finish; the receiver is released before the superclass
		// teardown.
		if (downloadReceiver != null) {
			this.unregisterReceiver(downloadReceiver);
			downloadReceiver = null;
		}
		super.onDestroy();
	}

	// 设置全局Catcher
	public void catchGlobalException() {
		// The check and clear of the static flag make later calls no-ops, so the GlobalCatcher
		// created here wraps whatever default handler existed before it.
		if (needGlobalCatcher) {
			needGlobalCatcher = false;
			Thread.setDefaultUncaughtExceptionHandler(new GlobalCatcher());
		}
	}

	// The way of setting the Global Catcher
	public class GlobalCatcher implements Thread.UncaughtExceptionHandler {

		/**
		 * The default handler that was in place before this one; the constructor runs before
		 * setDefaultUncaughtExceptionHandler is called, so this never refers to the GlobalCatcher
		 * itself.
		 */
		private Thread.UncaughtExceptionHandler handler;

		public GlobalCatcher() {
			handler = Thread.getDefaultUncaughtExceptionHandler();
		}

		public void uncaughtException(Thread thread, Throwable ex) {
			//找到堆栈数据，转换成字符串输出
			ex.printStackTrace();
			// Builds the log text from the exception's toString followed by one indented line per
			// stack frame, each ending with CRLF.
			StringBuilder sb = new StringBuilder();
			StackTraceElement[] stacks = ex.getStackTrace();
			sb.append(ex.toString() + "\r\n");
			for (int i = 0; i < stacks.length; i++) {// 打印出哪一行出错 whatline 哪一类
														// whatclass 哪一方法
														// whatfunction
				sb.append("    " + stacks[i] + "\r\n");
			}
			String error_log = sb.toString();
			// writing into file
			writeLog(error_log);
			//使用手机默认提供的出错信息处理
			if(handler != null){
				// Hands the crash on to the previous handler after the log has been written;
				// forceExit runs only if that call returns.
				handler.uncaughtException(thread, ex);
			}
			//退出应用程序
			forceExit();
		}
	}
	
	/** 
     * 写入外部存储
     * 
     * @param errorMsg 错误信息 
     */
	public void writeLog(String errorMsg){
		// Appends one entry to jmssa/JMSSA_ErrorLog.txt under external storage, prefixed with a
		// timestamp in yyyy-MM-dd HH:mm:ss.SSS format. Nothing is written when storage isn't
		// mounted, and any error while writing is printed and swallowed so logging never throws
		// back into the crash handler.
		String state = Environment.getExternalStorageState();
		if (state.equals(Environment.MEDIA_MOUNTED)) {
			File file = Environment.getExternalStorageDirectory();
			String filePath = file.toString()+File.separator + "jmssa";
		try {
			File dir = new File(filePath);
			dir.mkdirs();
			// The true argument opens the file in append mode, so entries from earlier crashes are
			// kept.
			FileOutputStream fileOutputStream = new FileOutputStream(new File(dir, "JMSSA_ErrorLog.txt"), true);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);
			BufferedWriter bufferedWriter = new BufferedWriter(outputStreamWriter);
			SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
			String time = simpleDateFormat.format(Calendar.getInstance().getTime());
			bufferedWriter.append("[" + time + "]" + " " + errorMsg);
			bufferedWriter.newLine();
			// Closing the buffered writer flushes the entry to the file.
			bufferedWriter.close();
			outputStreamWriter.close();
			fileOutputStream.close();
		} catch (Throwable throwable) {
			throwable.printStackTrace();
		}}
	}
		
		/**
		 * Sets "selected" to false on every row map, then true on the row at position, and
		 * refreshes the adapter. position must be a valid index into list, and list must be the
		 * same list the adapter shows, or the refresh will not reflect the change.
		 */
		public void showSelected(List<Map<String, Object>> list, int position,
				BaseAdapter adapter) {
			for (int i = 0, icount = list.size(); i < icount; i++) {
				Map<String, Object> map = list.get(i);
				map.put("selected", false);
			}
			list.get(position).put("selected", true);
			adapter.notifyDataSetChanged();
		}

		/**
		 * Clears "selected" on every child of every group the adapter reports, then sets it on one
		 * child. Each child object must be a Map<String, Object>, otherwise the unchecked cast
		 * fails with ClassCastException.
		 */
		@SuppressWarnings("unchecked")
		public void showSelected(int groupPosition, int childPosition,
				BaseExpandableListAdapter adapter) {
			for (int i = 0, icount = adapter.getGroupCount(); i < icount; i++) {
				for (int j = 0, jcount = adapter.getChildrenCount(i); j < jcount; j++) {
					((Map<String, Object>) adapter.getChild(i, j)).put(
							"selected", false);
				}
			}

			((Map<String, Object>) adapter.getChild(groupPosition, childPosition))
					.put("selected", true);
			adapter.notifyDataSetChanged();
		}

		/**
		 * Sends a request with the current session and returns a map holding the server's result
		 * and msg. The map is empty if the request fails, and it may be partly filled if parsing
		 * fails. Code 2 triggers a login with stored credentials, after which the loop resends the
		 * original request. The loop ends only when a response is not code 2, or when the login
		 * fails or is refused.
		 */
		public Map<String, Object> baseCommit(String urlString, boolean isPeople) {
			while (true) {
			Map<String, Object> result = new HashMap<String, Object>();
			byte[] data = null;
			AppData appData = (AppData) getApplication();
			try {
				if (isPeople) {
					// Cuts the URL just before the existing session parameter, dropping that
					// parameter and everything after it, then appends the current token. Example:
					// a.aspx?x=1&sessionStr=old becomes a.aspx?x=1 and then gets &sessionStr=new;
					// a.aspx?sessionStr=old becomes a.aspx and then gets ?sessionStr=new. This is
					// also why a retry carries the refreshed token.
					int start = urlString.indexOf("sessionStr=");
					if (start > 0) {
						urlString = urlString.substring(0, start - 1);
					}
					if (urlString.indexOf("?") < 0) {
						urlString += "?sessionStr="
								+ appData.getPeopleSessionStr();
					} else {
						urlString += "&sessionStr="
								+ appData.getPeopleSessionStr();
					}
				} else {
					int start = urlString.indexOf("UTSession=");
					if (start > 0) {
						urlString = urlString.substring(0, start - 1);
					}
					if (urlString.indexOf("?") < 0) {
						urlString += "?UTSession="
								+ appData.getCompanySessionStr();
					} else {
						urlString += "&UTSession="
								+ appData.getCompanySessionStr();
					}
				}
				URL url = new URL(urlString);
				data = HttpUtil.getData(url);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			// A failed or empty request ends the call with an empty map rather than null.
			if (data == null) {
				return result;
			}
			try {
				String temp = new String(data);
				JSONObject jsonObj = new JSONObject(temp);
				int respResult = jsonObj.getInt("result");
				String respMsg = (String) jsonObj.get("msg");

				result.put("result", respResult);
				result.put("msg", respMsg);
				// Only code 2 leads to a new login; every other code returns the map as filled
				// above.
				if (respResult == 2) {
					System.err.println(respMsg);
					// Credentials come from the local database; the password is URL-encoded but
					// the other fields are inserted into the login URL as stored.
					DBHelper dbHelper = new DBHelper(BaseActivty.this);
					byte[] loginData = null;
					if (isPeople) {
						Map<String, Object> peopleLoginInfo = dbHelper
								.getPeopleLoginInfo();
						String peopleId = (String) peopleLoginInfo
								.get("peopleId");
						String peopleSixNum = (String) peopleLoginInfo
								.get("peopleSixNum");
						String peoplePwd = (String) peopleLoginInfo
								.get("peoplePwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/PersonLog.aspx?" + "idcard="
									+ peopleId + "&pwd=" + URLEncoder.encode(peoplePwd, "UTF-8")
									+ "&sbcard=" + peopleSixNum;
							URL url = new URL(resourcePath);
							loginData = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						Map<String, Object> companyLoginInfo = dbHelper
								.getCompanyLoginInfo();
						String companyId = (String) companyLoginInfo
								.get("companyId");
						String companyRegistNum = (String) companyLoginInfo
								.get("companyRegistNum");
						String companyPwd = (String) companyLoginInfo
								.get("companyPwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/UnitLog.aspx?" + "sbcode="
									+ companyId + "&pwd=" + URLEncoder.encode(companyPwd, "UTF-8")
									+ "&djno=" + companyRegistNum;
							URL url = new URL(resourcePath);
							loginData = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					// If the login request fails, the map returned still holds code 2 and the
					// first response's msg.
					if (loginData == null) {
						return result;
					}
					temp = new String(loginData);
					jsonObj = new JSONObject(temp);
					respResult = jsonObj.getInt("result");
					respMsg = (String) jsonObj.get("msg");

					// On a successful login the new token from the first data element replaces the
					// stored session in AppData, which all later requests read. A missing token
					// key makes getString throw, and the catch below then returns the map.
					if (respResult == 0) {
						JSONArray jsonArray = jsonObj.getJSONArray("data");
						if (jsonArray.length() > 0) {
							JSONObject json = jsonArray.getJSONObject(0);
							String sessionStr = null;
							if (isPeople) {
								sessionStr = json.getString("SessionStr");
							} else {
								sessionStr = json.getString("UTSession");
							}
							if (sessionStr != null) {
								if (isPeople) {
									appData.setPeopleSessionStr(sessionStr);
								} else {
									appData.setCompanySessionStr(sessionStr);
								}
							}
						}
						// 重新登录后用新的会话重试
						continue;
					} else {
						System.err.println(respMsg);
						return result;
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return result;
			}
		}

		/**
		 * Same session handling and re-login retry as baseCommit, but it returns the response's
		 * data array on code 0 and null for any other code, a failed request, or a parse error.
		 * The caller's result map receives result and msg once the body has parsed.
		 */
		public JSONArray getJsonArray(String urlString, boolean isPeople,
				Map<String, Object> result) {
			while (true) {
			byte[] data = null;
			AppData appData = (AppData) getApplication();
			try {
				if (isPeople) {
					int start = urlString.indexOf("sessionStr=");
					if (start > 0) {
						urlString = urlString.substring(0, start - 1);
					}
					if (urlString.indexOf("?") < 0) {
						urlString += "?sessionStr="
								+ appData.getPeopleSessionStr();
					} else {
						urlString += "&sessionStr="
								+ appData.getPeopleSessionStr();
					}
				} else {
					int start = urlString.indexOf("UTSession=");
					if (start > 0) {
						urlString = urlString.substring(0, start - 1);
					}
					if (urlString.indexOf("?") < 0) {
						urlString += "?UTSession="
								+ appData.getCompanySessionStr();
					} else {
						urlString += "&UTSession="
								+ appData.getCompanySessionStr();
					}
				}
				URL url = new URL(urlString);
				data = HttpUtil.getData(url);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (data == null) {
				return null;
			}
			try {
				String temp = new String(data);
				// 把嵌套数组的键统一替换为dataLv2
				temp = temp.replaceFirst(
						"\\{result:0,msg:\'获取成功\'.*?,data:\\[\\{\".*?\":\\[\\{",
						"{result:0,msg:\'获取成功\',data:[{\"dataLv2\":[{");
				JSONObject jsonObj = new JSONObject(temp);
				int respResult = jsonObj.getInt("result");
				String respMsg = (String) jsonObj.get("msg");
				result.put("result", respResult);
				result.put("msg", respMsg);

				if (respResult == 0) {
					return jsonObj.getJSONArray("data");
				} else if (respResult == 2) {
					System.err.println(respMsg);
					DBHelper dbHelper = new DBHelper(BaseActivty.this);
					byte[] loginData = null;
					if (isPeople) {
						Map<String, Object> peopleLoginInfo = dbHelper
								.getPeopleLoginInfo();
						String peopleId = (String) peopleLoginInfo
								.get("peopleId");
						String peopleSixNum = (String) peopleLoginInfo
								.get("peopleSixNum");
						String peoplePwd = (String) peopleLoginInfo
								.get("peoplePwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/PersonLog.aspx?" + "idcard="
									+ peopleId + "&pwd=" + URLEncoder.encode(peoplePwd, "UTF-8")
									+ "&sbcard=" + peopleSixNum;
							URL url = new URL(resourcePath);
							loginData = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						Map<String, Object> companyLoginInfo = dbHelper
								.getCompanyLoginInfo();
						String companyId = (String) companyLoginInfo
								.get("companyId");
						String companyRegistNum = (String) companyLoginInfo
								.get("companyRegistNum");
						String companyPwd = (String) companyLoginInfo
								.get("companyPwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/UnitLog.aspx?" + "sbcode="
									+ companyId + "&pwd=" + URLEncoder.encode(companyPwd, "UTF-8")
									+ "&djno=" + companyRegistNum;
							URL url = new URL(resourcePath);
							loginData = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (loginData == null) {
						return null;
					}
					temp = new String(loginData);
					jsonObj = new JSONObject(temp);
					respResult = jsonObj.getInt("result");
					respMsg = (String) jsonObj.get("msg");

					if (respResult == 0) {
						JSONArray jsonArray = jsonObj.getJSONArray("data");
						if (jsonArray.length() > 0) {
							JSONObject json = jsonArray.getJSONObject(0);
							String sessionStr = null;
							if (isPeople) {
								sessionStr = json.getString("SessionStr");
							} else {
								sessionStr = json.getString("UTSession");
							}
							if (sessionStr != null) {
								if (isPeople) {
									appData.setPeopleSessionStr(sessionStr);
								} else {
									appData.setCompanySessionStr(sessionStr);
								}
							}
						}
						// 重新登录后用新的会话重试
						continue;
					} else {
						System.err.println(respMsg);
						return null;
					}
				} else {
					System.err.println(respMsg);
					return null;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			}
		}
		
		/**
		 * Works like the two-argument getJsonArray, and also copies an optional showbutton value
		 * into result. On code 0 it rebuilds resultList from the key/value pairs of the first
		 * object under dataLv2, for use as selectable list items.
		 */
		public JSONArray getJsonArray(String urlString, List<Map<String, Object>> resultList, boolean isPeople,
				Map<String, Object> result) {
			while (true) {
			byte[] data = null;
			AppData appData = (AppData) getApplication();
			try {
				if (isPeople) {
					int start = urlString.indexOf("sessionStr=");
					if (start > 0) {
						urlString = urlString.substring(0, start - 1);
					}
					if (urlString.indexOf("?") < 0) {
						urlString += "?sessionStr="
								+ appData.getPeopleSessionStr();
					} else {
						urlString += "&sessionStr="
								+ appData.getPeopleSessionStr();
					}
				} else {
					int start = urlString.indexOf("UTSession=");
					if (start > 0) {
						urlString = urlString.substring(0, start - 1);
					}
					if (urlString.indexOf("?") < 0) {
						urlString += "?UTSession="
								+ appData.getCompanySessionStr();
					} else {
						urlString += "&UTSession="
								+ appData.getCompanySessionStr();
					}
				}
				// The logged URL has the session value replaced with *** so the token doesn't
				// appear in the log.
				Log.e("urlString", urlString.replaceAll(
						"(sessionStr|UTSession)=[^&]*", "$1=***"));
				URL url = new URL(urlString);
				data = HttpUtil.getData(url);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			if (data == null) {
				return null;
			}
			try {
				String temp = new String(data);
				// 把嵌套数组的键统一替换为dataLv2
				temp = temp.replaceFirst(
						"\\{result:0,msg:\'获取成功\'.*?,data:\\[\\{\".*?\":\\[\\{",
						"{result:0,msg:\'获取成功\',data:[{\"dataLv2\":[{");

				JSONObject jsonObj = new JSONObject(temp);
				int respResult = jsonObj.getInt("result");
				String respMsg = (String) jsonObj.get("msg");
				result.put("result", respResult);
				result.put("msg", respMsg);
				// showbutton is copied only when the key is present and not JSON null.
				if (!jsonObj.isNull("showbutton")) {
					int showbutton = jsonObj.getInt("showbutton");
					result.put("showbutton", showbutton);
				}

				if (respResult == 0) {
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					if (jsonArray.length() > 0) {
						// 把dataLv2首项的键值对解析为列表项
						if (temp.indexOf("{result:0,msg:'获取成功',data:[{\"dataLv2\":[{")==0) {
								try {
									// The list is cleared before parsing, so a parse error leaves
									// it empty or partly filled; the error is printed and the data
									// array is still returned.
									resultList.clear();
									temp = temp.replaceFirst(
												"\\{result:0,msg:\'获取成功\',data:\\[\\{\"dataLv2\":\\[\\{",
												"");
										String pagingStr = temp.substring(0,
												temp.indexOf("}"));
										pagingStr = pagingStr.replaceAll(
												"\"", "");
										String[] pagingCellStr = pagingStr.split(",");
										for(int i=0;i<pagingCellStr.length;i++){
										String[] pagingKeyValueStr = pagingCellStr[i].split(":");
										Map<String,Object> paging = new HashMap<String, Object>();
										paging.put("key", pagingKeyValueStr[0]);
										paging.put("title", pagingKeyValueStr[1]);
										paging.put("selected", false);
										resultList.add(paging);
									}
								} catch (Exception ex) {
									ex.printStackTrace();
								}
						}
					}
					return jsonArray;
				} else if (respResult == 2) {
					System.err.println(respMsg);
					DBHelper dbHelper = new DBHelper(BaseActivty.this);
					byte[] loginData = null;
					if (isPeople) {
						Map<String, Object> peopleLoginInfo = dbHelper
								.getPeopleLoginInfo();
						String peopleId = (String) peopleLoginInfo
								.get("peopleId");
						String peopleSixNum = (String) peopleLoginInfo
								.get("peopleSixNum");
						String peoplePwd = (String) peopleLoginInfo
								.get("peoplePwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/PersonLog.aspx?" + "idcard="
									+ peopleId + "&pwd=" + URLEncoder.encode(peoplePwd, "UTF-8")
									+ "&sbcard=" + peopleSixNum;
							URL url = new URL(resourcePath);
							loginData = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						Map<String, Object> companyLoginInfo = dbHelper
								.getCompanyLoginInfo();
						String companyId = (String) companyLoginInfo
								.get("companyId");
						String companyRegistNum = (String) companyLoginInfo
								.get("companyRegistNum");
						String companyPwd = (String) companyLoginInfo
								.get("companyPwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/UnitLog.aspx?" + "sbcode="
									+ companyId + "&pwd=" + URLEncoder.encode(companyPwd, "UTF-8")
									+ "&djno=" + companyRegistNum;
							URL url = new URL(resourcePath);
							loginData = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (loginData == null) {
						return null;
					}
					temp = new String(loginData);
					jsonObj = new JSONObject(temp);
					respResult = jsonObj.getInt("result");
					respMsg = (String) jsonObj.get("msg");

					if (respResult == 0) {
						JSONArray jsonArray = jsonObj.getJSONArray("data");
						if (jsonArray.length() > 0) {
							JSONObject json = jsonArray.getJSONObject(0);
							String sessionStr = null;
							if (isPeople) {
								sessionStr = json.getString("SessionStr");
							} else {
								sessionStr = json.getString("UTSession");
							}
							if (sessionStr != null) {
								if (isPeople) {
									appData.setPeopleSessionStr(sessionStr);
								} else {
									appData.setCompanySessionStr(sessionStr);
								}
							}
						}
						// 重新登录后用新的会话重试
						continue;
					} else {
						System.err.println(respMsg);
						return null;
					}
				} else {
					System.err.println(respMsg);
					return null;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			}
		}
		
		
		/**
		 * Takes JSON text in urlString instead of a URL and parses it the same way as the
		 * four-argument getJsonArray, without fetching anything. On code 2 it logs in and stores
		 * the new session, then returns null. Every branch returns, so the loop body runs once.
		 */
		public JSONArray getJsonArray_test(String urlString, List<Map<String, Object>> resultList, boolean isPeople,
				Map<String, Object> result) {
			while (true) {
			AppData appData = (AppData) getApplication();
			try {
				// 把嵌套数组的键统一替换为dataLv2
				urlString = urlString.replaceFirst(
						"\\{result:0,msg:\'获取成功\'.*?,data:\\[\\{\".*?\":\\[\\{",
						"{result:0,msg:\'获取成功\',data:[{\"dataLv2\":[{");

				JSONObject jsonObj = new JSONObject(urlString);
				int respResult = jsonObj.getInt("result");
				String respMsg = (String) jsonObj.get("msg");
				result.put("result", respResult);
				result.put("msg", respMsg);
				if (!jsonObj.isNull("showbutton")) {
					int showbutton = jsonObj.getInt("showbutton");
					result.put("showbutton", showbutton);
				}

				if (respResult == 0) {
					JSONArray jsonArray = jsonObj.getJSONArray("data");
					if (jsonArray.length() > 0) {
						// 把dataLv2首项的键值对解析为列表项
						if (urlString.indexOf("{result:0,msg:'获取成功',data:[{\"dataLv2\":[{")==0) {
							try {
								resultList.clear();
								// The header is stripped into a separate string, leaving urlString
								// unchanged.
								String pagingSource = urlString.replaceFirst(
											"\\{result:0,msg:\'获取成功\',data:\\[\\{\"dataLv2\":\\[\\{",
											"");
									String pagingStr = pagingSource.substring(0,
											pagingSource.indexOf("}"));
									pagingStr = pagingStr.replaceAll(
											"\"", "");
									String[] pagingCellStr = pagingStr.split(",");
									for(int i=0;i<pagingCellStr.length;i++){
									String[] pagingKeyValueStr = pagingCellStr[i].split(":");
									Map<String,Object> paging = new HashMap<String, Object>();
									paging.put("key", pagingKeyValueStr[0]);
									paging.put("title", pagingKeyValueStr[1]);
									paging.put("selected", false);
									resultList.add(paging);
								}
							} catch (Exception ex) {
								ex.printStackTrace();
							}
						}
					}
					return jsonArray;
				} else if (respResult == 2) {
					System.err.println(respMsg);
					DBHelper dbHelper = new DBHelper(BaseActivty.this);
					byte[] data = null;
					if (isPeople) {
						Map<String, Object> peopleLoginInfo = dbHelper
								.getPeopleLoginInfo();
						String peopleId = (String) peopleLoginInfo
								.get("peopleId");
						String peopleSixNum = (String) peopleLoginInfo
								.get("peopleSixNum");
						String peoplePwd = (String) peopleLoginInfo
								.get("peoplePwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/PersonLog.aspx?" + "idcard="
									+ peopleId + "&pwd=" + URLEncoder.encode(peoplePwd, "UTF-8")
									+ "&sbcard=" + peopleSixNum;
							URL url = new URL(resourcePath);
							data = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					} else {
						Map<String, Object> companyLoginInfo = dbHelper
								.getCompanyLoginInfo();
						String companyId = (String) companyLoginInfo
								.get("companyId");
						String companyRegistNum = (String) companyLoginInfo
								.get("companyRegistNum");
						String companyPwd = (String) companyLoginInfo
								.get("companyPwd");
						try {
							String resourcePath = appData.ROOT_URL + "/"
									+ "DataService/UnitLog.aspx?" + "sbcode="
									+ companyId + "&pwd=" + URLEncoder.encode(companyPwd, "UTF-8")
									+ "&djno=" + companyRegistNum;
							URL url = new URL(resourcePath);
							data = HttpUtil.getData(url);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}

					if (data == null) {
						return null;
					}
					String loginResp = new String(data);
					jsonObj = new JSONObject(loginResp);
					respResult = jsonObj.getInt("result");
					respMsg = (String) jsonObj.get("msg");

					if (respResult == 0) {
						JSONArray jsonArray = jsonObj.getJSONArray("data");
						if (jsonArray.length() > 0) {
							JSONObject json = jsonArray.getJSONObject(0);
							String sessionStr = null;
							if (isPeople) {
								sessionStr = json.getString("SessionStr");
							} else {
								sessionStr = json.getString("UTSession");
							}
							if (sessionStr != null) {
								if (isPeople) {
									appData.setPeopleSessionStr(sessionStr);
								} else {
									appData.setCompanySessionStr(sessionStr);
								}
							}
						}
						// 给定的数据不随重新登录而变，不再重试
						return null;
					} else {
						System.err.println(respMsg);
						return null;
					}
				} else {
					System.err.println(respMsg);
					return null;
				}

			} catch (Exception ex) {
				ex.printStackTrace();
				return null;
			}
			}
		}



		
		/**
		 * Starts cls through an explicit intent; a null bundle simply means the intent carries no
		 * extras.
		 */
		void startActivity(Bundle data, Class<?> cls) {
			Intent intent = new Intent(this, cls);
			if (data != null) {
				intent.putExtras(data);
			}
			startActivity(intent);
		}

		/**
		 * Same as the bundle overload of startActivity, but the started activity's result comes
		 * back to onActivityResult with requestCode.
		 */
		void startActivityForResult(Bundle data, Class<?> cls, int requestCode) {
			Intent intent = new Intent(this, cls);
			if (data != null) {
				intent.putExtras(data);
			}
			startActivityForResult(intent, requestCode);
		}
}
