/*
 * Static helpers shared across the SDK. Manifest values come from the host app's application
 * meta-data. The encrypted file cache writes a fresh random IV followed by AES-CBC ciphertext into
 * the package's external files folder, and reads it back by splitting off the first 16 bytes. Time
 * helpers work in UTC with formats built per call. The bitmap helpers work out downsampling and
 * turn pictures upright from MediaStore or EXIF orientation. Failed cache writes and orientation
 * lookups are logged through AppLog and replaced by defaults instead of being thrown.
 */
package com.torderio.android.core.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.view.View;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Static helpers the screens share: keys from the host app's manifest, the encrypted file cache,
 * times, bitmaps and links to the companion app. The view and display helpers hand on to
 * DrawableUtils and DeviceUtils.
 */
public final class AppUtils {

	/** Package of the companion app. */
	private static final String TORDERIO_PACKAGE = "com.ralbetec.torderio";
	private static final String WEBSITE_URL = "http://www.exampleapp.example";
	/** Meta-data names under the host app's application tag. */
	private static final String API_KEY = "com.torderio.android.ApiKey";
	/**
	 * The two Twitter getters below swallow a failed package lookup and return null.
	 */
	private static final String TWITTER_KEY = "com.torderio.android.TwitterConsumerKey";
	private static final String TWITTER_SECRET = "com.torderio.android.TwitterConsumerSecret";
	/** Longest side of a picture sent in the chat, in pixels. */
	private static final int MAX_IMAGE_SIDE = 1024;
	/**
	 * Captures the 1 to 3 digits after the seconds. In "T10:20:30.45Z" the group is "45".
	 */
	private static final Pattern FRACTION = Pattern.compile("T[\\d:]+\\.(\\d{1,3})");

	public static int dpToPx(Context context, float dp) {
		return DeviceUtils.dpToPx(context, dp);
	}

	public static int getScreenWidth(Context context) {
		return DeviceUtils.getScreenWidth(context);
	}

	public static int getScreenHeight(Context context) {
		return DeviceUtils.getScreenHeight(context);
	}

	/** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE. */
	public static int getScreenOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static Bitmap decodeBase64Bitmap(String encodedImage) {
		return DrawableUtils.decodeBase64Bitmap(encodedImage);
	}

	public static void setBackgroundCompat(View view, Drawable drawable) {
		DrawableUtils.setBackgroundCompat(view, drawable);
	}

	public static void assignViewId(View view) {
		DrawableUtils.setUniqueId(view);
	}

	/** The pressed colour while pressed, transparent otherwise. */
	public static Drawable createColorStateDrawable(int pressed) {
		return DrawableUtils.createColorStateDrawable(pressed, Color.TRANSPARENT);
	}

	//------------------------------------------------------------
	//------------------ Host app and companion app --------------
	//------------------------------------------------------------
	private static String metaData(Context context, String name) throws PackageManager.NameNotFoundException {
		// Reads the calling app's own ApplicationInfo with meta-data included. metaData is null
		// when the manifest declares none at all, and a name that is absent reads null.
		Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
				PackageManager.GET_META_DATA).metaData;
		return metaData == null ? null : metaData.getString(name);
	}

	/** The host app's API key, from its manifest meta-data; null when it names none. */
	public static String getApiKey(Context context) throws PackageManager.NameNotFoundException {
		// Unlike the Twitter getters, this passes NameNotFoundException on to the caller.
		return metaData(context, API_KEY);
	}

	public static String getTwitterConsumerKey(Context context) {
		try {
			return metaData(context, TWITTER_KEY);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static String getTwitterConsumerSecret(Context context) {
		try {
			return metaData(context, TWITTER_SECRET);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	public static boolean isPackageInstalled(Context context, String packageName) {
		try {
			// Flags 0 fetch only basic info; the method only checks whether the lookup succeeds.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	private static void openUri(Context context, String uri) {
		// NEW_TASK lets a context that is not an activity start the activity. When no app handles
		// the uri, startActivity throws ActivityNotFoundException to the caller.
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}

	public static void openTorderioWebsite(Context context) {
		openUri(context, WEBSITE_URL);
	}

	/** The store page of the companion app. */
	public static void openInstallPage(Context context) {
		openUri(context, "market://details?id=" + TORDERIO_PACKAGE);
	}

	public static void setAppLocale(String code, Context context) {
		// code is a language code such as "en". The JVM default locale changes for the whole
		// process, while only this context's resources get the new configuration.
		Locale locale = new Locale(code);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration config = resources.getConfiguration();
		config.locale = locale;
		resources.updateConfiguration(config, resources.getDisplayMetrics());
	}

	public static Account[] getGoogleAccounts(AccountManager manager) {
		// Only accounts of the com.google type; the array is empty when the device has none.
		return manager.getAccountsByType("com.google");
	}

	public static String[] getAccountNames(Account[] accounts) {
		// Keeps the input order; an empty input gives an empty array.
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	//------------------------------------------------------------
	//-------------------- Encrypted file cache ------------------
	//------------------------------------------------------------
	/**
	 * AES with a key taken from the package name. A file holds the random IV and then the
	 * ciphertext.
	 */
	private static Cipher cipher(int mode, String packageName, byte[] iv) throws GeneralSecurityException {
		// The key is the first 16 bytes of the SHA-256 of the package name, so AES-128. The same
		// package name always gives the same key, which is what lets readEncryptedFile undo
		// writeEncrypted.
		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(packageName.getBytes()), 16);
		// PKCS5 padding always adds 1 to 16 bytes. For example, 20 bytes of content become 32
		// bytes of ciphertext, so the file is 16 + 32 = 48 bytes.
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, "AES"), new IvParameterSpec(iv));
		return cipher;
	}

	private static void writeEncrypted(String packageName, String content, File file) {
		try {
			byte[] iv = new byte[16];
			// A fresh IV on each write makes the same content give different files. The IV is
			// stored in plain form because decryption needs it.
			new SecureRandom().nextBytes(iv);
			byte[] data = cipher(Cipher.ENCRYPT_MODE, packageName, iv).doFinal(content.getBytes("UTF-8"));
			// Creates any missing folders. The mkdirs result is ignored, so a failure shows up as
			// the stream exception, which is logged.
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(file);
			try {
				// IV first and ciphertext after: the layout readEncryptedFile splits at byte 16.
				out.write(iv);
				out.write(data);
			} finally {
				out.close();
			}
		} catch (Exception e) {
			// Any failure, whether in encryption or I/O, ends here and is only logged, so callers
			// never see it.
			AppLog.warn("Cannot write " + file + ": " + e);
		}
	}

	/** Stores content encrypted under name in the package's files. A failure is only logged. */
	public static void writeEncryptedFile(String packageName, String content, String name) {
		// The same dataDir(packageName)/name location that readEncryptedFile and deleteFile use.
		writeEncrypted(packageName, content, new File(AppConfig.dataDir(packageName), name));
	}

	/** What writeEncryptedFile stored under name, or "" when there is no such file. */
	public static String readEncryptedFile(String packageName, String name) throws IOException, GeneralSecurityException {
		File file = new File(AppConfig.dataDir(packageName), name);
		if (!file.exists()) {
			// A missing file reads the same as a stored empty string.
			return "";
		}
		byte[] bytes = readBytes(new FileInputStream(file));
		// Bytes 0 to 15 are the IV and the rest is ciphertext. Data written under another
		// package's key, or altered data, normally fails the padding check and reaches the caller
		// as a GeneralSecurityException.
		return new String(cipher(Cipher.DECRYPT_MODE, packageName, Arrays.copyOf(bytes, 16))
				.doFinal(bytes, 16, bytes.length - 16), "UTF-8");
	}

	/** Encrypts content as writeEncryptedFile does, with the key of the SDK's package, to path. */
	public static void encryptAndSaveToPath(String content, String path) {
		// The key comes from the package stored by AppConfig.setPackageName, while path is used as
		// given instead of going under dataDir.
		writeEncrypted(AppConfig.packageName, content, new File(path));
	}

	public static void deleteFile(String packageName, String name) {
		// The delete result is ignored, so a missing file is no error.
		new File(AppConfig.dataDir(packageName), name).delete();
	}

	/**
	 * Takes ownership of in and closes it even when the copy fails.
	 */
	private static byte[] readBytes(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			AppConfig.copyStream(in, out);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	//------------------------------------------------------------
	//--------------------------- Time ---------------------------
	//------------------------------------------------------------
	private static SimpleDateFormat isoFormat(String pattern) {
		// A new format on every call, because SimpleDateFormat holds mutable state. Locale.US
		// keeps the digits ASCII whatever the device locale.
		SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
		// UTC makes the literal 'Z' in the output true, and makes parsing read the fields as UTC.
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format;
	}

	/** Millis as UTC ISO 8601, e.g. 2015-03-01T10:20:30.400Z. */
	public static String formatIsoTimestamp(long millis) {
		return isoFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").format(new Date(millis));
	}

	/** The millis of a UTC ISO 8601 time, with or without fraction; 0 when unreadable. */
	public static long parseIsoTimestamp(String timestamp) {
		try {
			// The pattern stops at the seconds, and parse(String) ignores trailing text, so
			// ".400Z" or "Z" after the seconds is left for the fraction step below.
			long millis = isoFormat("yyyy-MM-dd'T'HH:mm:ss").parse(timestamp).getTime();
			Matcher fraction = FRACTION.matcher(timestamp);
			// The fraction is padded to three digits: ".4" becomes "400", so 400 ms; ".45" becomes
			// "4500", so 450 ms; ".123" stays 123 ms.
			return fraction.find() ? millis + Long.parseLong((fraction.group(1) + "00").substring(0, 3)) : millis;
		} catch (Exception e) {
			// Null or unreadable input gives 0 instead of an exception.
			return 0;
		}
	}

	/** How long ago, e.g. "5 minutes ago". */
	public static String getRelativeTime(long millis) {
		// A minimum resolution of one minute, so differences are never shown in seconds.
		return DateUtils.getRelativeTimeSpanString(millis, System.currentTimeMillis(),
				DateUtils.MINUTE_IN_MILLIS).toString();
	}

	/** A voice message's length in seconds as m:ss. */
	public static String formatDuration(long seconds) {
		// Minutes do not wrap into hours: 125 gives "2:05" and 3725 gives "62:05".
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}

	public static String generateRandomId() {
		// A random UUID as 36 characters with hyphens.
		return UUID.randomUUID().toString();
	}

	//------------------------------------------------------------
	//-------------------------- Bitmaps -------------------------
	//------------------------------------------------------------
	/** A power of two that brings the longer side to MAX_IMAGE_SIDE or below. */
	public static int calculateSampleSize(BitmapFactory.Options options) {
		// options must already hold the bounds, for example from a decode with inJustDecodeBounds.
		// For 4000×3000, 4000 is over 1024, then 2000 is still over, then 1000 is not, so the
		// result is 4. Unset bounds give 1.
		int sampleSize = 1;
		while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_IMAGE_SIDE) {
			sampleSize *= 2;
		}
		return sampleSize;
	}

	private static Bitmap rotate(Bitmap bitmap, int degrees) {
		// A null bitmap or 0 degrees returns the same instance, with no copy.
		if (degrees == 0 || bitmap == null) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		// Returns a new, filtered bitmap; the original is not recycled here.
		return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
	}

	/** Turns the bitmap upright by the orientation MediaStore holds for the uri. */
	public static Bitmap rotateBitmapFromUri(Context context, Bitmap bitmap, Uri uri) {
		int degrees = 0;
		try {
			// The ORIENTATION column holds degrees directly. A uri without that column may throw,
			// and the catch below keeps the degrees at 0.
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] {MediaStore.Images.ImageColumns.ORIENTATION}, null, null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					degrees = cursor.getInt(0);
				}
				cursor.close();
			}
		} catch (RuntimeException e) {
			AppLog.warn("No orientation for " + uri);
		}
		return rotate(bitmap, degrees);
	}

	/** Turns the bitmap upright by the EXIF orientation of the file at path. */
	public static Bitmap rotateBitmapFromPath(Bitmap bitmap, String path) {
		int degrees = 0;
		try {
			// A missing tag reads as NORMAL. Only the three pure rotations turn the bitmap;
			// mirrored orientations leave it as it is.
			switch (new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
				case ExifInterface.ORIENTATION_ROTATE_90: degrees = 90; break;
				case ExifInterface.ORIENTATION_ROTATE_180: degrees = 180; break;
				case ExifInterface.ORIENTATION_ROTATE_270: degrees = 270; break;
			}
		} catch (IOException e) {
			// An unreadable file leaves the bitmap unrotated.
			AppLog.warn("No EXIF in " + path);
		}
		return rotate(bitmap, degrees);
	}

	/** The display name of the picked content, else the last segment of the uri. */
	public static String getFileNameFromUri(Context context, Uri uri) {
		try {
			Cursor cursor = context.getContentResolver().query(uri,
					new String[] {OpenableColumns.DISPLAY_NAME}, null, null, null);
			if (cursor != null) {
				try {
					// A null display name falls through to the uri's last segment.
					if (cursor.moveToFirst() && cursor.getString(0) != null) {
						return cursor.getString(0);
					}
				} finally {
					cursor.close();
				}
			}
		} catch (RuntimeException e) {
			AppLog.warn("No name for " + uri);
		}
		// A uri ending in /media/42, for example, gives "42"; the result can be null when the uri
		// has no path.
		return uri.getLastPathSegment();
	}

	/** Writes the bitmap as JPEG to the package's chat folder under name. */
	public static void saveBitmapToJpeg(String packageName, Bitmap bitmap, String name) throws IOException {
		// The chat folder for that package, for example .../files/chat/name.
		File file = new File(String.format(AppConfig.STORAGE_DIR_FORMAT, packageName), name);
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		try {
			// JPEG at quality 90. The compress result is not checked, and the stream is closed in
			// every case.
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} finally {
			out.close();
		}
	}

	/** The file saveBitmapToJpeg wrote for the picture at uri. */
	public static String buildPhotoPath(Context context, Uri uri) {
		// Builds the path from the same chat folder and getFileNameFromUri name that a matching
		// saveBitmapToJpeg call would use; it does not check that the file exists.
		return new File(String.format(AppConfig.STORAGE_DIR_FORMAT, context.getPackageName()),
				getFileNameFromUri(context, uri)).getAbsolutePath();
	}

	/** An eighth of the memory the app may use, in bytes. */
	public static int getMemoryCacheSize(Context context) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// getMemoryClass is in megabytes, so 64 gives 64 × 1024 × 1024 / 8 = 8388608 bytes.
		return manager.getMemoryClass() * 1024 * 1024 / 8;
	}
}
