/*
 * Stand-in for the iFlytek speech/face SDK's SpeechUtility (the SDK is not served here):
 * its start-up only. createUtility keeps the app id from "appid=..." and hands back the one instance.
 */
package com.iflytek.cloud;

import android.content.Context;

public class SpeechUtility {

	private static SpeechUtility utility;

	private final String appId;

	private SpeechUtility(String appId) {
		this.appId = appId;
	}

	public static synchronized SpeechUtility createUtility(Context context, String params) {
		if (utility == null) {
			String appId = null;
			if (params != null) {
				for (String pair : params.split(",")) {
					String[] kv = pair.split("=", 2);
					if (kv.length == 2 && kv[0].trim().equals("appid")) {
						appId = kv[1].trim();
					}
				}
			}
			utility = new SpeechUtility(appId);
		}
		return utility;
	}

	public static synchronized SpeechUtility getUtility() {
		return utility;
	}
}
