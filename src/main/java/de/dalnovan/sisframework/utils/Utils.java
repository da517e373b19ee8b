/*
 * Stream, file, hashing, version, JSON and bitmap helpers. Failures are logged and then reported
 * as null, false or "N/A" instead of being thrown. readFile builds on streamToString.
 */
package de.dalnovan.sisframework.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;

import de.dalnovan.sisframework.internal.log.SISLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.http.entity.StringEntity;

public final class Utils {

	private static final int BUFFOR_SIZE = 8 * 1024;

	private static final String TAG = Utils.class.getSimpleName();

	private Utils() {
	}

	/**
	 * Reads until read returns 0 or -1 and leaves in open for the caller. On IOException, data
	 * already read is dropped and null is returned.
	 */
	public static byte[] streamToByteArray(InputStream in) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			BufferedInputStream bufferedInputStream = new BufferedInputStream(in);
			byte[] buffer = new byte[BUFFOR_SIZE];
			int bytesRead = -1;
			while ((bytesRead = bufferedInputStream.read(buffer)) > 0) {
				out.write(buffer, 0, bytesRead);
			}
			out.flush();
			return out.toByteArray();
		} catch (IOException e) {
			SISLog.e(TAG, e);
			return null;
		}
	}

	public static String streamToString(InputStream inputStream) {
		String result = null;
		Reader reader = null;
		try {
			// No charset is given, so bytes are decoded with the platform default.
			reader = new BufferedReader(new InputStreamReader(inputStream));
			StringBuilder sb = new StringBuilder();
			char[] buffer = new char[BUFFOR_SIZE]; // BufferedReaders default buffer size
			int bytesRead = -1;
			while ((bytesRead = reader.read(buffer, 0, buffer.length)) > 0) {
				sb.append(buffer, 0, bytesRead);
			}
			result = sb.toString();
		} catch (IOException e) {
			SISLog.e(TAG, e);
		} finally {
			if (reader != null) {
				try {
					// Closing the reader also closes the caller's inputStream.
					reader.close();
				} catch (Exception e) {
					SISLog.e(TAG, e);
				}
			}
		}
		return result;
	}

	/**
	 * FileWriter overwrites any existing content using the default charset. Null content throws
	 * inside the try, so the method returns false.
	 */
	public static boolean saveFile(File file, String content) {
		boolean success = false;
		BufferedWriter writer = null;
		try {
			writer = new BufferedWriter(new FileWriter(file));
			writer.write(content);
			writer.flush();
			success = true;
		} catch (Exception e) {
			SISLog.e(TAG, e);
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (Exception e) {
					SISLog.e(TAG, e);
				}
			}
		}
		return success;
	}

	public static String readFile(File file) {
		String result = null;
		FileInputStream fileInputStream = null;
		try {
			fileInputStream = new FileInputStream(file);
			// streamToString already closes this stream, so the close in finally has no further
			// effect.
			result = streamToString(fileInputStream);
		} catch (FileNotFoundException e) {
			// A missing file gives null with a warning; read errors are handled inside
			// streamToString, which also returns null.
			SISLog.w(TAG, e);
		} finally {
			if (fileInputStream != null) {
				try {
					fileInputStream.close();
				} catch (Exception e) {
					SISLog.w(TAG, e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns the MD5 digest of the default-charset bytes as 32 uppercase hex characters; a null
	 * argument throws NullPointerException.
	 */
	public static String hash(String args) {
		try {
			MessageDigest md = MessageDigest.getInstance("md5");
			byte[] digest = md.digest(args.getBytes());
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// Negative bytes format as their unsigned value, so -1 becomes "FF" and 10 becomes
				// "0A".
				sb.append(String.format("%02X", b));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return null;
	}

	public static String getApplicationVersionName(Context context) {
		// Kept as the result when the package lookup fails.
		String version = "N/A";
		try {
			context = context.getApplicationContext();
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			version = pInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return version;
	}

	public static StringEntity createStringEntityWithJson(Object object) {
		String json = GsonUtils.newSerializerInstance().toJson(object);
		StringEntity entity = null;
		// A null JSON string leaves the entity null, but the log line below still prints it.
		if (json != null) {
			try {
				entity = new StringEntity(json, "utf-8");
			} catch (UnsupportedEncodingException e) {
				entity = null;
			}
		}
		SISLog.d(TAG, "createStringEntityWithJson(): [%s]", json);
		return entity;
	}

	public static Bitmap scaleDown(Bitmap realImage, float maxImageSize, boolean filter) {
		Bitmap newBitmap = realImage;
		float srcWidth = realImage.getWidth();
		float srcHeight = realImage.getHeight();
		// Scaling also runs when a side equals the limit. For a 2000x1000 image with limit 500,
		// ratio = min(0.25, 0.5) = 0.25, giving 500x250; if both sides are below the limit, the
		// original bitmap is returned.
		if (srcHeight >= maxImageSize || srcWidth >= maxImageSize) {
			float ratio = Math.min(maxImageSize / srcWidth, maxImageSize / srcHeight);
			int width = Math.round(ratio * srcWidth);
			int height = Math.round(ratio * srcHeight);
			newBitmap = Bitmap.createScaledBitmap(realImage, width, height, filter);
		}
		return newBitmap;
	}

}
