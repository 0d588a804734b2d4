/*
 * Adds directory, file, cleanup, size and zip helpers on top of the inherited toolkit methods, and
 * several of them delegate to inherited ones (createOrExistsDir, getFileSize, readFile2Bytes,
 * deleteFile). compress wraps one path in a list for compressMultiFiles, which streams each source
 * into a single zip and deletes the partial archive on any I/O failure. Failures are logged under
 * the TGPA tag and returned as false rather than thrown, except in file2ByteArray, which passes
 * its IOException on.
 */
package com.belmeno.tgpatask.transceivertool.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The SDK's file helpers: the MGPA toolkit's FileUtil (getExFileDir, checkFileExsits,
 * getStringFromFile, saveFile, deleteFile, calcMD5) plus what the SDK's own files call.
 */
public class FileUtil extends com.belmeno.mgpa.toolkit.util.FileUtil {

    public static boolean createDirs(String dirPath) {
        // The result is whatever the inherited createOrExistsDir reports.
        return createOrExistsDir(dirPath);
    }

    public static boolean checkDirExsits(String dirPath) {
        // False for null and for a path that exists but is a plain file, since isDirectory checks
        // both existence and kind.
        return dirPath != null && new File(dirPath).isDirectory();
    }

    /** Creates an empty file (and its parent dirs) unless it exists. */
    public static boolean createFile(String filePath) {
        if (filePath == null) {
            return false;
        }
        File file = new File(filePath);
        try {
            // An existing path counts as success without being touched, even if it is a directory;
            // otherwise the parent is made first because createNewFile fails when it is missing.
            return file.exists() || (createOrExistsDir(file.getParentFile()) && file.createNewFile());
        } catch (IOException e) {
            LogUtil.e("TGPA", "create file failed:" + e);
            return false;
        }
    }

    /** Deletes the files in dirPath, and in its subdirs down to depth levels (1: its own files). */
    public static void clearFiles(String dirPath, int depth) {
        File[] files = dirPath == null ? null : new File(dirPath).listFiles();
        // listFiles gives null for a missing path or a plain file. Depth below 1 ends the
        // recursion: with depth 2 the call deletes dirPath's own files and those one level down,
        // while deeper subdirs get depth 0 and return here. Directories themselves are never
        // deleted.
        if (files == null || depth < 1) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                clearFiles(file.getPath(), depth - 1);
            } else if (!file.delete()) {
                LogUtil.w("TGPA", "can not delete " + file);
            }
        }
    }

    public static long getFileSize(String filePath) {
        File file = new File(filePath);
        // A missing path gives 0 without calling the inherited getFileSize(File).
        return file.exists() ? getFileSize(file) : 0;
    }

    public static byte[] file2ByteArray(String filePath) throws IOException {
        return readFile2Bytes(filePath);
    }

    public static boolean compress(String srcPath, String zipPath) {
        ArrayList<String> files = new ArrayList<>();
        // The single path becomes a one-element list, so the same code builds the archive as for
        // many files.
        files.add(srcPath);
        return compressMultiFiles(files, zipPath);
    }

    /** Zips the given files, each under its own name, into zipPath. */
    public static boolean compressMultiFiles(ArrayList<String> srcPaths, String zipPath) {
        if (srcPaths == null || srcPaths.isEmpty() || zipPath == null) {
            return false;
        }
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(zipPath))) {
            byte[] buffer = new byte[8192];
            for (String srcPath : srcPaths) {
                File src = new File(srcPath);
                // Entries use only the file name, so two sources with the same name in different
                // directories collide, and putNextEntry then throws a ZipException, an IOException
                // that lands in the catch below.
                zip.putNextEntry(new ZipEntry(src.getName()));
                try (InputStream in = new FileInputStream(src)) {
                    int n;
                    while ((n = in.read(buffer)) > 0) {
                        zip.write(buffer, 0, n);
                    }
                }
                zip.closeEntry();
            }
            return true;
        } catch (IOException e) {
            LogUtil.e("TGPA", "compress failed:" + e);
            // try-with-resources has already closed the stream when this runs, so the partial
            // archive can be deleted.
            deleteFile(zipPath);
            return false;
        }
    }
}
