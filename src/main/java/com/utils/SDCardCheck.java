/*
 * Static external-storage helpers. One checks whether the storage state is MEDIA_MOUNTED. One
 * creates a directory along with any missing parents. One removes a tree with a shell rm command
 * and then waits half a second.
 */
package com.utils;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;

/*
 * 检查SDCard是否挂载
 */
public class SDCardCheck {
	public static boolean existSDcard() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}

	public static void buildDir(String dir) {
		Log.v("buildDir",dir);
		File dirPath = new File(dir);
		try {
			// mkdirs reports failure through its return value, which is not checked here.
			dirPath.mkdirs();
		} catch (Exception e) {
			Log.v("Exception",e.getMessage());
		}
	}

	private static void deleteDIR(String DIR) {
		try {
			Runtime.getRuntime().exec("rm -r " + DIR);

			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
