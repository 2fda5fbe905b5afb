package it.weblink.Utils;

import android.content.Context;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: assets copied to the app folder, text files written beside the orders.
 */
public class FileUtils {

	/**
	 * The folder where writeStringToFile puts its files (filesDir + appName + "/"), kept up to date
	 * by copyAsset (run at start by ConfigurazioneApplicazione) and writeStringToFile.
	 */
	public static String WRITE_STRING_TO_FILE_PATH = "";

	/**
	 * Closes each stream that is not null; a failure to close one is only logged.
	 */
	public static void closeQuietly(Closeable... streams) {
		for (Closeable stream : streams) {
			try {
				if (stream != null)
					stream.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Copies the asset name to SharedData.appDir, unless it is already there.
	 */
	public static void copyAsset(String name, Context ctx) {
		WRITE_STRING_TO_FILE_PATH = SharedData.filesDir + SharedData.appName + "/";
		File dest = new File(SharedData.appDir, name);
		if (dest.exists())
			return;
		try {
			dest.getParentFile().mkdirs();
			InputStream in = ctx.getAssets().open(name);
			OutputStream out = new FileOutputStream(dest);
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
			out.close();
			in.close();
		} catch (Exception e) {
			e.printStackTrace();
			dest.delete();
		}
	}

	/**
	 * Writes content as UTF-8 to filesDir + appName + "/" + fileName, replacing any old file.
	 * Returns the file's path, or "" on failure.
	 */
	public static String writeStringToFile(String content, String fileName, Context ctx) {
		WRITE_STRING_TO_FILE_PATH = SharedData.filesDir + SharedData.appName + "/";
		try {
			File dir = new File(WRITE_STRING_TO_FILE_PATH);
			dir.mkdirs();
			File file = new File(dir, fileName);
			OutputStream out = new FileOutputStream(file, false);
			out.write(content.getBytes("UTF-8"));
			out.close();
			return file.getPath();
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Deletes the file at path if it exists; true when it is gone.
	 */
	public static boolean deleteFile(String path) {
		File file = new File(path);
		return !file.exists() || file.delete();
	}
}
