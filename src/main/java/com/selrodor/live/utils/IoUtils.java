/*
 * Static file and stream helpers that share a table of per-path read-write locks. readFileToString
 * reads under a path's read lock and downloadToFile writes under its write lock, so a read waits
 * for a download to the same path to finish. Each of these gets the lock entry, locks, works,
 * unlocks and then asks for the entry to be dropped. The remaining helpers close streams quietly,
 * unpack gzip text and write strings into the app's files directory.
 */
package com.selrodor.live.utils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.zip.GZIPInputStream;

@SuppressWarnings("WeakerAccess")
public class IoUtils {
    /**
     * Maps path text to its lock; entries are created on demand and removed once no thread is
     * queued on them.
     */
    private static final Map<String, ReadWriteLock> fileLocks = new ConcurrentHashMap<>(0);

    /**
     * Ignores null and swallows IOException from close, so it can be called from finally blocks
     * without throwing.
     */
    public static void closeQuietly(Closeable closable) {
        if (closable == null) {
            return;
        }
        try {
            closable.close();
        } catch (IOException ignore) {
        }
    }

    /**
     * Resolves the name inside the app's files directory; a missing file gives null without
     * touching the locks.
     */
    public static String readFileToString(Context context, String fileName) {
        File file = new File(context.getFilesDir().getPath() + "/" + fileName);
        if (!file.exists()) {
            return null;
        }

        ReadWriteLock fileLock = getLockForFile(file);
        FileInputStream fis = null;
        try {
            fileLock.readLock().lock();
            fis = new FileInputStream(file);
            StringBuilder output = new StringBuilder();
            // a zero-length buffer would never reach end of stream
            byte[] buffer = new byte[Math.max(fis.available(), 1024)];
            int bytesRead;
            // The buffer is the larger of available() and 1024, e.g. 300 available gives 1024 and
            // 5000 gives 5000; each chunk is decoded with the platform default charset.
            while ((bytesRead = fis.read(buffer)) != -1) {
                output.append(new String(buffer, 0, bytesRead));
            }
            return output.toString();
        } catch (IOException e) {
            Log.e("IoUtils", "Error in Reading: " + e.getLocalizedMessage());
        } finally {
            // Closes the stream before unlocking, then drops the lock entry if no other thread is
            // waiting for it.
            closeQuietly(fis);
            fileLock.readLock().unlock();
            releaseLockForFile(file);
        }
        return null;
    }

    /**
     * An existing file counts as success without any network access. Otherwise the URL is copied
     * in 1024-byte chunks under the file's write lock, and any exception deletes the partial file
     * and gives false.
     */
    public static boolean downloadToFile(String url, File file) {
        if (file.exists()) {
            return true;
        }

        ReadWriteLock fileLock = getLockForFile(file);
        BufferedInputStream is = null;
        FileOutputStream fos = null;
        try {
            // Held for the whole copy, so readers of this path block until the file is complete or
            // deleted.
            fileLock.writeLock().lock();
            is = new BufferedInputStream(new URL(url).openStream());
            fos = new FileOutputStream(file);
            byte[] data = new byte[1024];
            int bytesRead;
            while ((bytesRead = is.read(data, 0, 1024)) != -1) {
                fos.write(data, 0, bytesRead);
            }

            return true;
        } catch (Exception e) {
            Log.e("IoUtils", "Fail to download MP3: " + url, e);
            // A partial file would count as downloaded on the next call.
            //noinspection ResultOfMethodCallIgnored
            file.delete();
            return false;
        } finally {
            // Streams are closed before the write lock is released, so a waiting reader opens a
            // fully written file.
            closeQuietly(is);
            closeQuietly(fos);
            fileLock.writeLock().unlock();
            releaseLockForFile(file);
        }
    }

    /**
     * Reads the gzip data as UTF-8 lines and joins them without line breaks, e.g. lines a and b
     * become ab; an IOException gives null. The given stream is closed in every case.
     */
    public static String decompressGzip(InputStream inputStream) {
        StringBuilder outStr = new StringBuilder();
        try {
            GZIPInputStream gis = new GZIPInputStream(inputStream);
            BufferedReader bf = new BufferedReader(new InputStreamReader(
                    gis, "UTF-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                outStr.append(line);
            }
        } catch (IOException e) {
            Log.w("IoUtils", "Fail to decompress string");
            return null;
        } finally {
            closeQuietly(inputStream);
        }
        return outStr.toString();
    }

    /**
     * Overwrites any file at the same files-directory path that readFileToString reads; failures
     * log and give false.
     */
    public static boolean writeStringToFile(Context context, String str, String filename) {
        FileWriter fw = null;
        try {
            fw = new FileWriter(context.getFilesDir().getPath() + "/" + filename);
            fw.write(str);
            fw.flush();
            return true;
        } catch (Exception e) {
            Log.e("IoUtils", "Fail to write string to file: " + filename, e);
            return false;
        } finally {
            closeQuietly(fw);
        }
    }

    /**
     * Synchronized together with releaseLockForFile so an entry cannot be removed between the
     * check and the put. Paths are compared as text, so two File objects share a lock only when
     * their getPath strings match.
     */
    private synchronized static ReadWriteLock getLockForFile(File file) {
        String path = file.getPath();

        if (!fileLocks.containsKey(path)) {
            fileLocks.put(path, new ReentrantReadWriteLock());
        }

        return fileLocks.get(path);
    }

    private synchronized static void releaseLockForFile(File file) {
        String path = file.getPath();

        if (!fileLocks.containsKey(path)) {
            return;
        }

        // hasQueuedThreads reports threads waiting to acquire, so an entry is dropped only when
        // none wait; e.g. a reader blocked behind a download keeps it.
        if (!((ReentrantReadWriteLock) fileLocks.get(path)).hasQueuedThreads()) {
            fileLocks.remove(path);
        }
    }
}
