/*
 * Collects files submitted one at a time, preprocesses each on an executor, and batches the ones
 * needing a lookup into stream queries. enqueueFile gives each file a fresh cookie, records it in
 * cookieFlushed and runs a PreprocessTask with this manager as callback. Results arrive through
 * onSuccess, onFailure and onCancelled, which report to the dispatcher or park the file in
 * newFiles or revokedRepu, then call tryFlush. A query fires once enough files pile up, or once
 * every file up to the flush mark is enriched. Shared state is guarded by the write lock, while
 * cookieFlushed has its own cookieLock so PreprocessTask threads can check it without the write
 * lock.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;

import com.lanretro.starmobile.beryllium.streaming.StreamResultCallback;
import com.lanretro.starmobile.beryllium.streaming.StreamingReputationListener;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.querytask.AsyncTaskManager;
import com.lanretro.starmobile.beryllium.querytask.ClientSettings;
import com.lanretro.starmobile.beryllium.querytask.NetworkRetryPolicy;
import com.lanretro.starmobile.beryllium.querytask.RevocationManager;
import com.lanretro.starmobile.beryllium.querytask.ReputationQueryClient;
import com.lanretro.starmobile.beryllium.querytask.SubscribeResult;
import com.lanretro.starmobile.beryllium.querytask.TaskExecutor;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public final class StreamingFileReputationManager implements StreamingReputationListener, FileReputationCallback {

    /**
     * Batch size that forces a query without any flush mark; fixed at construction by
     * computeQueryThreshold to 70, 30 or 5.
     */
    private final int threshold;

    private ReadWriteLock rwLock = new ReentrantReadWriteLock();

    /**
     * Only the write half of rwLock is ever taken; it is reentrant, so tryFlush and flush can lock
     * it again when called from methods that already hold it.
     */
    private Lock writeLock = rwLock.writeLock();

    /**
     * Read by PreprocessTask for enrichment and used here to look up ClientSettings and
     * RevocationManager.
     */
    Context context = null;

    private ReputationQueryClient queryScheduler;

    /**
     * The executor for preprocess task
     */
    TaskExecutor executor;

    /**
     * Wrapped in CancelGuardedCallback by both constructors; every result for the caller, success
     * or failure, goes out through it.
     */
    StreamResultCallback dispatcher;

    /**
     * Cookie to FutureTask for preprocess tasks not yet finished; concurrent because
     * PreprocessTask removes its own entry from an executor thread without the write lock.
     */
    Map pendingTasks;

    /**
     * Files whose preprocessing ended in onCancelled while queries were allowed; they make up the
     * next stream query.
     */
    private List newFiles;

    /**
     * FileInfo to cached reputation, held back because revocation was needed; revokePending
     * resubmits them or returns the cached value.
     */
    private Map revokedRepu;

    /**
     * The ids of the query tasks which currently live, cancelled in cancelStreaming().
     */
    private List taskIds;

    /**
     * Files with a cookie up to this one are due to be flushed
     */
    private long flushCookie = -1;

    /**
     * The latest cookie at the time of cancelling; files up to it are ignored
     */
    private long cancelCookie = -1;

    /**
     * Cookie assigned to last submitted file
     */
    private long latestCookie = -1;

    /**
     * Live cookies of this streaming task, mapped to whether the file has been enriched.
     * One file's cookie is kept in its FileInfo object.
     */
    private Map cookieFlushed;

    /**
     * Guards cookieFlushed only. Where both locks are held, code here always takes it after the
     * write lock, never before.
     */
    private Lock cookieLock = new ReentrantLock();

    /**
     * Shared state is guarded by the write lock; the cookie map has its own lock.
     */
    public StreamingFileReputationManager(Context ctx, StreamingFileReputationTask task,
                                          StreamingFileReputationCallback callback,
                                          ReputationQueryClient scheduler, TaskExecutor enricher) {
        context = ctx;
        queryScheduler = scheduler;
        executor = enricher;
        // The task and its callback are bound into one StreamResultCallback before the cancel
        // guard wraps it.
        TaskCallbackBinding binding = new TaskCallbackBinding(task, callback);
        dispatcher = new CancelGuardedCallback(binding);
        pendingTasks = new ConcurrentHashMap();
        newFiles = new ArrayList();
        revokedRepu = new HashMap();
        // LinkedHashMap keeps insertion order; shouldFlush walks it in that order and stops at the
        // first key above flushCookie, so later keys are never examined.
        cookieFlushed = new LinkedHashMap();
        taskIds = new ArrayList();
        // Computed last because computeQueryThreshold reads context, which must already be set.
        threshold = computeQueryThreshold();
    }

    public StreamingFileReputationManager(Context ctx, StreamResultCallback callback,
                                          ReputationQueryClient scheduler, TaskExecutor enricher) {
        context = ctx;
        queryScheduler = scheduler;
        executor = enricher;
        dispatcher = new CancelGuardedCallback(callback);
        pendingTasks = new ConcurrentHashMap();
        newFiles = new ArrayList();
        revokedRepu = new HashMap();
        cookieFlushed = new LinkedHashMap();
        taskIds = new ArrayList();
        // Same order as the other constructor: context is assigned before the threshold is read
        // from settings.
        threshold = computeQueryThreshold();
    }

    /**
     * Builds the reputation returned for a file with the given result code
     */
    private static FileReputationImpl createReputation(FileInfo file, int code) {
        FileReputationImpl result = new FileReputationImpl();
        // Field 1 carries the result code chosen by the caller; the cookie ties the reputation
        // back to its FileInfo.
        result.set(1, code);
        result.set(2, file.get(2));
        result.setCookie(((FileInfoImpl) file).getCookie());
        result.set(6, file.get(6));
        return result;
    }

    /**
     * This will unconditionally fire callback for rejected files
     */
    private void notifyFailure(BerylliumException e) {
        // Files in newFiles get the error, while files in revokedRepu already hold a cached
        // reputation and get that as a success instead.
        for (FileInfo info : (List<FileInfo>) newFiles) {
            dispatcher.onFailure(this, info, e);
        }
        // Both collections are emptied so a later flush cannot report the same files twice.
        newFiles.clear();
        for (Map.Entry entry : (Set<Map.Entry>) revokedRepu.entrySet()) {
            FileReputation repu = (FileReputation) entry.getValue();
            dispatcher.onSuccess(this, (FileInfo) entry.getKey(), repu);
        }
        revokedRepu.clear();
    }

    /**
     * Thread safety is guaranteed internally
     */
    boolean hasCookie(long cookie) {
        try {
            cookieLock.lock();
            // Presence only: true for a live cookie whether or not its file has been enriched.
            return cookieFlushed.containsKey(cookie);
        } finally {
            cookieLock.unlock();
        }
    }

    private void cancelAllTasks() {
        for (FutureTask task : (Collection<FutureTask>) pendingTasks.values()) {
            executor.cancel(task);
        }
        // Cleared after cancelling so that no future outlives the cancelled run in the map.
        pendingTasks.clear();
    }

    /**
     * Thread safety is guaranteed internally
     */
    private void markCookieEnriched(long cookie) {
        try {
            cookieLock.lock();
            // The containsKey check keeps a late callback from re-adding a cookie already released
            // by cancelStreaming or removeCookie.
            if (cookieFlushed.containsKey(cookie)) {
                cookieFlushed.put(cookie, true);
            }
        } finally {
            cookieLock.unlock();
        }
    }

    private int computeQueryThreshold() {
        // Setting 6 picks the batch size: 1 gives 70, 2 gives 30, 3 gives 5; any other value or a
        // missing setting falls back to 70.
        Integer setting = (Integer) ClientSettings.getInstance(context).getSetting(6);
        int threshold;
        if (setting != null) {
            switch (setting) {
                case 1:
                    threshold = 70;
                    break;
                case 2:
                    threshold = 30;
                    break;
                case 3:
                    threshold = 5;
                    break;
                default:
                    threshold = 70;
                    break;
            }
        } else {
            threshold = 70;
        }
        BerylliumLogger.getLogger().debug("The stream query threshold is " + threshold);
        return threshold;
    }

    /**
     * Submit file in streaming fashion
     */
    private void submitFile(FileInfo file) {
        try {
            FileInfoImpl fileImpl = (FileInfoImpl) file;
            long fileCookie = fileImpl.getCookie();
            // A non-negative cookie means the file still holds one from an earlier submit, as when
            // revokePending resubmits it; releasing it first keeps one file from owning two
            // cookies.
            if (fileCookie >= 0) {
                //release previous occupied cookie
                removeCookie(fileCookie);
            }

            // latestCookie moves forward here, so a later flush() marks this file as due.
            latestCookie = CookieRegistry.acquireCookie();
            BerylliumLogger.getLogger().verbose("assign new file cookie " + latestCookie);
            fileImpl.setCookie(latestCookie);
            try {
                cookieLock.lock();
                // false means not yet enriched; shouldFlush waits until it turns true.
                cookieFlushed.put(latestCookie, false);
            } finally {
                cookieLock.unlock();
            }

            PreprocessTask preprocessTask = new PreprocessTask(this, latestCookie, file, this);
            FutureTask future = new FutureTask(preprocessTask);
            // Stored before execute so the running PreprocessTask can find and remove its own
            // entry.
            pendingTasks.put(latestCookie, future);
            executor.execute(future);
        } catch (BerylliumException e) {
            // The cookie now on the file is used to drop any future stored under it before the
            // error goes to the caller.
            long cookie = ((FileInfoImpl) file).getCookie();
            pendingTasks.remove(cookie);
            throw e;
        }
    }

    /**
     * Determine if need to query to cloud
     */
    private boolean shouldFlush() {

        // Example: with threshold 30, twenty new files plus ten revoked ones trigger a query even
        // when no flush mark is set.
        if ((newFiles.size() + revokedRepu.size()) >= threshold) {
            return true;
        }

        // Below the threshold, a query waits for flush() to set a mark.
        if (flushCookie < 0) {
            return false;
        }

        boolean hasFileToQuery;
        boolean isAllQueryingFileEnriched;
        try {
            cookieLock.lock();
            hasFileToQuery = false;
            isAllQueryingFileEnriched = true;
            // Example: with flushCookie 5, entries 3=true, 5=false give false; entries 3=true,
            // 5=true, 8=false give true, because 8 lies past the mark.
            for (Map.Entry entry : (Set<Map.Entry>) cookieFlushed.entrySet()) {
                if ((long) entry.getKey() <= flushCookie) {
                    hasFileToQuery = true;
                    if (!(boolean) entry.getValue()) {
                        isAllQueryingFileEnriched = false;
                        break;
                    }
                } else {
                    break;
                }
            }
        } finally {
            cookieLock.unlock();
        }

        BerylliumLogger.getLogger().verbose(
                "flush check, has files to flush? " + hasFileToQuery +
                        ", all to be flushed file enriched? " + isAllQueryingFileEnriched);

        // An empty map, or one holding only cookies past the mark, gives false.
        return hasFileToQuery && isAllQueryingFileEnriched;
    }

    /**
     * When can this task be ignored:
     * 1. it is really cancelled.
     * 2. it is concurrently cancelled but previous existing task's callback is invoked later.
     */
    private boolean isCancelled(FileInfo file) {
        FileInfoImpl cookiedFile = (FileInfoImpl) file;
        long fileCookie = cookiedFile.getCookie();
        // cancelStreaming copies latestCookie into cancelCookie, so results for every file
        // submitted before the cancel are dropped; before any cancel the value is -1, so only a
        // negative cookie would match.
        return fileCookie <= cancelCookie;
    }

    /**
     * Check if flush before make it
     */
    private void tryFlush() {
        try {
            writeLock.lock();
            // Every result callback and flush call this while already holding the write lock, so
            // this lock is a reentrant second hold.
            if (!shouldFlush()) {
                return;
            }

            // first to check revocation and subscribe for it if there are pending files
            if (!revokedRepu.isEmpty()) {
                // If the subscription is refused, revokePending settles revokedRepu at once: it
                // retries the files when the result is FAIL_BUT_DB_REVOKED, and otherwise returns
                // their cached reputations.
                SubscribeResult result = RevocationManager.getInstance(context).addListener(this);
                if (result != SubscribeResult.SUCCESS) {
                    BerylliumLogger.getLogger().error("subscribe fail, self re-take pending files");
                    revokePending(result == SubscribeResult.FAIL_BUT_DB_REVOKED);
                    // revokePending has emptied revokedRepu and may have resubmitted files and
                    // re-entered tryFlush through flush, so the conditions are checked again.
                    if (!shouldFlush()) {
                        return;
                    }
                }
            }

            // Only newFiles go into the query; revokedRepu entries stay in their map.
            FileReputationInputImpl query = new FileReputationInputImpl();
            query.getFileInfos().addAll(newFiles);
            int taskId = AsyncTaskManager.nextId();
            BerylliumLogger.getLogger().debug(
                    "new query fired, new files is " + query.getFileInfos().size()
                    + ", revoke files is " + revokedRepu.size()
                    + ", task id " + taskId);

            try {
                // The id is recorded before submitting so cancelStreaming can cancel the query,
                // and it is taken out again if submission throws.
                taskIds.add(taskId);
                queryScheduler.submitStreamQuery(taskId, this, dispatcher, query);
                // Cleared only once submitted, so the files of a refused query are failed below.
                newFiles.clear();
            } catch (BerylliumException e) {
                // Boxed so List.remove removes by value; a plain int would remove by index.
                taskIds.remove(Integer.valueOf(taskId));
                throw e;
            }
        } catch (BerylliumException e) {
            // Any BerylliumException from subscribing or submitting ends here, and notifyFailure
            // settles every parked file.
            BerylliumLogger.getLogger().error("Something wrong with flush for " + e.getMessage());
            notifyFailure(e);
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Drops pending files, releases all cookies and cancels preprocess and query tasks.
     */
    @Override
    public final void cancelStreaming() {
        try {
            writeLock.lock();
            BerylliumLogger.getLogger().debug(
                    "cancelling streaming task..., latest file cookie is " + latestCookie);
            // Recording latestCookie makes isCancelled drop late callbacks for every file
            // submitted up to now.
            cancelCookie = latestCookie;

            newFiles.clear();
            revokedRepu.clear();

            try {
                cookieLock.lock();
                // Every live cookie is released before the map is cleared, so a PreprocessTask
                // that checks hasCookie afterwards stops before enriching.
                for (Long cookie : (Set<Long>) cookieFlushed.keySet()) {
                    CookieRegistry.releaseCookie(cookie);
                }
                cookieFlushed.clear();
            } finally {
                cookieLock.unlock();
            }

            cancelAllTasks();

            BerylliumLogger.getLogger().debug(
                    "to cancel streaming's async query tasks, in total " + taskIds.size());
            // The whole id list is handed over before it is cleared.
            queryScheduler.cancelStreamQueries(taskIds);
            taskIds.clear();
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Remove taskId when callback happens
     */
    public final void removeTaskId(int taskId) {
        try {
            writeLock.lock();
            // Boxed so the id is removed by value, not used as a list index.
            this.taskIds.remove(Integer.valueOf(taskId));
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final void onFailure(FileInfo info) {
        try {
            writeLock.lock();
            // ignore the failure callback in case it is fired when
            // is in fact cancelled and now gets resumed
            if (isCancelled(info)) {
                return;
            }

            // A failed enrichment is still reported through onSuccess, with a reputation carrying
            // result code 6, and the file is not queried.
            dispatcher.onSuccess(this, info, createReputation(info, 6));
        } finally {
            // Runs even after an ignored callback returns early, so that callback can still
            // complete a pending flush.
            tryFlush();
            writeLock.unlock();
        }
    }

    @Override
    public final void onSuccess(FileInfo file, FileReputation repu) {
        try {
            writeLock.lock();
            // ignore the callback in case it is fired when
            // is in fact cancelled and now gets resumed
            if (isCancelled(file)) {
                return;
            }

            FileInfoImpl fileImpl = (FileInfoImpl) file;
            long fileCookie = fileImpl.getCookie();
            BerylliumLogger.getLogger().debug("handling cached repu with cookie " + fileCookie);
            // Marked enriched before the revocation choice, so the flush check stops waiting on
            // this cookie either way.
            markCookieEnriched(fileCookie);

            // markSignerKeyHashed lets a file be parked for revocation only once; submitFile keeps
            // the flag when revokePending resubmits the file.
            if (!fileImpl.isSignerKeyHashed() && RevocationManager.getInstance(context).needRevoke()) {
                fileImpl.markSignerKeyHashed();
                revokedRepu.put(file, repu);
            } else {
                dispatcher.onSuccess(this, fileImpl, repu);
            }
        } finally {
            tryFlush();
            writeLock.unlock();
        }
    }

    /**
     * Handles the files pending for revocation
     *
     * @param needRetry whether pending files are submitted again instead of returning their cached reputation
     */
    public final void revokePending(boolean needRetry) {
        try {
            writeLock.lock();
            boolean hasEnqueued = false;
            Iterator iterator = revokedRepu.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                FileInfo file = (FileInfo) entry.getKey();

                // With needRetry, each file goes back to preprocessing; if that throws, its cached
                // reputation is returned instead.
                if (needRetry) {
                    try {
                        submitFile(file);
                        hasEnqueued = true;
                    } catch (BerylliumException e) {
                        BerylliumLogger.getLogger().error(
                                "failed to reprocess after revocation, return the cached repu, file cookie " + ((FileInfoImpl) file).getCookie());
                        dispatcher.onSuccess(this, file, (FileReputation) entry.getValue());
                    }
                } else {
                    dispatcher.onSuccess(this, file, (FileReputation) entry.getValue());
                }

                // Each entry is removed whichever path it took, so the map ends empty.
                iterator.remove();
            }
            if (hasEnqueued) {
                // flush moves the mark to the newly assigned cookies, so the resubmitted files are
                // queried once enriched.
                flush();
            }
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Remove cookie upon streaming or file reuse
     */
    public final boolean removeCookie(long cookie) {
        try {
            cookieLock.lock();
            // A cookie not held, such as one already released by cancelStreaming, gives false and
            // is not released again here.
            if (cookieFlushed.containsKey(cookie)) {
                cookieFlushed.remove(cookie);
                CookieRegistry.releaseCookie(cookie);
                return true;
            }
            return false;
        } finally {
            cookieLock.unlock();
        }
    }

    /**
     * Marks all files submitted so far to be flushed and tries to flush
     */
    public final void flush() {
        try {
            writeLock.lock();
            // Every file submitted up to this call becomes due; files enqueued later wait for the
            // next flush or for the threshold.
            flushCookie = latestCookie;
            BerylliumLogger.getLogger().debug("Flush status, new flush right after file cookie: " + flushCookie);
            tryFlush();
        } finally {
            writeLock.unlock();
        }
    }

    @Override
    public final void onCancelled(FileInfo file) {
        try {
            writeLock.lock();
            // ignore the callback in case it is fired when
            // is in fact cancelled and now gets resumed
            if (isCancelled(file)) {
                return;
            }

            // When queries are not allowed, the file gets a reputation with result code 3 at once
            // instead of joining newFiles.
            if (!NetworkRetryPolicy.isQueryAllowed()) {
                dispatcher.onSuccess(this, file, createReputation(file, 3));
            } else {
                // Marked enriched so shouldFlush no longer waits on this cookie.
                markCookieEnriched(((FileInfoImpl) file).getCookie());
                newFiles.add(file);
                BerylliumLogger.getLogger().verbose("new files count changed to " + newFiles.size());
            }
        } finally {
            tryFlush();
            writeLock.unlock();
        }
    }

    public final boolean enqueueFile(FileInfo file) {
        try {
            writeLock.lock();
            FileInfoImpl fileImpl = (FileInfoImpl) file;
            // A cookie stays active until removeCookie or cancelStreaming releases it; until then
            // the same FileInfo object is refused.
            if (CookieRegistry.isCookieActive(fileImpl.getCookie())) {
                String errMsg = "Forbidden to reuse file info object which is still in use, file cookie "
                        + fileImpl.getCookie();
                throw new BerylliumException(errMsg, 4);
            }

            fileImpl.reset();
            try {
                submitFile(fileImpl);
            } catch (BerylliumException e) {
                // release the cookie of the file that could not be submitted
                removeCookie(fileImpl.getCookie());
                // The error still reaches the caller; true is returned only after a successful
                // submit.
                throw e;
            }
            return true;
        } finally {
            writeLock.unlock();
        }
    }
}
