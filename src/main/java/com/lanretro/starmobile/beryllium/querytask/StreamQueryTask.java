/*
 * Runs one streaming reputation query on the AsyncTaskManager pool and reports per-file results
 * through StreamResultCallback. call() begins a revocation, attaches its sequence to the input,
 * runs queryWithRetry from attempt 1 and pairs each input file with the result reputation at the
 * same index. Any exception becomes onFailure for every file. The finally block completes the
 * revocation bookkeeping, removes the task from the manager and the listener, and calls
 * NetworkRetryPolicy.allowNextQuery once no tasks remain.
 */
package com.lanretro.starmobile.beryllium.querytask;

import android.os.Process;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileReputation;
import com.lanretro.starmobile.beryllium.FileReputationInput;
import com.lanretro.starmobile.beryllium.FileReputationInputImpl;
import com.lanretro.starmobile.beryllium.FileReputationResult;
import com.lanretro.starmobile.beryllium.StreamingFileReputationManager;
import com.lanretro.starmobile.beryllium.streaming.StreamResultCallback;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;

import java.util.concurrent.Callable;

/**
 * Streaming query task submitted for query.
 */
final class StreamQueryTask implements Callable {

	final ReputationQueryClient queryClient;

	final int taskId;

	final FileReputationInput input;

	final StreamResultCallback callback;

	final StreamingFileReputationManager listener;

	StreamQueryTask(ReputationQueryClient queryClient, int taskId,
                    FileReputationInput input, StreamResultCallback callback,
                    StreamingFileReputationManager listener) {
		this.queryClient = queryClient;
		this.taskId = taskId;
		this.input = input;
		this.callback = callback;
		this.listener = listener;
	}

	@Override
	public Object call() {
		// Declared outside the try so the finally block can see it; it stays null if
		// beginRevocation returns null or throws.
		Integer revokeSequence = null;
		
		try {

			// Run slightly below background priority.
			Process.setThreadPriority(11);

			BerylliumLogger.getLogger().debug("start query task with id " + taskId);

			revokeSequence = RevocationManager.getInstance(
					queryClient.context).beginRevocation();

			((FileReputationInputImpl) input)
					.setRevocationRuleSequence(revokeSequence);

			// A query is sent when there are files or a revocation sequence, so an empty input can
			// still carry a revocation request.
			if (revokeSequence != null
					|| input.getFileInfos().size() != 0) {

				FileReputationResult result = queryClient.queryWithRetry(
						input, 1, taskId);

				BerylliumLogger.getLogger().debug(
						"streaming query get reputation result for files count: " + result.getFileReputations().size());

				// Results are paired with files by index, so this relies on the result holding
				// reputations in input order. A shorter result throws, and every file then gets
				// onFailure, including files already reported.
				for (int i=0;i<input.getFileInfos().size();i++) {
					callback.onSuccess(listener, (FileInfo) input.getFileInfos().get(i), (FileReputation) result.getFileReputations().get(i));
				}
				
			} else {
				BerylliumLogger
						.getLogger()
						.debug("no query will be sent as no files to query and other task sent the revoke query");
			}

		} catch (Exception e) {
			BerylliumLogger.getLogger().error(
					"stream query fired network query failed for " + e.getMessage(), e);

			BerylliumException be = null;
			if (e instanceof BerylliumException) {
				be = (BerylliumException) e;					
			} else {
				// Exceptions that are not BerylliumException are wrapped with code 4.
				be = new BerylliumException(e, 4);
			}
				
			for (FileInfo fi : input.getFileInfos()) {
				callback.onFailure(listener, fi, be);
			}				
		} finally {

			// When this task began a revocation and the manager reports the revocation done, its
			// sequence is passed to revoke with no rules.
			if (revokeSequence != null
					&& RevocationManager.getInstance(
							queryClient.context).isRevocationDone()) {

				RevocationManager.getInstance(
						queryClient.context).revoke(null,
						revokeSequence);
			}

			queryClient.taskManager.removeTask(taskId);
			BerylliumLogger.getLogger().debug("finish query task with id " + taskId);

			listener.removeTaskId(taskId);
			// By this point the task's own future has been removed, so size() counts only other
			// tasks; the last task to finish releases NetworkRetryPolicy for the next query.
			if (queryClient.taskManager.size() == 0) { 
				NetworkRetryPolicy.allowNextQuery();
			}

		}
		
		return null;
	}

}
