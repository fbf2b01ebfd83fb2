/*
 * Static file helpers built on external storage paths, app-private storage and bundled assets.
 * Reads and writes work on whole byte arrays, and the path-based reads refuse empty files and
 * files over 104857600 bytes (100 MiB). Most failures are printed and turned into null or false
 * rather than thrown. Directory helpers create parents on demand, deleteFile removes trees
 * depth-first, and saveErrorLog appends crash reports to a log file under the external storage
 * root.
 */
package com.dalvolin.husubao.utils;

import android.content.Context;
import android.os.Environment;
import android.text.TextUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Calendar;

public class FileUtils {
	/**
	 * Read once at class load, so a later change of the external storage location is not reflected
	 * here.
	 */
	public static final String ROOT_PATH = Environment.getExternalStorageDirectory().toString();
	public static final String LOGFILE_DIRECTORY = "/HuDalvoLin/Log/";
	private static final String LOGFILE_NAME = "errorlog.txt";

	/**
	 * Creates missing parent directories and then the file. Returns null only when createNewFile
	 * throws; an existing file is returned untouched.
	 */
	public static File createFile(String direcitoryPath, String fileName) {
		File file = null;
		File dir = new File(direcitoryPath);
		if (!dir.exists()) {
			dir.mkdirs();
		}

		file = new File(direcitoryPath, fileName);
		if (!file.exists()) {
			try {
				file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				file = null;
			}
		}

		return file;
	}

	/**
	 * The name is appended directly to the external storage path, so it needs a leading separator.
	 * An empty name returns false, and a null name throws on equals.
	 */
	public static boolean checkFileExists(String name) {
		boolean status = false;

		if (!name.equals("")) {
			File path = Environment.getExternalStorageDirectory();
			File newPath = new File(path.toString() + name);
			status = newPath.exists();
		}

		return status;
	}

	public static void createDirectory(String directoryPath) {
		if (!TextUtils.isEmpty(directoryPath)) {
			File dirs = new File(directoryPath);
			if (!dirs.exists()) {
				dirs.mkdirs();
			}
		}
	}

	public static boolean isSDCardExist() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
	}

	public static boolean isExternalStorageReadable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			return true;
		}
		return false;
	}

	/* Checks if external storage is available for read and write */
	public static boolean isExternalStorageWritable() {
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			return true;
		}

		return false;
	}

	/**
	 * With avoidExist set, an existing file is left alone and false is returned; otherwise the
	 * file is truncated and overwritten. A filename without a parent makes getParentFile null, and
	 * the resulting exception is caught and reported as false.
	 */
	public static boolean write(String filename, byte[] data, boolean avoidExist) {
		boolean result = true;
		try {
			File file = new File(filename);
			File parent = file.getParentFile();
			if (parent.exists() || parent.mkdirs()) {
				if (!file.exists()) {
					file.createNewFile();
				} else {
					if (avoidExist) {
						return false;
					}
				}
				FileOutputStream fout = new FileOutputStream(file, false);
				try {
					fout.write(data);
				} finally {
					fout.close();
				}
				result = true; // 写入成功
			} else {
				result = false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}

	public static boolean write(String filename, byte[] data) {
		return write(filename, data, false);
	}

	/**
	 * The buffer is sized from the file length; a missing or empty file, a directory, a file over
	 * the cap, or any exception gives null.
	 */
	public static byte[] read(String filename) {
		File file = new File(filename);
		if (!file.isFile() || !file.exists()) {
			return null;
		}

		long lenLong = file.length();
		if (lenLong <= 0 || lenLong > 104857600L) {
			return null;
		}

		byte[] data = null;
		try {
			data = new byte[(int) lenLong];

			InputStream inputStream = new FileInputStream(file);
			try {
				inputStream.read(data);
			} finally {
				inputStream.close();
			}
		} catch (Exception ex) {
			data = null;
		}
		return data;
	}

	/**
	 * Copies in 1024-byte chunks; on an IOException it returns whatever was copied so far instead
	 * of failing.
	 */
	private static byte[] readBytesFromInputStream(InputStream input) {
		BufferedInputStream bufferin = new BufferedInputStream(input);
		ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
		byte[] temp = new byte[1024];
		int size = 0;
		try {
			while ((size = bufferin.read(temp)) != -1) {
				baos.write(temp, 0, size);
			}
			bufferin.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return baos.toByteArray();
	}

	public static String getDataFileDirectory() {
		return getSDPath() + "/HuDalvoLin/data/";
	}

	public static String getLogFileDirectory() {
		return getSDPath() + LOGFILE_DIRECTORY;
	}

	public static String buildFullpathWithDataFile(String filename) {
		return getDataFileDirectory() + filename;
	}

	public static String getSDPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Returns null when the asset cannot be opened.
	 */
	public static byte[] getAssetContext(Context mContext, String filename) {
		byte[] datas = null;
		try {
			InputStream input = mContext.getAssets().open(filename);
			datas = readBytesFromInputStream(input);
		} catch (IOException e) {
			e.printStackTrace();
		}
		return datas;
	}

	/**
	 * Decodes the bytes with the platform default charset. Returns null on any IOException.
	 */
	public static String readAssetFile(Context mContext, String filename) {
		StringBuilder builder = new StringBuilder();
		try {
			InputStream input = mContext.getAssets().open(filename);
			BufferedInputStream bufferin = new BufferedInputStream(input);

			byte[] temp = new byte[1024];
			int size;
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			while ((size = bufferin.read(temp)) != -1) {
				baos.write(temp, 0, size);
			}
			builder.append(new String(baos.toByteArray()));

			bufferin.close();
			input.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return builder.toString();
	}

	public static boolean deleteFolder(String filepath) {
		return deleteFile(new File(filepath));
	}

	/**
	 * Children are deleted first and their results ignored. The return value reflects only the
	 * top-level delete, so a directory with an undeletable child reports false, as does a path
	 * that does not exist.
	 */
	public static boolean deleteFile(File file) {
		boolean result = false;
		if (file.isFile()) {
			result = file.delete();
		} else if (file.isDirectory()) {
			File[] childFiles = file.listFiles();
			if (childFiles == null || childFiles.length == 0) {
				result = file.delete();
			} else {
				for (File childFile : childFiles) {
					deleteFile(childFile);
				}
				result = file.delete();
			}
		}
		return result;
	}

	/**
	 * Sizes the buffer from available(). Returns null for a zero or oversized length and also when
	 * the file is missing, since the exception leaves datas null.
	 */
	public static byte[] readMemory(String filename, Context context) {
		byte[] datas = null;
		try {
			FileInputStream input = context.openFileInput(filename);
			long lenLong = input.available();
			boolean error = lenLong <= 0 || lenLong > 104857600L;
			if (error) {
				input.close();
				return null;
			}
			datas = new byte[(int) lenLong];
			try {
				input.read(datas);
			} finally {
				input.close();
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return datas;
	}

	/**
	 * MODE_PRIVATE replaces any previous contents of the app-private file.
	 */
	public static boolean writeMemory(String filename, byte[] data, Context context) {
		try {
			FileOutputStream output = context.openFileOutput(filename, Context.MODE_PRIVATE);
			output.write(data);
			output.close();
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	public static String getLogFileFullName() {
		return Environment.getExternalStorageDirectory() + LOGFILE_DIRECTORY + LOGFILE_NAME;
	}

	/**
	 * Does nothing unless external storage is mounted. Each call appends a block made of a blank
	 * line, a timestamp header, the exception text, its stack trace and an END marker. Any error
	 * while writing is printed and swallowed.
	 */
	public static void saveErrorLog(Throwable ex) {
		if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			FileWriter fw = null;
			PrintWriter pw = null;
			try {
				String sdPath = Environment.getExternalStorageDirectory() + LOGFILE_DIRECTORY;
				File destDir = new File(sdPath);
				if (!destDir.exists()) {
					destDir.mkdirs();
				}
				String filePath = getLogFileFullName();
				File file = new File(filePath);
				if (!file.isFile() || !file.exists()) {
					file.createNewFile();
				}

				fw = new FileWriter(file, true);
				pw = new PrintWriter(fw);

				pw.println();
				pw.println(String.format("---- %s ----",
						StringUtils.formatDateTime(Calendar.getInstance().getTime())));
				pw.append(ex.toString());
				ex.printStackTrace(pw);
				pw.println("---- <END> ----");

			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (pw != null) {
					pw.close();
				}
				if (fw != null) {
					try {
						fw.close();
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
