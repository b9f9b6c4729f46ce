/*
 * Wraps another stream callback and passes on a success or failure only when the task's
 * removeCookie call for the request's cookie returns true; otherwise it logs a warning and drops
 * the result. The task must be a StreamingFileReputationManager and the request a FileInfoImpl, or
 * the casts throw ClassCastException.
 */
package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.streaming.StreamResultCallback;
import com.lanretro.starmobile.beryllium.streaming.StreamingReputationListener;

// Forwards results only for files whose cookie is still registered with the task.
public final class CancelGuardedCallback implements StreamResultCallback {
    private StreamResultCallback delegate;

    public CancelGuardedCallback(StreamResultCallback callback) {
        this.delegate = callback;
    }

    public final void onFailure(StreamingReputationListener task, FileInfo request, BerylliumException e) {
        long cookie = ((FileInfoImpl) request).getCookie();
        BerylliumLogger.getLogger().verbose("callback wrapper for file cookie " + cookie + " " + e.toString());
        // A false return from removeCookie is treated as cancelled, so the delegate is not called
        // and only the warning below is logged.
        if (((StreamingFileReputationManager) task).removeCookie(cookie)) {
            this.delegate.onFailure(task, request, e);
            return;
        }
        BerylliumLogger.getLogger().warn("not call back failure as it is cancelled, file cookie " + cookie);
    }

    public final void onSuccess(StreamingReputationListener task, FileInfo request, FileReputation reputation) {
        long cookie = ((FileInfoImpl) request).getCookie();
        BerylliumLogger.getLogger().verbose("callback wrapper for file cookie " + cookie + " ok ");
        // Same gate as onFailure; when it returns false, the delegate never hears about this
        // file's result.
        if (((StreamingFileReputationManager) task).removeCookie(cookie)) {
            this.delegate.onSuccess(task, request, reputation);
            return;
        }
        BerylliumLogger.getLogger().warn("not call back success as it is cancelled, file cookie " + cookie);
    }
}
