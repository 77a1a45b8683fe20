/*
 * Installs a singleton as the process-wide uncaught exception handler, which writes a crash log
 * and then hands the exception on. init must run first: it stores the context used for package
 * info and the cache folder, and remembers the previous handler. On a crash the app version and
 * the fields of Build go into a shared map. That map and the stack trace of the exception and its
 * causes are written to a time-stamped file under a Crash folder in the cache directory. Control
 * then passes to the saved handler.
 */
package net.alnetro.linkus.helper.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.alnetro.linkus.helper.FileUtils;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	private Context context;
	private Thread.UncaughtExceptionHandler defaultHandler;
	private static CrashHandler instance = new CrashHandler();
	/**
	 * Kept across calls, so each crash overwrites the same keys rather than adding to a fresh map.
	 */
	private Map<String, String> deviceInfo = new HashMap<String, String>();
	/**
	 * Gives file names such as CrashLog-yyyyMMdd_HH-mm-ss.log, which sort by time; two crashes in
	 * the same second map to the same name.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HH-mm-ss");

	private CrashHandler() {
	}

	public static CrashHandler getInstance() {
		return instance;
	}

	public void init(Context ctx) {
		context = ctx;
		// Saved before this handler replaces it, so uncaughtException can pass the crash on after
		// logging.
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		handleException(ex);
		// The log is written first, then the saved handler gets the same thread and exception.
		defaultHandler.uncaughtException(thread, ex);
	}

	public boolean handleException(Throwable ex) {
		// Returns false and writes nothing for a null throwable; otherwise it collects device
		// info, attempts the log and returns true even if writing failed.
		if (ex == null) {
			return false;
		}
		collectDeviceInfo(context);
		saveCrashLog(ex);
		return true;
	}

	public void collectDeviceInfo(Context ctx) {
		try {
			PackageManager pm = ctx.getPackageManager();
			// A missing package is printed and skipped, so the log then just lacks the version
			// entries.
			PackageInfo pi = pm.getPackageInfo(ctx.getPackageName(), PackageManager.GET_ACTIVITIES);
			if (pi != null) {
				String versionName = pi.versionName == null ? "null" : pi.versionName;
				String versionCode = pi.versionCode + "";
				deviceInfo.put("versionName", versionName);
				deviceInfo.put("versionCode", versionCode);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// Build's fields are static, so the argument to get is ignored; each field is stored by
		// name with its toString value.
		Field[] fields = Build.class.getDeclaredFields();
		for (Field field : fields) {
			try {
				field.setAccessible(true);
				deviceInfo.put(field.getName(), field.get("").toString());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				e.printStackTrace();
			}
		}
	}

	private String saveCrashLog(Throwable ex) {
		StringBuffer sb = new StringBuffer();
		// Writes each info entry as key=value followed by CRLF, in the map's own order.
		for (Map.Entry<String, String> entry : deviceInfo.entrySet()) {
			String key = entry.getKey();
			String value = entry.getValue();
			sb.append(key + "=" + value + "\r\n");
		}
		StringWriter writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		// Walks the cause chain and prints each cause with a CRLF after it.
		while (cause != null) {
			cause.printStackTrace(printWriter);
			printWriter.append("\r\n");
			cause = cause.getCause();
		}
		printWriter.close();
		String result = writer.toString();
		sb.append(result);
		String time = dateFormat.format(new Date());
		String fileName = "CrashLog-" + time + ".log";
		// The file is written only when external storage reports MEDIA_MOUNTED. Otherwise, or when
		// writing fails, the method returns null instead of the file name.
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			try {
				File crashDir = getCrashDir();
				FileOutputStream fos = new FileOutputStream(crashDir + "/" + fileName);
				fos.write(sb.toString().getBytes());
				fos.close();
				return fileName;
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	public File getCrashDir() {
		// mkdir creates only the last folder, so this relies on the cache directory from FileUtils
		// already existing.
		File crashDir = new File(FileUtils.getCacheDirectory(context), "Crash");
		if (!crashDir.exists()) {
			crashDir.mkdir();
		}
		return crashDir;
	}
}
