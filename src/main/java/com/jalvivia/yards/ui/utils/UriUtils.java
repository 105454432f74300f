/*
 * Converts between uri strings, Uri objects and files by path; the file-name helpers catch any
 * exception while parsing or reading the path and return a fixed fallback message instead of
 * throwing.
 */
package com.jalvivia.yards.ui.utils;

import android.net.Uri;

import java.io.File;

public class UriUtils {

    public static String getFileName(String uriStr) {
        try {
            return getFileName(Uri.parse(uriStr));
        } catch (Exception ex) {
            return "Не удалось узнать название файла";
        }
    }

    public static String getFileName(Uri uri) {
        try {
            return new File(uri.getPath()).getName();
        } catch (Exception ex) {
            return "Не удалось узнать название файла";
        }
    }

    public static File getFile(Uri uri) {
        return new File(uri.getPath());
    }

    public static Uri getUri(File file) {
        try {
            return Uri.parse(file.toURI().toString());
        } catch (Exception ex) {
            return null;
        }
    }
}
