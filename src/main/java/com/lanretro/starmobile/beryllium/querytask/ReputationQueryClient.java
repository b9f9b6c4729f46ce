/*
 * Sends reputation queries over HTTP and turns every outcome into a FileReputationResult instead
 * of throwing. submitStreamQuery wraps the input in a StreamQueryTask on the shared
 * AsyncTaskManager, and that task calls queryWithRetry. queryWithRetry checks the settings, an
 * hourly request quota kept in PreferenceStore and the network policy, then posts a protobuf
 * payload; on a success response it parses the reply, applies revocation data and caches the
 * reputations. A non-success status goes to retryOnResponseCode, which may call queryWithRetry
 * again to split an oversized input or to retry an unavailable server. checkRateLimit and
 * incrementRequestCount share the quota keys and are both synchronized on the client instance.
 */
package com.lanretro.starmobile.beryllium.querytask;

import android.content.Context;
import android.content.pm.PackageManager;

import com.lanretro.starmobile.beryllium.BerylliumException;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileInfoImpl;
import com.lanretro.starmobile.beryllium.FileReputationImpl;
import com.lanretro.starmobile.beryllium.FileReputationInput;
import com.lanretro.starmobile.beryllium.FileReputationInputImpl;
import com.lanretro.starmobile.beryllium.FileReputationResult;
import com.lanretro.starmobile.beryllium.FileReputationResultImpl;
import com.lanretro.starmobile.beryllium.HttpClient;
import com.lanretro.starmobile.beryllium.QueryPayloadBuilder;
import com.lanretro.starmobile.beryllium.ReputationResponseParser;
import com.lanretro.starmobile.beryllium.StreamingFileReputationManager;
import com.lanretro.starmobile.beryllium.proto.ServerResponse;
import com.lanretro.starmobile.beryllium.streaming.StreamResultCallback;
import com.lanretro.starmobile.beryllium.net.common.http.HttpStatus;
import com.lanretro.starmobile.beryllium.util.PreferenceStore;
import com.lanretro.starmobile.beryllium.util.ReputationCacher;
import com.lanretro.starmobile.beryllium.util.ReputationUtils;
import com.lanretro.starmobile.beryllium.util.TokenGenerator;
import com.lanretro.starmobile.beryllium.logging.BerylliumLogger;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 
 * ReputationQueryClient takes FileReputationInput and returns 
 * FileReputationResult.
 * 
 * It retrieves file reputation result via HTTP; the server URL can be
 * configured by ClientSettings.
 *  
 */
public final class ReputationQueryClient {

	/**
	 * Package-visible so StreamQueryTask can pass it to the RevocationManager singleton.
	 */
	Context context = null;

	private String userAgent = null;

	private String packageName = null;

	private int versionCode = 0;
	
	/**
	 * Package-visible because StreamQueryTask removes itself from this manager and checks its size
	 * when it finishes.
	 */
	AsyncTaskManager taskManager;

	public ReputationQueryClient(Context context, AsyncTaskManager taskManager) {
		this.context = context;
		this.taskManager = taskManager;
		packageName = context.getPackageName();
		// Stored once here because every query payload is built with the package name and version
		// code.
		versionCode = getVersionCode();
		userAgent = packageName + "/" + getVersionCode() + "/Android/5.1.0.14";
	}

	/**
	 * Logs and falls back to 0 when the package manager does not know this package name.
	 */
	private int getVersionCode() {
		int code = 0;
		try {
			code = context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			BerylliumLogger.getLogger().error(e.getMessage());
		}
		return code;
	}

	/**
	 * Retry logic on response code other than success.
	 */
	private FileReputationResult retryOnResponseCode(int responseCode,
			FileReputationInput input, int attempt, int taskId) {
		FileReputationResult result = null;
		
		// A 413 splits the file list in half and queries each half with the same attempt number,
		// so repeated 413s keep halving until a single file is left, which gets error code 5.
		// Example: 5 files give sublists of 2 (indices 0-1) and 3 (indices 2-4).
		if (responseCode == HttpURLConnection.HTTP_ENTITY_TOO_LARGE) {
			BerylliumLogger.getLogger().warn("413 response code");
			
			BerylliumLogger.getLogger().debug("The queried input entity is still too large. Here it will try to split it.");
			
			if (input.getFileInfos().size() == 1) {
				// can't split anymore
				result = buildErrorResult(input, 5);
			} else {
				// split it into sub queries
				result = new FileReputationResultImpl(); 
				
				int fullSize = input.getFileInfos().size();
				
				List<FileReputationInput> sub = new ArrayList<FileReputationInput>();
				
				if (fullSize == 1) {
					sub.add(input);
				} else {
					List subList1 = input.getFileInfos().subList(0,
							fullSize / 2);

					List subList2 = input.getFileInfos().subList(
							fullSize / 2, fullSize);

					BerylliumLogger.getLogger().debug("Sub1=" + subList1.size() + ", Sub2=" + subList2.size());
					
					// Both halves are subList views of the original file list and keep its
					// timeout.
					FileReputationInput i1 = new FileReputationInputImpl();
					i1.setFileInfos(subList1);
					i1.setTimeout(input.getTimeout());
					sub.add(i1);

					FileReputationInput i2 = new FileReputationInputImpl();
					i2.setFileInfos(subList2);
					i2.setTimeout(input.getTimeout());
					sub.add(i2);
				}
				
				// The reputations from each half are appended to one result, which is then sorted
				// so the caller gets a single merged list.
				for (FileReputationInput i : sub) {
					FileReputationResult r = queryWithRetry(i, attempt, taskId);
					result.getFileReputations().addAll(r.getFileReputations());
				}
				
				// sort the reputations in the merged result
				ReputationUtils.sortReputations(result.getFileReputations());
			}
			
		} else if (responseCode == HttpURLConnection.HTTP_UNAVAILABLE) {
			BerylliumLogger.getLogger().warn("503 response code");
			// A 503 retries the whole input with the attempt count raised, so the attempt > 3
			// check in queryWithRetry ends the chain.
			result = queryWithRetry(input, attempt + 1, taskId);
		} else if (responseCode == HttpURLConnection.HTTP_INTERNAL_ERROR) {
			// A 500 gives per-file error code 2, and any other status gives code 3, both without a
			// retry.
			result = buildErrorResult(input, 2);
		} else {
			result = buildErrorResult(input, 3);
		}
		
		return result;
	}

	/**
	 * Build a reputation carrying the given error code for every file info
	 * in the input.
	 */
	private static FileReputationResult buildErrorResult(
			FileReputationInput fileInput, int retcode) {
		// Produces one error reputation per file in input order, copying fields 2 and 6 and the
		// cookie from each file info. An empty input gives an empty result.
		FileReputationResult result = new FileReputationResultImpl();
		for (FileInfo fi : fileInput.getFileInfos()) {
			List rs = result.getFileReputations();
			FileReputationImpl rep = new FileReputationImpl();
			rep.set(1, retcode);
			rep.set(2, fi.get(2));
			rep.setCookie(((FileInfoImpl) fi).getCookie());
			rep.set(6, fi.get(6));

			rs.add(rep);
		}

		return result;
	}

	/**
	 * StreamQueryTask starts attempt at 1. Every path leaves the loop through break or return,
	 * except a retryable IOException, which raises attempt and loops again.
	 */
	final FileReputationResult queryWithRetry(FileReputationInput input,
			int attempt, int taskId) {

		FileReputationResult result = null;

		ResponseHandler responseHandler = null;

		// Retry if failed and exception is retryable.
		// Otherwise, return the error in the result instead of throw exception.
		while (true) {

			// check if sending query to server is allowed first
			Boolean allowed = (Boolean) ClientSettings.getInstance(context)
					.getSetting(3);
			// Only an explicit false stops the query; when the setting is missing, the query goes
			// ahead.
			if (allowed != null && allowed == false) {
				return buildErrorResult(input, 5);
			}

			// Return error from local if quota exceeded, network is not
			// available or too many attempts were made.
			if (!checkRateLimit() 
					|| !NetworkRetryPolicy.isQueryAllowed()
					|| !NetworkRetryPolicy.isNetworkAvailable(context) 
					|| attempt > 3) {

				// Reached when the hourly quota is used up, when NetworkRetryPolicy blocks queries
				// or reports no network, or after more than three attempts.
				BerylliumLogger.getLogger().warn("Terminate query task with id " + taskId);
				result = buildErrorResult(input, 3);
				break;
			}

			BerylliumLogger.getLogger().debug("task with id " + taskId + ", attempt #" + attempt);

			try {

				String urlPath = (String) ClientSettings.getInstance(context)
						.getSetting(1);
				// With no configured server URL the built-in base is used; /insight is appended in
				// both cases.
				if (urlPath == null) {
					urlPath = "https://reputation-service.example";
				}

				urlPath += "/insight";

				String catToken = ClientSettings.getInstance(context)
						.getCatToken();

				byte[] tokenBytes = null;

				// On every attempt a fresh TokenGenerator is seeded from the hex-decoded token,
				// and its next token is sent hex-encoded as the key parameter. With no token the
				// URL has no query string.
				if (catToken != null) {
					TokenGenerator tokenGenerator = new TokenGenerator(
							DigestUtils.decodeHex(catToken));
					tokenBytes = tokenGenerator.nextToken();
				}

				if (tokenBytes != null) {
					urlPath += "?key=" + DigestUtils.toHex(tokenBytes);
				}

				// Build payload from input.
				QueryPayloadBuilder builder = new QueryPayloadBuilder(context,
						packageName, versionCode, input);
				byte[] protobuf = builder.buildQuery().toByteArray();

				BerylliumLogger.getLogger().debug(
						"Query with payload length as " + protobuf.length);

				Map headers = new HashMap();
				headers.put("User-Agent", userAgent);
				headers.put("Content-Type", "application/octet-stream");
				headers.put("Content-Length", Integer.toString(protobuf.length));

				headers = Collections.unmodifiableMap(headers);

				// A new handler is made for each attempt, so a status or body from an earlier
				// attempt is never reused.
				responseHandler = new ResponseHandler();

				// The request is counted before it is sent, so a post that then fails with an
				// IOException still uses up quota.
				this.incrementRequestCount();

				// Send query and read the response via input stream.
				HttpClient.forUrl(urlPath).post(protobuf, headers,
						responseHandler);

				int responseCode = responseHandler.getStatusCode();

				ServerResponse response = responseHandler.getBody();

				// Parse response only when status code is a success.
				if (HttpStatus.isSuccess(responseCode) && response != null) {

					// A success resets the failure count in NetworkRetryPolicy.
					NetworkRetryPolicy.resetFailureCount();

					ReputationResponseParser responseParser = new ReputationResponseParser(
							response, input);

					// A sequence is present only when StreamQueryTask got one from
					// beginRevocation. The server's revoke rules are then applied up to their
					// highest sequence; if there are none, the request's own sequence is passed
					// with no rules.
					Integer seq = ((FileReputationInputImpl) input)
							.getRevocationRuleSequence();
					if (seq != null) {
						if (responseParser.getRevokeRules() != null
								&& responseParser.getRevokeRules().size() > 0) {
							RevocationManager.getInstance(context).revoke(
									responseParser.getRevokeRules(),
									responseParser.getMaxRevokeSequence());
						} else {
							BerylliumLogger.getLogger().debug(
									"No new revoke entry from server");

							RevocationManager.getInstance(context).revoke(null,
									seq.intValue());
						}
					}

					// Reputations are cached before the parsed result is returned.
					ReputationCacher.cacheReputations(input,
							responseParser, context);

					result = responseParser.getResult();
					break;
				} else {
					// A success status with a null body also lands here; since it is not 413, 503
					// or 500, it becomes error code 3.
					result = retryOnResponseCode(responseCode, input, attempt,
							taskId);
					break;
				}
			} catch (IOException e) {
				BerylliumLogger
						.getLogger()
						.error("Exception happened when requesting reputation information for task with id "
								+ taskId + ", " + e.getMessage(), e);

				// retry if the error is retryable
				if (NetworkRetryPolicy.shouldRetry(e)) {
					// retry
					attempt++;
					// continue skips the final break, so the next pass checks the settings, quota,
					// network and attempt count again before posting.
					continue;
				}

				// A non-retryable IOException gives code 3 and leaves through the break below.
				result = buildErrorResult(input, 3);
			} catch (BerylliumException e) {
				BerylliumLogger
						.getLogger()
						.error("Exception happened when requesting reputation information for task with id "
								+ taskId, e);

				// A BerylliumException gives code 4 with no retry.
				result = buildErrorResult(input, 4);
			}

			break;
		}
		
		return result;
	}

	/**
	 * Check the rate limit, hourly record on query request count. Check any
	 * throtting on query request.
	 */
	private synchronized boolean checkRateLimit() {

		// Check per hour quota first.
		long queryTime = PreferenceStore.getInstance(context).getLong(
				"queryTime", -1);
		long reqNum = PreferenceStore.getInstance(context).getLong(
				"reqNumInHour", 0);

		long now = System.currentTimeMillis();

		// The first use starts a window at now with a count of zero and allows the query.
		if (queryTime == -1) {
			PreferenceStore.getInstance(context).putValue("queryTime",
					Long.valueOf(now));
			PreferenceStore.getInstance(context).putValue("reqNumInHour",
					Long.valueOf(0));
		} else {
			long howlong = now - queryTime;

			// Inside the one-hour window, the query is refused once the stored count has reached
			// the limit. For example, with a limit of 100 and 100 recorded, reqNum + 1 = 101
			// fails. This check never changes the count itself.
			if (howlong <= 1000 * 3600) {

				// Return error on rate limit.
				if (reqNum + 1 > ClientSettings.getInstance(context).getQueryLimit()) {
					BerylliumLogger.getLogger().warn("Too much queries are fired: " + reqNum);
					return false;
				}

			} else {
				BerylliumLogger.getLogger().debug("New queries counting round started");
				// Moves the window start forward by whole hours so that windows stay aligned to
				// the first one. With queryTime 0 and now at 2.5 h (9,000,000 ms), howlong /
				// 3,600,000 = 2, so the new start is 7,200,000 ms and the count is reset.
				long qt = (howlong / (1000 * 3600)) * (1000 * 3600) + queryTime;
				PreferenceStore.getInstance(context).putValue("queryTime",
						Long.valueOf(qt));
				PreferenceStore.getInstance(context).putValue("reqNumInHour",
						Long.valueOf(0));
			}
		}

		return true;

	}

	/**
	 * Increment number in query count per hour.
	 */
	private synchronized void incrementRequestCount() {
		// This read-modify-write of the shared count is serialized with checkRateLimit by the
		// instance lock.
		long reqNum = PreferenceStore.getInstance(context).getLong(
				"reqNumInHour", 0);
		PreferenceStore.getInstance(context).putValue("reqNumInHour",
				Long.valueOf(reqNum + 1));
	}
	
	/**
	 * Stream reputation query.
	 */
	public final void submitStreamQuery(int taskId,
			StreamingFileReputationManager listener,
			StreamResultCallback callback, FileReputationInput input) {
		
		// Runs in the caller's thread before anything is queued on the pool.
		ReputationUtils.validateFileInfos(input.getFileInfos());
		
		StreamQueryTask task = new StreamQueryTask(this, taskId, input, callback, listener);

		BerylliumLogger.getLogger().debug("streaming prepared network query task with id " + taskId);

		// Only the future is registered and no FileReputationTask is attached, so cancelTask for
		// this id only asks the executor to remove the future, which drops it just if it has not
		// started.
		taskManager.submit(taskId, task);
	}
	
	/**
	 * Remove the list of stream query task from query thread pool.
	 */
	public final void cancelStreamQueries(List taskIds) {
		for (Integer taskId : (List<Integer>) taskIds) {
			BerylliumLogger.getLogger().debug("to remove streaming task " + taskId + " from query thread pool.");
			
			taskManager.cancelTask(taskId.intValue());
		}
	}

}
