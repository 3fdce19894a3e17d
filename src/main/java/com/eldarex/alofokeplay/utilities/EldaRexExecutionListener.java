/*
 * Callback signalling finished work, with or without a media file, a file list and an image.
 */
package com.eldarex.alofokeplay.utilities;

import android.graphics.Bitmap;

public interface EldaRexExecutionListener {
    void OnExecutionComplete(String mediaFile, String mediaFileList, Bitmap mediaImage);
    void OnExecutionComplete();
}
