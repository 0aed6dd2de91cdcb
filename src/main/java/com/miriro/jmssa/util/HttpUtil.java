/*
 * Helpers for HTTP GET and streams. getData returns the whole body for a 200 response and null for
 * any other status or error. writeDataToFile saves that body in a folder and reopens the file for
 * reading. readStream copies a stream into a byte array.
 */
package com.miriro.jmssa.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtil {

	/**
	 * GET请求，返回内容；失败（含非200）返回null
	 */
	public static byte[] getData(URL url) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) url.openConnection();
			// Allows 15 s to connect and 30 s between reads; without these limits a stalled server
			// could block the calling thread indefinitely.
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return null;
			}
			return readStream(conn.getInputStream());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * 下载到dir目录下的name文件，返回该文件的流；失败返回null
	 */
	public static InputStream writeDataToFile(URL url, String dir, String name) {
		byte[] data = getData(url);
		if (data == null) {
			return null;
		}
		try {
			File folder = new File(dir);
			if (!folder.exists()) {
				// If the folder still cannot be made, the FileOutputStream below throws and null
				// is returned.
				folder.mkdirs();
			}
			File file = new File(folder, name);
			FileOutputStream fos = new FileOutputStream(file);
			try {
				fos.write(data);
			} finally {
				fos.close();
			}
			return new FileInputStream(file);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 读取流的全部内容
	 */
	public static byte[] readStream(InputStream is) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = is.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
		} finally {
			is.close();
		}
		return bos.toByteArray();
	}
}
