/*
 * Holds the SDK's global, mutable settings in static fields: the backend address, folder patterns
 * on external storage, the account file path and the cache folder. The folder patterns are built
 * once when the class loads, while the other fields start null until their setters run.
 * setPackageName must be called before ACCOUNT_DATA_PATH or AppUtils.encryptAndSaveToPath is used.
 */
package com.torderio.android.core.util;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Where the SDK talks to and where it keeps its files. Files go to the host app's own folder on
 * external storage (Android/data/package/files/).
 */
public final class AppConfig {

	/**
	 * Base URL of the SDK's backend, ending with "/"; request paths are appended to it. Nothing in
	 * the SDK sets it: the host app sets it before it starts the SDK.
	 */
	public static String BASE_URL;

	/** Folder of the player's photos; %s is the package name. */
	public static final String PHOTO_DIR_FORMAT = dataDir("%s") + "photos/";
	/** Folder of the chat's voice and image files; %s is the package name. */
	public static final String STORAGE_DIR_FORMAT = dataDir("%s") + "chat/";

	/** File of the saved linked-account data; set by setPackageName. */
	public static String ACCOUNT_DATA_PATH;
	/** Folder of downloaded files kept for reuse; set by getCachedFile. */
	public static File cacheDir;

	/**
	 * Package-private so that AppUtils.encryptAndSaveToPath can pick the key from the package set
	 * here.
	 */
	static String packageName;

	static String dataDir(String packageName) {
		// For package com.example.game this is the external storage root followed by
		// /Android/data/com.example.game/files/. The folder formats above pass "%s" here to get a
		// pattern for String.format.
		return Environment.getExternalStorageDirectory() + "/Android/data/" + packageName + "/files/";
	}

	public static void setPackageName(String name) {
		packageName = name;
		// The account file sits in the same files folder the encrypted cache writes to.
		ACCOUNT_DATA_PATH = dataDir(name) + "account.tordeRio";
	}

	/** The cached file of that name, or null when it is not cached. */
	public static File getCachedFile(Context context, String name) {
		// The field is overwritten with the app's internal cache folder on every call.
		cacheDir = context.getCacheDir();
		File file = new File(cacheDir, name);
		return file.exists() ? file : null;
	}

	public static void copyStream(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		// Copies in 8 KB chunks until end of stream. Neither stream is closed here; that stays
		// with the caller.
		for (int n; (n = in.read(buffer)) != -1; ) {
			out.write(buffer, 0, n);
		}
	}
}
