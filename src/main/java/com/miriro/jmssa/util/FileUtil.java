/*
 * Deletes files and folders recursively, children before the folder itself. It also opens files
 * for reading, returning null instead of throwing.
 */
package com.miriro.jmssa.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

	/**
	 * 删除文件或整个文件夹，路径不存在时不做任何事
	 */
	public static void del(String path) throws IOException {
		delete(new File(path));
	}

	static void delete(File file) throws IOException {
		if (!file.exists()) {
			return;
		}
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		// A folder can only be deleted once it is empty, which is why children go first. The first
		// failure stops the walk with an IOException.
		if (!file.delete()) {
			throw new IOException("无法删除：" + file.getPath());
		}
	}

	/**
	 * 文件的输入流，文件不存在时返回null
	 */
	public static InputStream getInputStream(String path) {
		File file = new File(path);
		if (!file.isFile()) {
			return null;
		}
		try {
			return new FileInputStream(file);
		} catch (FileNotFoundException e) {
			return null;
		}
	}
}
