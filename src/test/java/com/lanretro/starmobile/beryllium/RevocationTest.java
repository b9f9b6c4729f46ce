/*
 * Caches four reputations, three test APKs and one installed app signed with alpha's certificate,
 * then applies RevocationRule objects one at a time and checks which cached entries each deletes.
 * Each rule works on what the earlier rules left, so the order fixes the counts revoke returns: 0,
 * then 1 four times. The last rule, with no key at all, removes only the app's entry, because the
 * APKs are already gone.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.lanretro.starmobile.beryllium.database.ReputationDatabaseHelper;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.stubs.StandInReputationService;
import com.lanretro.starmobile.beryllium.util.ReputationCacher;
import com.lanretro.starmobile.beryllium.util.RevocationRule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import static com.lanretro.starmobile.beryllium.TestSupport.ALPHA;
import static com.lanretro.starmobile.beryllium.TestSupport.BETA;
import static com.lanretro.starmobile.beryllium.TestSupport.GAMMA;
import static com.lanretro.starmobile.beryllium.TestSupport.apkFile;
import static com.lanretro.starmobile.beryllium.TestSupport.sha2Hex;
import static com.lanretro.starmobile.beryllium.TestSupport.signerSha2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class RevocationTest {
    @Test
    public void rulesDeleteTheCachedEntriesTheyMatch() throws Exception {
        Context context = TestSupport.freshContext();
        // The data file is empty, so each file is answered with level 0; the count of four below
        // shows those answers were cached anyway.
        StandInReputationService service = TestSupport.startService(context, "", 0);
        PackageInfo installed = TestSupport.installApp(context);
        FileInfoImpl app = new FileInfoImpl();
        // Field 3 takes a PackageInfo, so this FileInfo names the installed app rather than a file
        // path.
        app.set(3, installed);
        TestSupport.query(new Beryllium(context), apkFile(ALPHA), apkFile(BETA), apkFile(GAMMA), app);
        service.stop();
        ReputationDatabaseHelper database = ReputationDatabaseHelper.getInstance(context);
        assertEquals(4, database.countReputations());
        // Alpha, beta and the installed app share this signer, because TestSupport.certificate
        // reads META-INF/ONE.RSA for every APK except gamma.
        byte[] signerOne = signerSha2(ALPHA);

        // A package without a signer matches nothing.
        assertEquals(0, new RevocationRule(null, "com.example.gamma", null).revoke(context));
        // A file sha2 comes first: the package and signer beside it are not used.
        byte[] alphaSha2 = DigestUtils.digestOfPath(ALPHA);
        assertEquals(1, new RevocationRule(alphaSha2, "com.example.beta", signerOne).revoke(context));
        // Only alpha's entry is gone; beta, named beside alpha's sha2 in the rule, survives.
        assertNull(database.findReputation(sha2Hex(ALPHA)));
        assertNotNull(database.findReputation(sha2Hex(BETA)));
        // Package and signer: beta, not the installed app with the same signer.
        assertEquals(1, new RevocationRule(null, "com.example.beta", signerOne).revoke(context));
        assertNull(database.findReputation(sha2Hex(BETA)));
        // A signer alone: gamma's.
        assertEquals(1, new RevocationRule(null, null, signerSha2(GAMMA)).revoke(context));
        assertNull(database.findReputation(sha2Hex(GAMMA)));
        // The installed app is cached under a hash built from its package name, version and field
        // 5 of its FileInfo, not under a file digest, and the signer-only rule for gamma must
        // leave it in place.
        String appSha2 = DigestUtils.toHex(ReputationCacher.generateFakeSha2(installed.packageName,
                installed.versionName, (List<byte[]>) app.get(5)));
        assertNotNull(database.findReputation(appSha2));
        // No key at all revokes everything left.
        assertEquals(1, new RevocationRule(null, null, null).revoke(context));
        assertEquals(0, database.countReputations());
    }
}
