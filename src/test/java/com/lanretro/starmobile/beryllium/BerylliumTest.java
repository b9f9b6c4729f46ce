/*
 * Drives Beryllium end to end against a local reputation service started for each test. It covers
 * batch queries, the result collector, streaming with cancel, caching with expiry, revocation of
 * cached entries, and files that can't be identified or read. The service's requestCount shows how
 * many queries went out, which tells a cached answer from a fresh one.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lanretro.starmobile.beryllium.database.ReputationDatabaseHelper;
import com.lanretro.starmobile.beryllium.database.model.CacheEntry;
import com.lanretro.starmobile.beryllium.querytask.RevocationManager;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.stubs.StandInReputationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.lanretro.starmobile.beryllium.TestSupport.ALPHA;
import static com.lanretro.starmobile.beryllium.TestSupport.BETA;
import static com.lanretro.starmobile.beryllium.TestSupport.GAMMA;
import static com.lanretro.starmobile.beryllium.TestSupport.apkFile;
import static com.lanretro.starmobile.beryllium.TestSupport.codes;
import static com.lanretro.starmobile.beryllium.TestSupport.query;
import static com.lanretro.starmobile.beryllium.TestSupport.sha2Hex;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class BerylliumTest {
    private Context context;
    private StandInReputationService service;
    private Beryllium beryllium;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        // The service is scripted to give ALPHA's SHA-256 the level 3; the asserts below expect 0
        // for gamma.
        service = TestSupport.startService(context, "level " + sha2Hex(ALPHA) + " 3\n", 0);
        beryllium = new Beryllium(context);
    }

    @After
    public void tearDown() {
        // Stopped after each test so that the next setUp starts its own service.
        service.stop();
    }

    @Test
    public void batchQueryGivesEachFileItsReputation() throws Exception {
        FileInfoImpl alpha = apkFile(ALPHA);
        FileInfoImpl beta = apkFile(BETA);
        FileInfoImpl gamma = apkFile(GAMMA);
        // query returns each file's outcome, which is a FileReputation on success.
        Map<FileInfo, Object> outcomes = query(beryllium, alpha, beta, gamma);

        assertEquals(Arrays.asList(1, 1, 1), codes(outcomes, alpha, beta, gamma));
        for (FileInfoImpl file : Arrays.asList(alpha, beta, gamma)) {
            // The value at key 6 of each file comes back unchanged in its reputation.
            assertEquals(file.get(6), ((FileReputation) outcomes.get(file)).get(6));
        }
        // The query writes beta's package name into key 4 of the FileInfo itself.
        assertEquals("com.example.beta", beta.get(4));
        assertEquals(3, ((FileReputation) outcomes.get(alpha)).get(4));
        assertEquals(0, ((FileReputation) outcomes.get(gamma)).get(4));
        // All three files went out in a single request.
        assertEquals(1, service.requestCount());
    }

    @Test
    public void batchResultsTakenFromTheCollectorDoNotChangeWithLateCallbacks() {
        ReputationCollector collector = new ReputationCollector();
        // Taken before any callback, so the list is empty; the late onSuccess below must not add
        // to it.
        List taken = collector.awaitResults(0).reputations;
        collector.onSuccess(null, apkFile(ALPHA), new FileReputationImpl());
        assertTrue(taken.isEmpty());
    }

    @Test
    public void streamCallsBackOncePerFileAndNotAfterCancel() throws Exception {
        final List<FileInfo> answered = new ArrayList<FileInfo>();
        // Callbacks arrive on other threads, so the latch, not the list, tells when both answers
        // are in.
        final CountDownLatch two = new CountDownLatch(2);
        StreamingFileReputationTask stream = beryllium.startStreaming(new StreamingFileReputationCallback() {
            @Override
            public void onSuccess(StreamingFileReputationTask task, FileInfo file, FileReputation reputation) {
                answered.add(file);
                two.countDown();
            }

            @Override
            public void onFailure(StreamingFileReputationTask task, FileInfo file, BerylliumException e) {
                answered.add(file);
                two.countDown();
            }
        });
        FileInfoImpl alpha = apkFile(ALPHA);
        FileInfoImpl beta = apkFile(BETA);
        stream.enqueueFile(alpha);
        stream.enqueueFile(beta);
        // flush sends the queued files; the await then waits up to 30 seconds for both callbacks.
        stream.flush();
        assertTrue(two.await(30, TimeUnit.SECONDS));

        FileInfoImpl gamma = apkFile(GAMMA);
        stream.enqueueFile(gamma);
        try {
            // gamma is still in use from the line before, so enqueuing it again throws with code
            // 4.
            stream.enqueueFile(gamma);
            fail("a file still in use was enqueued");
        } catch (BerylliumException e) {
            assertEquals(4, e.getCode());
        }
        // After cancel, flush sends nothing, and the pause gives any late callback time to show
        // up.
        stream.cancel();
        stream.flush();
        Thread.sleep(500);
        assertEquals(2, answered.size());
        assertTrue(answered.containsAll(Arrays.asList(alpha, beta)));
        // Still one request: alpha and beta went together and gamma was never sent.
        assertEquals(1, service.requestCount());
    }

    @Test
    public void cachedFilesAreAnsweredWithoutARequestUntilTheyExpire() throws Exception {
        PackageInfo installed = TestSupport.installApp(context);
        FileInfoImpl alpha = apkFile(ALPHA);
        FileInfoImpl app = new FileInfoImpl();
        // The FileInfo wraps the installed package at key 3 instead of naming an APK path.
        app.set(3, installed);
        app.set(6, "host app");
        Map<FileInfo, Object> first = query(beryllium, alpha, app);
        assertEquals(Arrays.asList(1, 1), codes(first, alpha, app));
        assertEquals("com.example.installed", app.get(4));
        // The service answers the SHA-256 of the first signer key sent.
        assertArrayEquals(TestSupport.signerSha2(ALPHA), (byte[]) ((FileReputation) first.get(app)).get(5));

        // Same files again: both are answered from the cache, so the request count stays at 1.
        Map<FileInfo, Object> second = query(beryllium, alpha, app);
        assertEquals(Arrays.asList(1, 1), codes(second, alpha, app));
        // The value at key 6 comes from this query's FileInfo, not from the cached row.
        assertEquals("host app", ((FileReputation) second.get(app)).get(6));
        assertEquals(1, service.requestCount());

        // Backdates alpha's cached row by 1 ms and writes it back, so alpha alone must be fetched
        // again.
        CacheEntry expired = ReputationDatabaseHelper.getInstance(context).findReputation(sha2Hex(ALPHA));
        expired.setExpiration(System.currentTimeMillis() - 1);
        ReputationDatabaseHelper.getInstance(context).insertReputation(expired);
        assertEquals(Arrays.asList(1), codes(query(beryllium, alpha), alpha));
        // The expired entry cost exactly one more request.
        assertEquals(2, service.requestCount());
    }

    @Test
    public void revokedEntryHeldForRevocationIsQueriedAgain() throws Exception {
        FileInfoImpl alpha = apkFile(ALPHA);
        FileInfoImpl gamma = apkFile(GAMMA);
        query(beryllium, alpha, gamma);
        assertEquals(1, service.requestCount());

        // Scripts a revoke entry with sequence 5 that names ALPHA's signer key hash.
        TestSupport.writeData("revoke 5 - - " + DigestUtils.toHex(TestSupport.signerSha2(ALPHA)) + "\n");
        // A duration of 0 plus the short sleep make the next query fetch revoke entries first.
        RevocationManager.getInstance(context).setRevocationDuration(0);
        Thread.sleep(5);
        Map<FileInfo, Object> outcomes = query(beryllium, alpha, gamma);

        assertEquals(Arrays.asList(1, 1), codes(outcomes, alpha, gamma));
        // One query for the revoke entries, then one for alpha, whose cached entry was revoked;
        // gamma's signer differs, so it is answered from the cache.
        assertEquals(3, service.requestCount());
    }

    @Test
    public void filesThatCannotBeIdentifiedOrReadFail() throws Exception {
        // Nothing is set on this file, so it can't be identified, and codes reports it as
        // "failure".
        FileInfoImpl nothing = new FileInfoImpl();
        FileInfoImpl missing = apkFile("src/test/resources/apks/missing.apk");
        // Queried apart: a batch stops waiting at its first failure.
        assertEquals(Arrays.asList("failure"), codes(query(beryllium, nothing), nothing));
        // A path with no file behind it fails with code 6.
        assertEquals(Arrays.asList(6), codes(query(beryllium, missing), missing));
        // Neither failure reached the service.
        assertEquals(0, service.requestCount());
        try {
            // set checks the value's type for the key and rejects a String here.
            nothing.set(2, "not a hash");
            fail("a value of the wrong type was set");
        } catch (IllegalArgumentException expected) {
        }
    }
}
