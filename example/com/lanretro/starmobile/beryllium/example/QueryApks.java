/*
 * Runs the library end to end under Robolectric. It stores the service URL in the client settings,
 * builds one FileInfoImpl per APK path and sends the same list through
 * Beryllium.queryFileReputation in two rounds. Each round blocks on a latch sized to the file
 * count, which every callback counts down once.
 */
package com.lanretro.starmobile.beryllium.example;

import android.content.Context;

import com.lanretro.starmobile.beryllium.Beryllium;
import com.lanretro.starmobile.beryllium.FileInfo;
import com.lanretro.starmobile.beryllium.FileInfoImpl;
import com.lanretro.starmobile.beryllium.FileReputation;
import com.lanretro.starmobile.beryllium.FileReputationCallback;
import com.lanretro.starmobile.beryllium.FileReputationInputImpl;
import com.lanretro.starmobile.beryllium.querytask.ClientSettings;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The host app's part, under Robolectric: queries the APKs named by -Dapks (comma-separated paths)
 * at the service named by -Dservice, twice, and prints each file's outcome. The second round is
 * answered from the cache.
 */
@RunWith(RobolectricTestRunner.class)
public class QueryApks {
    @Test
    public void queryApks() throws InterruptedException {
        Context context = RuntimeEnvironment.getApplication();
        // The URL is stored under setting id 1; without -Dservice it falls back to a local address
        // on port 8080.
        ClientSettings.getInstance(context).setSetting(1, System.getProperty("service", "http://127.0.0.1:8080"));
        Beryllium beryllium = new Beryllium(context);
        List<FileInfo> files = new ArrayList<FileInfo>();
        // An unset -Dapks still yields one empty path, since splitting an empty string gives a
        // single element.
        for (String path : System.getProperty("apks", "").split(",")) {
            FileInfoImpl file = new FileInfoImpl();
            file.set(1, path);
            file.set(6, path);
            files.add(file);
        }
        // The FileInfo list is reused, so the sha2 and package that enrichment wrote into fields 2
        // and 4 in round one are already set in round two.
        for (int round = 1; round <= 2; round++) {
            System.out.println("round " + round + ":");
            FileReputationInputImpl input = new FileReputationInputImpl();
            input.setFileInfos(files);
            final CountDownLatch done = new CountDownLatch(files.size());
            beryllium.queryFileReputation(input, new FileReputationCallback() {
                @Override
                public void onSuccess(FileInfo file, FileReputation reputation) {
                    System.out.println(file.get(6) + ": code " + reputation.get(1) + ", package "
                            + file.get(4) + ", sha2 " + DigestUtils.toHex((byte[]) file.get(2)));
                    done.countDown();
                }

                @Override
                public void onFailure(FileInfo file) {
                    System.out.println(file.get(6) + ": failed");
                    done.countDown();
                }

                @Override
                public void onCancelled(FileInfo file) {
                    System.out.println(file.get(6) + ": cancelled");
                    done.countDown();
                }
            });
            // await returns false on timeout instead of throwing, so this check turns a stalled
            // round into a failure.
            if (!done.await(60, TimeUnit.SECONDS)) {
                throw new AssertionError("no outcome for every file within 60 s");
            }
        }
    }
}
