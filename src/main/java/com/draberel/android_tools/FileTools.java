/*
 * Static helpers for file names, for the app's private storage and for raw resources. Names are
 * split at their last dot, and characters a name may not hold are replaced. One object is stored
 * per file by Java serialization and read back by file name, and load expects the stream format
 * that save writes. A raw resource is read whole as text.
 */
package com.draberel.android_tools;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * File name rules, objects kept in the app's internal storage and texts read from res/raw.
 */
public class FileTools {

    /**
     * The text after the last dot, "" when the name has none.
     */
    public static String getExtensionFromFileName(String fileName) {
        if (fileName == null) {
            return "";
        }
        // Example: "a.tar.gz" gives "gz", "name." gives "" and ".hidden" gives "hidden".
        int dot = fileName.lastIndexOf('.');
        return (dot < 0 ? "" : fileName.substring(dot + 1));
    }

    /**
     * The name without its last dot and extension; null stays null.
     */
    public static String getFileNameWithoutExtension(String fileName) {
        if (fileName == null) {
            return null;
        }
        int dot = fileName.lastIndexOf('.');
        // dot <= 0 keeps a name whose only dot is its first character: ".hidden" stays ".hidden",
        // while "a.b.c" becomes "a.b".
        return (dot <= 0 ? fileName : fileName.substring(0, dot));
    }

    /**
     * Replaces the characters a file name may not hold (path separators, control characters and
     * \ : * ? " < > |) with "_".
     */
    public static String getValidFileName(String fileName) {
        if (fileName == null) {
            return null;
        }
        return fileName.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
    }

    public static boolean saveObjectToInternalStorage(String fileName, Object obj, Context context) {
        // MODE_PRIVATE replaces any existing file of that name, and try-with-resources closes the
        // stream even when writeObject throws. A non-Serializable object makes writeObject throw
        // NotSerializableException, an IOException, so the result is false.
        try (ObjectOutputStream out = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
            out.writeObject(obj);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns null when the file does not exist or cannot be read.
     */
    public static Object loadObjectFromInternalStorage(String fileName, Context context) {
        // Checking first turns a missing file into null without printing a stack trace.
        if (!context.getFileStreamPath(fileName).exists()) {
            return null;
        }
        // The caller has to cast the result. A stored class that cannot be found gives
        // ClassNotFoundException and therefore null.
        try (ObjectInputStream in = new ObjectInputStream(context.openFileInput(fileName))) {
            return in.readObject();
        } catch (IOException | ClassNotFoundException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The whole raw resource as UTF-8 text, line breaks kept; null when it cannot be read.
     */
    public static String loadTextFileFromRaw(int resId, Context context) {
        try (InputStream in = context.getResources().openRawResource(resId)) {
            // All bytes are collected before decoding, so a multi-byte UTF-8 character split
            // across two 8192-byte reads still decodes correctly.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            return out.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
