/*
 * Exercises how batch and streaming reputation queries fail. The cases are a request the service
 * rejects as too large, HTTP 503 and 500 answers, a closed port, the static failure count in
 * NetworkRetryPolicy, and shutdown with work in flight. Each test starts from
 * TestSupport.freshContext, which clears the library's singletons and the retry count. Most tests
 * point setting 1 at a local HTTP server whose recorded requests they count. Outcomes come from
 * TestSupport.query, which blocks until every file has exactly one callback and fails on a second
 * one.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;

import com.lanretro.starmobile.beryllium.querytask.ClientSettings;
import com.lanretro.starmobile.beryllium.querytask.NetworkRetryPolicy;
import com.lanretro.starmobile.beryllium.stubs.StandInReputationService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.ServerSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static com.lanretro.starmobile.beryllium.TestSupport.ALPHA;
import static com.lanretro.starmobile.beryllium.TestSupport.BETA;
import static com.lanretro.starmobile.beryllium.TestSupport.GAMMA;
import static com.lanretro.starmobile.beryllium.TestSupport.apkFile;
import static com.lanretro.starmobile.beryllium.TestSupport.codes;
import static com.lanretro.starmobile.beryllium.TestSupport.query;
import static com.lanretro.starmobile.beryllium.TestSupport.sha2Hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class QueryFailureTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // This must run before any library object is built, because ClientSettings and the other
        // singletons outlive each test; a URL or limit set by an earlier test would otherwise leak
        // in.
        context = TestSupport.freshContext();
    }

    @Test
    public void tooLargeRequestIsSplitAndEachFileKeepsItsOwnReputation() throws Exception {
        // The data gives alpha, beta and gamma levels 3, 2 and 1. The last argument 1 makes the
        // service answer 413 to any request carrying more than one file, which forces the client
        // to split the batch.
        StandInReputationService service = TestSupport.startService(context, "level " + sha2Hex(ALPHA)
                + " 3\nlevel " + sha2Hex(BETA) + " 2\nlevel " + sha2Hex(GAMMA) + " 1\n", 1);
        FileInfoImpl alpha = apkFile(ALPHA);
        FileInfoImpl beta = apkFile(BETA);
        FileInfoImpl gamma = apkFile(GAMMA);
        Map<FileInfo, Object> outcomes = query(new Beryllium(context), alpha, beta, gamma);
        service.stop();

        // All three files end with result code 1 even though two of the five requests were refused
        // with 413.
        assertEquals(Arrays.asList(1, 1, 1), codes(outcomes, alpha, beta, gamma));
        int level = 3;
        // The files are walked in the same order as the data lines, so the expected level counts
        // down 3, 2, 1. If answers from the split parts were matched to the wrong files, get(4)
        // would carry another file's level.
        for (FileInfoImpl file : Arrays.asList(alpha, beta, gamma)) {
            FileReputation reputation = (FileReputation) outcomes.get(file);
            assertEquals(level--, reputation.get(4));
            // Field 6, set by apkFile to "host " plus the path, must come back unchanged on the
            // reputation, which ties each answer to its own input.
            assertEquals(file.get(6), reputation.get(6));
        }
        // 3 files: 413, then 1 file, then 2 files: 413, then 1 and 1.
        assertEquals(5, service.requestCount());
    }

    @Test
    public void serviceUnavailableIsTriedThreeTimesAndServerErrorGivesCode2AtOnce() throws Exception {
        // status, code, requests sent
        int[][] cases = {{503, 3, 3}, {500, 2, 1}};
        // For 503 the client sends three requests and ends with code 3; for 500 it stops after one
        // request with code 2. Each case starts a new scripted server and repoints setting 1, so
        // uris counts only that case's requests.
        for (int[] c : cases) {
            List<String> uris = TestSupport.startScriptedService(context, c[0]);
            FileInfoImpl alpha = apkFile(ALPHA);
            assertEquals(Arrays.asList(c[1]), codes(query(new Beryllium(context), alpha), alpha));
            assertEquals(c[2], uris.size());
        }
    }

    @Test
    public void unreachableServiceGivesCode3() throws Exception {
        int port;
        // Binding port 0 takes a free port, and the try block closes the socket again, so nothing
        // is listening there when the query is sent.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // No service is started in this test; setting 1 alone sends the query to the closed port,
        // and the file ends with code 3.
        ClientSettings.getInstance(context).setSetting(1, "http://127.0.0.1:" + port);
        FileInfoImpl alpha = apkFile(ALPHA);
        assertEquals(Arrays.asList(3), codes(query(new Beryllium(context), alpha), alpha));
    }

    /**
     * NetworkRetryPolicy keeps its state in statics, so this test depends on freshContext having
     * reset the failure count to zero.
     */
    @Test
    public void threeFailuresInARowStopQueriesUntilAllowedAgain() {
        // A timeout is retried and an unknown host is not, yet both count as failures; after these
        // two, queries are still allowed.
        assertTrue(NetworkRetryPolicy.shouldRetry(new SocketTimeoutException()));
        assertFalse(NetworkRetryPolicy.shouldRetry(new UnknownHostException()));
        assertTrue(NetworkRetryPolicy.isQueryAllowed());
        // The third failure in a row, a reset socket, is not retried, and it blocks further
        // queries.
        assertFalse(NetworkRetryPolicy.shouldRetry(new SocketException("reset")));
        assertFalse(NetworkRetryPolicy.isQueryAllowed());

        // A task's end allows the next query, but the count stands: one more failure stops again.
        NetworkRetryPolicy.allowNextQuery();
        assertTrue(NetworkRetryPolicy.isQueryAllowed());
        // The return value is ignored here; only the effect on the failure count matters.
        NetworkRetryPolicy.shouldRetry(new SocketException("reset"));
        assertFalse(NetworkRetryPolicy.isQueryAllowed());

        // Once the count is cleared, a single failure no longer blocks: the "Permission denied"
        // error is not retried, but queries stay allowed.
        NetworkRetryPolicy.resetFailureCount();
        assertFalse(NetworkRetryPolicy.shouldRetry(new SocketException("Permission denied")));
        assertTrue(NetworkRetryPolicy.isQueryAllowed());
    }

    @Test
    public void shutdownCancelsWaitingBatchesAndRefusesLaterWork() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // The scripted server records each request but holds its 200 answer until the answer latch
        // is released at the very end, so the batch is still in flight at shutdown.
        List<String> uris = TestSupport.startScriptedService(context, 200, answer);
        final Beryllium beryllium = new Beryllium(context);
        final FileInfoImpl alpha = apkFile(ALPHA);
        final FileInfoImpl beta = apkFile(BETA);
        // The batch runs on its own thread because query blocks until every file has an outcome.
        FutureTask<Map<FileInfo, Object>> batch = new FutureTask<Map<FileInfo, Object>>(
                new Callable<Map<FileInfo, Object>>() {
                    @Override
                    public Map<FileInfo, Object> call() throws Exception {
                        return query(beryllium, alpha, beta);
                    }
                });
        new Thread(batch).start();
        // This polls every 10 ms, for at most about 30 seconds, until the request has reached the
        // server.
        for (int i = 0; uris.isEmpty() && i < 3000; i++) {
            Thread.sleep(10);
        }
        // Alpha and beta travel in a single request.
        assertEquals(1, uris.size());

        beryllium.shutdown();
        // The service is still holding its answer.
        assertEquals(Arrays.asList("cancelled", "cancelled"),
                codes(batch.get(10, TimeUnit.SECONDS), alpha, beta));
        try {
            // Once shut down, queryFileReputation throws BerylliumException with code 4 instead of
            // accepting the batch.
            beryllium.queryFileReputation(new FileReputationInputImpl(), null);
            fail("a batch was accepted after shutdown");
        } catch (BerylliumException e) {
            assertEquals(4, e.getCode());
        }

        // startStreaming still returns a task after shutdown, but each file it is given comes back
        // through onFailure with code 4.
        final AtomicInteger failureCode = new AtomicInteger();
        final CountDownLatch failed = new CountDownLatch(1);
        StreamingFileReputationTask stream = beryllium.startStreaming(new StreamingFileReputationCallback() {
            @Override
            public void onSuccess(StreamingFileReputationTask task, FileInfo file, FileReputation reputation) {
            }

            @Override
            public void onFailure(StreamingFileReputationTask task, FileInfo file, BerylliumException e) {
                failureCode.set(e.getCode());
                failed.countDown();
            }
        });
        stream.enqueueFile(apkFile(GAMMA));
        stream.flush();
        assertTrue(failed.await(10, TimeUnit.SECONDS));
        assertEquals(4, failureCode.get());
        // This frees the server thread that is still waiting on the latch.
        answer.countDown();
    }
}
