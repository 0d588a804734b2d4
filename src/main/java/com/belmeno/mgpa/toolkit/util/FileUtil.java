/*
 * Static helpers for the app's files: finding a storage directory, hashing a file, checking,
 * creating, deleting and renaming paths, measuring sizes, and reading or writing text and bytes.
 * Each String-path overload wraps the path with getFileByPath and hands the result to its File
 * overload, so a null path arrives there as a null File. Readers loop until read reports no more
 * data and close their streams in finally through CloserUtil. Most readers rethrow an IOException
 * wrapped in a new one, while calcMD5 and saveFile catch failures and return null or false. No
 * state is kept between calls apart from the constant hex table.
 */
package com.belmeno.mgpa.toolkit.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class FileUtil {

    /** The app's external files dir, or its internal one when there is no external storage. */
    public static String getExFileDir(Context context) {
        // A null context gives an empty string instead of throwing.
        if (context == null) {
            return "";
        }
        File dir = context.getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is not available, so the
        // app-private internal directory is used instead.
        if (dir == null) {
            dir = context.getFilesDir();
        }
        return dir.getAbsolutePath();
    }

    /**
     * Uppercase hex digits, indexed by a 4-bit value from 0 to 15.
     */
    private static final char[] hexCode = "0123456789ABCDEF".toCharArray();

    private static String toHexString(byte[] buf) {
        StringBuilder sb = new StringBuilder(2 * buf.length);
        for (byte b : buf) {
            // The 0x0F mask drops the sign bits that >> copies in for negative bytes. For example,
            // byte -1 (0xFF) gives b >> 4 == -1, masked to 15, so it prints "FF". Byte 0x0A prints
            // "0A".
            sb.append(hexCode[(b >> 4) & 0x0F]).append(hexCode[b & 0x0F]);
        }
        return sb.toString();
    }

    /**
     * Feeds the file to MD5 in 8 KB chunks and returns 32 uppercase hex characters. It returns
     * null if opening or reading fails or MD5 is missing, because every exception is printed and
     * swallowed.
     */
    public static String calcMD5(File file) {
        String md5 = null;
        FileInputStream fileInputStream = null;
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            fileInputStream = new FileInputStream(file);
            int len = 0;
            byte[] buffer = new byte[8192];
            while ((len = fileInputStream.read(buffer)) > 0) {
                digest.update(buffer, 0, len);
            }
            md5 = toHexString(digest.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            CloserUtil.close(fileInputStream);
        }
        return md5;
    }

    /**
     * A null name gives false rather than a NullPointerException.
     */
    public static boolean checkFileExsits(String fileName) {
        return fileName != null && new File(fileName).exists();
    }

    public static boolean createOrExistsDir(File file) {
        // An existing path counts as success only if it is a directory, so an existing regular
        // file of that name gives false. mkdirs also creates missing parent directories.
        return file != null && (file.exists() ? file.isDirectory() : file.mkdirs());
    }

    public static boolean createOrExistsDir(String filePath) {
        return createOrExistsDir(getFileByPath(filePath));
    }

    public static boolean deleteFile(File file) {
        // A missing file counts as deleted and gives true. A directory is never deleted: isFile is
        // false, so the result is false.
        return file != null && (!file.exists() || file.isFile() && file.delete());
    }

    public static boolean deleteFile(String filePath) {
        return filePath != null && deleteFile(getFileByPath(filePath));
    }

    public static File getFileByPath(String path) {
        return path != null ? new File(path) : null;
    }

    public static long getFileLastModifiedTime(File file) {
        // lastModified gives 0 for a missing file. A null path from the String overload reaches
        // here as null and throws NullPointerException.
        return file.lastModified();
    }

    public static long getFileLastModifiedTime(String filePath) {
        return getFileLastModifiedTime(getFileByPath(filePath));
    }

    public static String getFileName(File file) {
        return file != null ? file.getName() : null;
    }

    public static String getFileName(String filePath) {
        return filePath != null ? getFileName(getFileByPath(filePath)) : null;
    }

    public static String getFileNameNoEx(String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            // The cut is made at the last dot: "a.tar.gz" gives "a.tar", and ".bashrc" gives ""
            // because the dot is at index 0. A name without a dot, and a null or empty name, come
            // back unchanged.
            int dot = filename.lastIndexOf('.');
            if ((dot > -1) && (dot < (filename.length()))) {
                return filename.substring(0, dot);
            }
        }
        return filename;
    }

    /**
     * Recursively adds up the lengths of regular files; directory entries add nothing themselves.
     * When listFiles returns null, as for an unreadable directory, that branch adds 0.
     */
    public static long getFileSize(File file) {
        long size = 0;

        if (file.isDirectory()) {
            File[] fileList = file.listFiles();
            if (fileList != null) {
                for (File f : fileList) {
                    size += getFileSize(f);
                }
            }
        } else {
            size += file.length();
        }

        return size;
    }

    /**
     * Returns the first line containing filter, decoded as UTF-8 and trimmed, or "" when no line
     * matches. A missing file throws FileNotFoundException from the stream opened before the try.
     */
    public static String getFilterStringFromFile(String path, String filter) throws IOException {
        String matchedLine = "";
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            String lineData;
            while ((lineData = reader.readLine()) != null) {
                if (lineData.contains(filter)) {
                    matchedLine = lineData.trim();
                    break;
                }
            }
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            CloserUtil.close(reader);
            CloserUtil.close(fis);
        }

        return matchedLine;
    }

    /**
     * readLine strips the line ending and "\n" is appended to each line. So "a\r\nb" becomes
     * "a\nb\n": line endings become "\n" and the result always ends with one, while an empty file
     * gives "".
     */
    public static String getStringFromFile(String path) throws IOException {
        File file = new File(path);
        FileInputStream fis = new FileInputStream(file);
        StringBuilder builder;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(fis, StandardCharsets.UTF_8));
            builder = new StringBuilder();

            String lineData;
            while ((lineData = reader.readLine()) != null) {
                builder.append(lineData).append("\n");
            }
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            CloserUtil.close(fis);
        }

        return builder.toString();
    }

    public static boolean isFileExsits(File file) {
        return file != null && file.exists();
    }

    public static boolean isFileExsits(String filePath) {
        return isFileExsits(getFileByPath(filePath));
    }

    /**
     * Opens a file in the app's private internal storage, so a missing name throws
     * FileNotFoundException. Raw bytes are collected and decoded as UTF-8 only at the end, so a
     * multibyte character split across two 1024-byte chunks still decodes correctly.
     */
    public static String readFile(Context context, String file) throws IOException {
        FileInputStream inputStream = context.openFileInput(file);
        byte[] buffer = new byte[1024];
        ByteArrayOutputStream builder = new ByteArrayOutputStream();
        try {
            int len = 0;
            while ((len = inputStream.read(buffer)) > 0) {
                builder.write(buffer, 0, len);
            }
        } catch (Exception e) {
            throw new IOException(e);
        } finally {
            CloserUtil.close(inputStream);
        }
        return builder.toString("UTF-8");
    }

    /**
     * Unlike the Context version, this one returns null instead of throwing when the file is
     * missing or unreadable.
     */
    public static String readFile(String file) throws IOException {
        String res = null;
        File f = new File(file);
        if (f.exists() && f.canRead()) {
            FileInputStream fis = new FileInputStream(f);
            byte[] buffer = new byte[1024];
            ByteArrayOutputStream builder = new ByteArrayOutputStream();
            try {
                int cnt = 0;
                while ((cnt = fis.read(buffer)) > 0) {
                    builder.write(buffer, 0, cnt);
                }
            } catch (IOException e) {
                throw new IOException(e);
            } finally {
                CloserUtil.close(fis);
            }
            res = builder.toString("UTF-8");
        }

        return res;
    }

    /**
     * Makes one read into a buffer sized to the file length. It returns null for a missing or
     * unreadable file, and also for an empty one, where read returns -1.
     */
    public static byte[] readFile2Bytes(String file) throws IOException {
        byte[] res = null;
        File f = new File(file);
        if (f.exists() && f.canRead()) {
            FileInputStream fis = new FileInputStream(f);
            try {
                byte[] buffer = new byte[(int) f.length()];
                int cnt = fis.read(buffer);
                if (cnt > 0) {
                    res = buffer;
                }
            } catch (IOException e) {
                throw new IOException(e);
            } finally {
                CloserUtil.close(fis);
            }
        }
        return res;
    }

    /**
     * FileReader uses the platform default charset. The first line comes back trimmed, and an
     * empty file gives null.
     */
    public static String readFirstLineFromFile(String path) throws IOException {
        String result = null;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(path));
            String lineData = reader.readLine();
            if (lineData != null) {
                result = lineData.trim();
            }
        } catch (IOException e) {
            throw new IOException(e);
        } finally {
            CloserUtil.close(reader);
        }

        return result;
    }

    /**
     * Renaming works only when the source exists, the target does not, and the two last name parts
     * differ. Moving dir/a.txt to other/a.txt returns false without trying, because both names are
     * "a.txt".
     */
    public static boolean rename(File oldFile, File newFile) {
        return oldFile != null
                && oldFile.exists()
                && newFile != null
                && !newFile.exists()
                && !oldFile.getName().equals(newFile.getName())
                && oldFile.renameTo(newFile);
    }

    public static boolean rename(String oldPath, String newPath) {
        return rename(getFileByPath(oldPath), getFileByPath(newPath));
    }

    public static boolean saveFile(Context context, String file, String output) {
        FileOutputStream outputStream = null;
        try {
            // MODE_PRIVATE replaces any existing content. A failure is logged and gives false.
            outputStream = context.openFileOutput(file, Context.MODE_PRIVATE);
            // getBytes() encodes with the platform default charset, which on Android is UTF-8.
            outputStream.write(output.getBytes());
            return true;
        } catch (Exception e) {
            LogUtil.error("FileUtil:saveFile: exception.");
            return false;
        } finally {
            CloserUtil.close(outputStream);
        }
    }

    public static boolean saveFile(String path, String data) {
        FileOutputStream outputStream = null;
        try {
            // Truncates an existing file. An error is logged and gives false.
            outputStream = new FileOutputStream(path);
            // As above, data is encoded with the platform default charset, and a null path or null
            // data ends up in the catch as false.
            outputStream.write(data.getBytes());
            return true;
        } catch (Exception e) {
            LogUtil.error("FileUtil:saveFile: exception.");
            return false;
        } finally {
            CloserUtil.close(outputStream);
        }
    }


}
