/*
 * Callback for each stage of a download (added, progress, completed, cancelled or failed), each
 * with its item.
 */
package com.eldarex.alofokeplay.utilities;

public interface EldaRexDownloadListener {

    void OnDownloadCancel(Object object);
    void OnDownloadAdd(Object object);
    void OnDownloadComplete(Object object);
    void OnDownloadProgressChange(Object object, int progress);
    void OnDownloadError(Object object);
}
