/*
 * Runs the preprocessing step for one file on an executor thread, as the Callable inside the
 * FutureTask that the manager stores in pendingTasks under the file's cookie. It skips enrichment
 * when the cookie is gone, reports any exception through the owner's dispatcher, and in every case
 * drops its pendingTasks entry.
 */
package com.lanretro.starmobile.beryllium;

import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * Task to preprocess a FileInfo
 */
final class PreprocessTask implements Callable {

    final long cookie;

    final FileInfo fileInfo;

    final StreamingFileReputationManager callback;

    final StreamingFileReputationManager owner;

    PreprocessTask(StreamingFileReputationManager mgr,
                   long fileCookie, FileInfo fileInfo, StreamingFileReputationManager cb) {
        owner = mgr;
        cookie = fileCookie;
        this.fileInfo = fileInfo;
        callback = cb;
    }

    @Override
    public final Object call() {
        try {
            // run just below background priority
            android.os.Process.setThreadPriority(11);
            BerylliumLogger.getLogger().verbose("Start preprocess file with cookie " + cookie);
            // cancelStreaming and removeCookie take cookies out of the manager's map, so a missing
            // cookie means the file was cancelled or resubmitted after this task was queued.
            if (!owner.hasCookie(cookie)) {
                BerylliumLogger.getLogger().warn("Cancelled file with cookie " + cookie + " before enrich <==");
                return null;
            }
            FileEnricher.enrich(fileInfo, owner.context, callback);
        } catch (Exception e) {
            BerylliumLogger.getLogger().error("Streaming task exception for " + e.toString());
            // A BerylliumException keeps its own code; anything else is wrapped with code 4.
            BerylliumException e1 = (e instanceof BerylliumException)
                    ? (BerylliumException) e
                    : new BerylliumException(e, 4);
            owner.dispatcher.onFailure(owner, fileInfo, e1);
        } finally {
            BerylliumLogger.getLogger().verbose("Done preprocess file with cookie " + cookie
                    + ", pending files " + owner.pendingTasks.size());
            owner.executor.cancel((FutureTask) owner.pendingTasks.get(cookie));
            owner.pendingTasks.remove(cookie);
        }
        return null;
    }
}
