/*
 * Callback contract for getting images: takeFile reports a Uri, takeThumb reports a Bitmap, and
 * takePhoto takes a target File and reports only a success flag.
 */
package com.jalvivia.yards.ui.common;

import android.graphics.Bitmap;
import android.net.Uri;

import java.io.File;

public interface TakePhotoInterface {

    interface TakeFileListener {
        void onFile(Uri uri);
    }

    void takeFile(TakeFileListener takeFileListener);

    interface TakeThumbListener {
        void onPhoto(Bitmap photo);
    }

    void takeThumb(TakeThumbListener takeThumbListener);

    interface TakePhotoListener {
        void onPhoto(boolean withSuccess);
    }

    void takePhoto(File photoTmpFile, TakePhotoListener takePhotoListener);

}
