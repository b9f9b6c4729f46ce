/*
 * Checks how APK identity data is read from archives and installed apps: the signer keys, the
 * SHA-256 of each signature file and the package name. It also checks how FileNameFilter and
 * ProtectedEntryFilter handle duplicate names, filtered entries and unreadable paths. Each test
 * runs under Robolectric with a fresh context from TestSupport.
 */
package com.lanretro.starmobile.beryllium;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.lanretro.starmobile.beryllium.signature.ApkSignatures;
import com.lanretro.starmobile.beryllium.signature.ArchiveInfoLoader;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.signature.archive.FileNameFilter;
import com.lanretro.starmobile.beryllium.signature.archive.ZipEntry;
import com.lanretro.starmobile.beryllium.util.ProtectedEntryFilter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static com.lanretro.starmobile.beryllium.TestSupport.ALPHA;
import static com.lanretro.starmobile.beryllium.TestSupport.GAMMA;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class ApkIdentityTest {
    private Context context;

    @Before
    public void setUp() throws Exception {
        // A new context per test keeps state such as installed apps from carrying over between
        // tests.
        context = TestSupport.freshContext();
    }

    @Test
    public void apkFileGivesItsSignerKeySignatureFileHashAndPackageName() throws Exception {
        FileNameFilter archive = new ProtectedEntryFilter(ALPHA);
        List keys = new ArrayList();
        // verifyIdentity returns false for this APK, yet it still adds the APK's one signer public
        // key to the list passed in.
        assertFalse(ApkSignatures.verifyIdentity(archive, keys));
        assertEquals(1, keys.size());
        assertArrayEquals(TestSupport.publicKey(ALPHA), (byte[]) keys.get(0));

        byte[] signatureFile;
        // The .SF entry is read directly through java.util.zip, so its hash can be compared with
        // what ApkSignatures reports.
        try (ZipFile zip = new ZipFile(ALPHA)) {
            signatureFile = zip.getInputStream(zip.getEntry("META-INF/ONE.SF")).readAllBytes();
        }
        List hashes = ApkSignatures.getSignatureFileContents(archive);
        assertEquals(1, hashes.size());
        // getSignatureFileContents gives the SHA-256 of the signature file's bytes, not the bytes
        // themselves.
        assertArrayEquals(TestSupport.sha256(signatureFile), (byte[]) hashes.get(0));

        assertEquals("com.example.alpha", ArchiveInfoLoader.loadArchiveInfo(context, archive).packageName);
        // An empty string and null as the middle argument give the same digest.
        assertArrayEquals(DigestUtils.digestWithKeys("com.example.alpha", "", keys),
                DigestUtils.digestWithKeys("com.example.alpha", null, keys));
    }

    @Test
    public void installedAppGivesTheKeysOfItsSignatures() throws Exception {
        TestSupport.installApp(context);
        // This PackageInfo carries no signatures, only a package name and a data dir, yet the test
        // expects ALPHA's key, from the app that installApp registered.
        PackageInfo withoutSignatures = new PackageInfo();
        withoutSignatures.packageName = "com.example.installed";
        withoutSignatures.applicationInfo = new ApplicationInfo();
        withoutSignatures.applicationInfo.dataDir = "/data/data/com.example.installed";

        List keys = ApkSignatures.getSigningKeys(withoutSignatures, context);
        assertEquals(1, keys.size());
        assertArrayEquals(TestSupport.publicKey(ALPHA), (byte[]) keys.get(0));
        // A null PackageInfo gives an empty list rather than an exception.
        assertEquals(Collections.emptyList(), ApkSignatures.getSigningKeys(null, context));
    }

    @Test
    public void archiveKeepsDuplicateNamesAndFilteredEntriesOnly() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Each entry's content is its own name, so the reads below can tell which entry came back.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (String name : new String[]{"META-INF/A.SF", "META-INF/B.SF", "assets/x.txt"}) {
                zip.putNextEntry(new java.util.zip.ZipEntry(name));
                zip.write(name.getBytes(StandardCharsets.UTF_8));
            }
        }
        // Rename the second entry to the first one's name: ZipOutputStream refuses duplicates.
        String renamed = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1)
                .replace("META-INF/B.SF", "META-INF/A.SF");
        File file = File.createTempFile("duplicates", ".apk");
        // ISO_8859_1 maps each byte to one char and back, so only the name bytes change. Both
        // names have the same length, which keeps every offset in the zip valid.
        Files.write(file.toPath(), renamed.getBytes(StandardCharsets.ISO_8859_1));

        // As the asserts below show, ProtectedEntryFilter keeps the META-INF entries and drops
        // assets/x.txt.
        FileNameFilter archive = new ProtectedEntryFilter(file.getPath());
        // getEntry returns the first entry under the name; the second one, holding B.SF's content,
        // hangs off it through getNext.
        ZipEntry first = archive.getEntry("META-INF/A.SF");
        assertEquals("META-INF/A.SF", new String(archive.getInputStream(first).readAllBytes(), StandardCharsets.UTF_8));
        assertEquals("META-INF/B.SF", new String(archive.getInputStream(first.getNext()).readAllBytes(), StandardCharsets.UTF_8));
        assertNull(first.getNext().getNext());
        assertNull(archive.getEntry("assets/x.txt"));
        // Both entries under the one name count, so two signature file hashes come back.
        assertEquals(2, ApkSignatures.getSignatureFileContents(archive).size());
        // The base FileNameFilter accepts every name, so the entry that the subclass dropped is
        // present here.
        assertEquals("assets/x.txt", new FileNameFilter(file.getPath()).getEntry("assets/x.txt").getName());

        // A path that doesn't exist gives an empty archive rather than an exception.
        assertFalse(new FileNameFilter(GAMMA + ".missing").entries().hasMoreElements());
    }
}
