package com.quaratro.ceoassistant;

/**
 * Progress reports of a running job: MainActivity forwards each one to the page as a "progress" event.
 */
public interface ProgressCallback {
    void onProgress(String stage, double percent, String status, String detail);
}
