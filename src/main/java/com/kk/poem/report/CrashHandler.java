/*
 * Records crashes to text files before handing them on. Installed as an uncaught-exception
 * handler, it builds a report from device, app and memory details plus the stack trace with its
 * causes, writes it under AppConfig.rootPath in a crash folder with a file named from the current
 * time, then passes the exception to the handler it was given or ends the process itself. The
 * reporting steps catch Exception and OutOfMemoryError, so such a failure while reporting does not
 * stop the hand-off.
 */
package com.kk.poem.report;

import android.app.ActivityManager;
import android.app.ActivityManager.MemoryInfo;
import android.content.Context;
import android.os.Build;
import android.os.Debug;
import android.os.Process;
import android.telephony.TelephonyManager;

import com.kk.poem.common.AppConfig;
import com.kk.poem.common.AppUtils;
import com.lorvalin.ads.core.FileSizeFormat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.Thread.UncaughtExceptionHandler;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * CrashHandler
 * This is a util class for catching uncaught exceptions.
 */
public class CrashHandler implements UncaughtExceptionHandler {
	private final static String NEWLINE = "\n";
	private final static String fileExtension = ".txt";
	private Context context;
	/**
	 * Receives the crash after the report is saved; may be null, in which case the process is
	 * killed instead.
	 */
	private UncaughtExceptionHandler defaultHandler;

	public CrashHandler(Context ctx, UncaughtExceptionHandler defHandler) {
		context = ctx;
		defaultHandler = defHandler;
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		// print stack trace for debug
		ex.printStackTrace();

		// calculate device info and error report, save to file
		try {
			// No file is written without a mounted SD card, but the crash still goes on to the
			// default handler.
			if (AppUtils.isSdcardMounted()) {
				String report = buildCrashReport(context) + stackTraceToString(ex);
				String filePath = AppConfig.rootPath + "crash/";
				File dir = new File(filePath);
				if (!dir.exists()) {
					// mkdirs creates rootPath and the crash folder together if either is missing.
					dir.mkdirs();
				}
				String fileName = createReportFileName();
				saveToFile(report, filePath + fileName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oome) {
			oome.printStackTrace();
		}

		// Call default handler.
		if (defaultHandler != null) {
			// The default handler is called only after the file is written, since it usually ends
			// the process.
			defaultHandler.uncaughtException(thread, ex);
		} else {
			// With no default handler the process is killed at once.
			Process.killProcess(Process.myPid());
			System.exit(0);
		}
	}

	/**
	 * Prints the throwable, then each cause in turn down the getCause chain, with one newline
	 * before the first cause; returns an empty report if printing fails.
	 */
	private String stackTraceToString(Throwable e) {
		String errorReport = "";
		PrintWriter pw = null;
		try {
			StringWriter sw = new StringWriter();
			pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			e = e.getCause();
			if (e != null) {
				pw.append(NEWLINE);
			}
			while (e != null) {
				e.printStackTrace(pw);
				e = e.getCause();
			}
			errorReport = sw.toString();
		} catch (Exception caughtE) {
			caughtE.printStackTrace();
		} catch (OutOfMemoryError caughtMoe) {
			caughtMoe.printStackTrace();
		} finally {
			if (pw != null)
				pw.close();
		}
		return errorReport;
	}

	/**
	 * Builds four labelled sections, SystemInfo, MachineInfo, AppInfo and StatusInfo, each ended
	 * by a blank line, under a header of the current epoch milliseconds with a readable time.
	 */
	private String buildCrashReport(Context context) {
		StringBuilder buf = new StringBuilder();
		String version = "Android Version: " + Build.VERSION.RELEASE + "(R" + Build.VERSION.SDK_INT + ")";
		String displayBuildId = "Display: " + Build.DISPLAY;
		String fingerPrint = "FingerPrint: " + Build.FINGERPRINT;
		String type = "Type: " + Build.TYPE;
		// Build.TIME is epoch milliseconds, shown both raw and formatted.
		String buildTime = "BuildTime: " + Build.TIME + "(" + formatTimestamp(Build.TIME) + ")";
		String model = "Model: " + Build.MODEL;
		String manufacturer = "Manufacturer: " + Build.MANUFACTURER;
		String deviceId = "DeviceId: " + getDeviceId(context);
		String board = "Board: " + Build.BOARD;
		String device = "Device: " + Build.DEVICE;
		String cpuAbi = "CPU ABI: " + Build.CPU_ABI;
		String hardware = "Hardware: " + Build.HARDWARE;
		String product = "Product: " + Build.PRODUCT;
		String resolution = "Resolution: " + getResolution(context);
		String packageName = "PackageName: " + context.getPackageName();
		String appVersion = "App Version: " + getAppVersion();

		// All sizes are in bytes: the heap limit of this VM, this process's PSS, system available
		// and total RAM, and free and total space on the inner and external partitions.
		long maxHeapSize = Runtime.getRuntime().maxMemory();
		long appMemory = getAppMemory(context);
		long systemMemory = getSystemAvailMemory(context);
		long systemTotalMemory = getSystemTotalMemory();
		long innerAvailPartition = AppUtils.getInnerPartitionAvail();
		long innerTotalPartition = AppUtils.getInnerPartitionTotal();
		long externalAvailPartition = AppUtils.getExternalPartitionAvail();
		long externalTotalPartition = AppUtils.getExternalPartitionTotal();
		// Each size is also given in readable units by FileSizeFormat.
		String heapSizeStr = "HeapSize: " + maxHeapSize + " Bytes(" + FileSizeFormat.formatSize(maxHeapSize) + ")";
		String appMemoryStr = "AppMemory: " + appMemory + " Bytes(" + FileSizeFormat.formatSize(appMemory) + ")";
		String systemMemoryStr = "SystemAvailMemory: " + systemMemory + " Bytes(" + FileSizeFormat.formatSize(systemMemory) + ")";
		String systemTotalMemoryStr = "SystemTotalMemory: " + systemTotalMemory + " Bytes(" + FileSizeFormat.formatSize(systemTotalMemory) + ")";
		String innerAvailPartitionStr = "InnerPartitionAvail: " + innerAvailPartition + " Bytes(" + FileSizeFormat.formatSize(innerAvailPartition) + ")";
		String innerTotalPartitionStr = "InnerPartitionTotal: " + innerTotalPartition + " Bytes(" + FileSizeFormat.formatSize(innerTotalPartition) + ")";
		String externalAvailPartitionStr = "ExternalPartitionAvail: " + externalAvailPartition + " Bytes(" + FileSizeFormat.formatSize(externalAvailPartition) + ")";
		String externalTotalPartitionStr = "ExternalPartitionTotal: " + externalTotalPartition + " Bytes(" + FileSizeFormat.formatSize(externalTotalPartition) + ")";

		buf.append("# ").append(System.currentTimeMillis()).append("(").append(currentTimeString()).append(")").append(NEWLINE)
				.append("SystemInfo:").append(NEWLINE)
				.append(version).append(NEWLINE)
				.append(displayBuildId).append(NEWLINE)
				.append(fingerPrint).append(NEWLINE)
				.append(type).append(NEWLINE)
				.append(buildTime).append(NEWLINE).append(NEWLINE)
				.append("MachineInfo: ").append(NEWLINE)
				.append(model).append(NEWLINE)
				.append(manufacturer).append(NEWLINE)
				.append(deviceId).append(NEWLINE)
				.append(board).append(NEWLINE)
				.append(device).append(NEWLINE)
				.append(cpuAbi).append(NEWLINE)
				.append(hardware).append(NEWLINE)
				.append(product).append(NEWLINE)
				.append(resolution).append(NEWLINE).append(NEWLINE)
				.append("AppInfo: ").append(NEWLINE)
				.append(packageName).append(NEWLINE)
				.append(appVersion).append(NEWLINE).append(NEWLINE)
				.append("StatusInfo: ").append(NEWLINE)
				.append(heapSizeStr).append(NEWLINE)
				.append(appMemoryStr).append(NEWLINE)
				.append(systemMemoryStr).append(NEWLINE)
				.append(systemTotalMemoryStr).append(NEWLINE)
				.append(innerAvailPartitionStr).append(NEWLINE)
				.append(innerTotalPartitionStr).append(NEWLINE)
				.append(externalAvailPartitionStr).append(NEWLINE)
				.append(externalTotalPartitionStr).append(NEWLINE)
				.append(NEWLINE);
		return buf.toString();
	}

	private String currentTimeString() {
		Calendar calendar = Calendar.getInstance();
		// The single S prints milliseconds without padding, so 5 ms shows as .5.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		return format.format(calendar.getTime());
	}

	private String formatTimestamp(long timestamp) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
		// Format.format accepts a Number and reads a long as epoch milliseconds.
		return format.format(timestamp);
	}

	private String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	/**
	 * Reports the longer side first whatever the orientation: a 1080 by 1920 portrait screen gives
	 * 1920*1080.
	 */
	private String getResolution(Context context) {
		int xResolution = context.getResources().getDisplayMetrics().widthPixels;
		int yResolution = context.getResources().getDisplayMetrics().heightPixels;
		if (xResolution >= yResolution) {
			return String.valueOf(xResolution) + "*" + String.valueOf(yResolution);
		} else {
			return String.valueOf(yResolution) + "*" + String.valueOf(xResolution);
		}
	}

	private String getAppVersion() {
		return AppConfig.versionName + "(R" + AppConfig.versionCode + ")";
	}

	/**
	 * Sums the Dalvik, native and other PSS of this process, reported in kB, and multiplies by
	 * 1024 for bytes; 20000 + 5000 + 3000 kB gives 28000 * 1024 = 28672000 bytes.
	 */
	private long getAppMemory(Context context) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(new int[] { Process.myPid() });
	    int res = memInfos[0].dalvikPss + memInfos[0].nativePss + memInfos[0].otherPss;
	    res *= 1024;
		return res;
    }

    private long getSystemAvailMemory(Context context) {
        MemoryInfo info = new MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(info);
        // availMem is already in bytes.
        return info.availMem;
    }

    /**
     * Reads only the first line of /proc/meminfo, expected as "MemTotal: n kB"; splitting on
     * whitespace puts n in fields[1], so "MemTotal: 2048000 kB" gives 2097152000. Returns 0 if the
     * file cannot be read.
     */
    private long getSystemTotalMemory() {
        long total = 0;
        try {
            FileReader fr = new FileReader("/proc/meminfo");
            BufferedReader br = new BufferedReader(fr, 8192);
            String firstLine = br.readLine();
            String[] fields = firstLine.split("\\s+");
            // value is in kB; compute in long to avoid int overflow
            total = Long.parseLong(fields[1]) * 1024;
            br.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return total;
    }

	/**
	 * try-with-resources closes the writer and stream even when writing fails; the writer uses the
	 * platform default charset, and a write error is only logged.
	 */
	private void saveToFile(String crashReport, String fileName) {
		File file = new File(fileName);
		try (OutputStream outstream = new FileOutputStream(file);
				OutputStreamWriter writer = new OutputStreamWriter(outstream)) {
			writer.write(crashReport);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Names the file by the current time down to milliseconds, pattern yyyyMMddHHmmss_SSS plus
	 * .txt; FileOutputStream replaces an existing file, so two crashes in the same millisecond
	 * share one file.
	 */
	private static String createReportFileName(){
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss_SSS");
        StringBuilder sb = new StringBuilder();
        sb.append(sdf.format(new Date())).append(fileExtension);
        return sb.toString();
    }
}
