/*
 * Checks how ClientSettings entries change querying: switching queries off, an hourly query limit,
 * a server mode that makes a streaming task send without a flush, and a client token added to the
 * request URL. setUp clears the library's singletons, starts a local service with empty data and
 * no per-request file limit, and points setting 1 at it; tearDown stops it. requestCount shows how
 * many queries actually reached the service.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;

import com.lanretro.starmobile.beryllium.querytask.ClientSettings;
import com.lanretro.starmobile.beryllium.stubs.StandInReputationService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static com.lanretro.starmobile.beryllium.TestSupport.ALPHA;
import static com.lanretro.starmobile.beryllium.TestSupport.BETA;
import static com.lanretro.starmobile.beryllium.TestSupport.apkFile;
import static com.lanretro.starmobile.beryllium.TestSupport.codes;
import static com.lanretro.starmobile.beryllium.TestSupport.query;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

@RunWith(RobolectricTestRunner.class)
public class QuerySettingsTest {
    private Context context;
    private StandInReputationService service;

    @Before
    public void setUp() throws Exception {
        context = TestSupport.freshContext();
        // With empty data and a limit of 0, every file is answered with level 0 and no request is
        // refused as too large.
        service = TestSupport.startService(context, "", 0);
    }

    @After
    public void tearDown() {
        service.stop();
    }

    @Test
    public void queriesSwitchedOffGiveCode5() throws Exception {
        // With setting 3 false, the file ends with code 5 and the request count stays at zero.
        ClientSettings.getInstance(context).setSetting(3, false);
        FileInfoImpl alpha = apkFile(ALPHA);
        assertEquals(Arrays.asList(5), codes(query(new Beryllium(context), alpha), alpha));
        assertEquals(0, service.requestCount());
    }

    @Test
    public void hourlyQueryLimitReachedGivesCode3() throws Exception {
        // With a limit of one, the first query is sent. The second, on the same Beryllium, ends
        // with code 3 without reaching the service, as the final count of 1 shows.
        ClientSettings.getInstance(context).setQueryLimit(1);
        Beryllium beryllium = new Beryllium(context);
        FileInfoImpl alpha = apkFile(ALPHA);
        FileInfoImpl beta = apkFile(BETA);
        assertEquals(Arrays.asList(1), codes(query(beryllium, alpha), alpha));
        assertEquals(Arrays.asList(3), codes(query(beryllium, beta), beta));
        assertEquals(1, service.requestCount());
    }

    @Test
    public void serverMode3QueriesEveryFiveFilesWithoutAFlush() throws Exception {
        // With setting 6 at 3, five enqueued files are sent as one request without flush ever
        // being called.
        ClientSettings.getInstance(context).setSetting(6, 3);
        final CountDownLatch five = new CountDownLatch(5);
        StreamingFileReputationTask stream = new Beryllium(context).startStreaming(new StreamingFileReputationCallback() {
            @Override
            public void onSuccess(StreamingFileReputationTask task, FileInfo file, FileReputation reputation) {
                five.countDown();
            }

            @Override
            public void onFailure(StreamingFileReputationTask task, FileInfo file, BerylliumException e) {
            }
        });
        // The seeded Random gives the same five 32-byte sha2 values on each run. These files carry
        // only field 2 and have no path.
        Random random = new Random(1);
        for (int i = 0; i < 5; i++) {
            byte[] sha2 = new byte[32];
            random.nextBytes(sha2);
            FileInfoImpl file = new FileInfoImpl();
            file.set(2, sha2);
            stream.enqueueFile(file);
        }
        // This waits up to 30 seconds for all five successes; a request count of one shows they
        // were sent together.
        assertTrue(five.await(30, TimeUnit.SECONDS));
        assertEquals(1, service.requestCount());
    }

    @Test
    public void clientAuthenticationTokenAddsTheKeyToTheRequest() throws Exception {
        try {
            // setSetting must reject a 10-byte token with IllegalArgumentException; the 64-byte
            // token below is accepted.
            ClientSettings.getInstance(context).setSetting(4, new byte[10]);
            fail("a token of the wrong length was taken");
        } catch (IllegalArgumentException expected) {
        }
        byte[] token = new byte[64];
        new Random(2).nextBytes(token);
        ClientSettings.getInstance(context).setSetting(4, token);
        // A server that answers 500 is enough, since only the request URI is checked.
        List<String> uris = TestSupport.startScriptedService(context, 500);
        FileInfoImpl alpha = apkFile(ALPHA);
        query(new Beryllium(context), alpha);
        // The URI must carry the key as exactly 128 lowercase hex digits, the length of 64 bytes
        // in hex.
        assertTrue(uris.get(0), uris.get(0).matches("/insight\\?key=[0-9a-f]{128}"));
    }
}
