package com.lanretro.starmobile.beryllium;

import android.content.Context;

import com.lanretro.starmobile.beryllium.querytask.AsyncTaskManager;
import com.lanretro.starmobile.beryllium.querytask.ReputationQueryClient;
import com.lanretro.starmobile.beryllium.querytask.TaskExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The library's entry point: batch queries that a caller starts and may cancel, and streams that
 * a caller feeds file by file. Cloud queries and batch requests run on managers of their own, so a
 * request waiting for its results never holds the thread its queries need.
 */
public final class Beryllium {
    private final Context context;
    private final TaskExecutor preprocessExecutor;
    private final ReputationQueryClient queryClient;
    private final AsyncTaskManager queryManager;
    private final AsyncTaskManager requestManager;

    public Beryllium(Context context) {
        this.context = context;
        this.preprocessExecutor = new TaskExecutor();
        this.queryManager = new AsyncTaskManager();
        this.queryClient = new ReputationQueryClient(context, queryManager);
        this.requestManager = new AsyncTaskManager((byte) 0);
    }

    /**
     * Starts a batch query and returns at once. Each file then gets exactly one outcome through
     * the callback.
     */
    public FileReputationTask queryFileReputation(FileReputationInput input, final FileReputationCallback callback) {
        final FileReputationTaskImpl task = new FileReputationTaskImpl();
        task.setTaskId(AsyncTaskManager.nextId());
        task.setBeryllium(this);
        task.setFileReputationInput(input);
        requestManager.submitWithTask(task.getTaskId(), new Callable() {
            @Override
            public Object call() {
                runRequest(task, callback);
                return null;
            }
        }, task);
        return task;
    }

    private void runRequest(FileReputationTaskImpl task, FileReputationCallback callback) {
        List<FileInfo> files = new ArrayList<FileInfo>(task.getFileReputationInput().getFileInfos());
        ReputationCollector collector = new ReputationCollector();
        StreamingFileReputationManager manager =
                new StreamingFileReputationManager(context, collector, queryClient, preprocessExecutor);
        task.attachStreams(manager, collector);
        List reputations = new ArrayList();
        if (!task.isCancelled()) {
            int enqueued = 0;
            for (FileInfo file : files) {
                try {
                    manager.enqueueFile(file);
                    enqueued++;
                } catch (BerylliumException e) {
                    // A file still in use elsewhere is refused; it ends as a failure.
                }
            }
            manager.flush();
            ReconciledResult result = collector.awaitResults(enqueued);
            // Ends what is still running for this request, so no result arrives after the outcomes.
            manager.cancelStreaming();
            reputations.addAll(result.reputations);
        }
        task.markFinished();
        requestManager.removeTask(task.getTaskId());
        for (FileInfo file : files) {
            FileReputation reputation = findByCookie(reputations, ((FileInfoImpl) file).getCookie());
            if (reputation != null) {
                callback.onSuccess(file, reputation);
            } else if (task.isCancelled()) {
                callback.onCancelled(file);
            } else {
                callback.onFailure(file);
            }
        }
    }

    private static FileReputation findByCookie(List reputations, long cookie) {
        for (FileReputationImpl reputation : (List<FileReputationImpl>) reputations) {
            if (reputation.getCookie() == cookie) {
                return reputation;
            }
        }
        return null;
    }

    /**
     * Drops the request from the request manager; FileReputationTaskImpl.cancel has cancelled its
     * streams before.
     */
    public void cancelRequest(FileReputationTask task) {
        requestManager.removeTask(task.getTaskId());
    }

    public StreamingFileReputationTask startStreaming(StreamingFileReputationCallback callback) {
        StreamingFileReputationTask task = new StreamingFileReputationTask();
        task.manager = new StreamingFileReputationManager(context, task, callback, queryClient, preprocessExecutor);
        return task;
    }

    /**
     * Cancels the batches still running, each of whose files gets onCancelled, and accepts no more
     * operations: a later batch, or a stream's query, fails with code 4.
     */
    public void shutdown() {
        requestManager.shutdown();
        queryManager.shutdown();
    }
}
