package com.lanretro.starmobile.beryllium;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import com.lanretro.starmobile.beryllium.database.ReputationDatabaseHelper;
import com.lanretro.starmobile.beryllium.querytask.ClientSettings;
import com.lanretro.starmobile.beryllium.querytask.NetworkRetryPolicy;
import com.lanretro.starmobile.beryllium.querytask.RepuFormatVersions;
import com.lanretro.starmobile.beryllium.querytask.RevocationManager;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.lanretro.starmobile.beryllium.stubs.StandInReputationService;
import com.lanretro.starmobile.beryllium.util.PreferenceStore;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.robolectric.Shadows.shadowOf;

/**
 * Shared by the tests: resets the library's singletons, which outlive Robolectric's fresh
 * application for each test, starts the stand-in service, and runs batch queries.
 */
final class TestSupport {
    static final String APKS = "src/test/resources/apks/";
    static final String ALPHA = APKS + "com.example.alpha.apk";
    static final String BETA = APKS + "com.example.beta.apk";
    static final String GAMMA = APKS + "com.example.gamma.apk";

    private static Path dataFile;

    private TestSupport() {
    }

    /** Called first in each test, before the library is touched. */
    static Context freshContext() throws Exception {
        for (Class<?> type : Arrays.asList(ClientSettings.class, PreferenceStore.class,
                ReputationDatabaseHelper.class, RevocationManager.class, RepuFormatVersions.class)) {
            setStatic(type, "instance", null);
        }
        for (String version : Arrays.asList("fixedVersion", "liveUpdateVersion", "latestQueriedVersion")) {
            setStatic(RepuFormatVersions.class, version, 0);
        }
        NetworkRetryPolicy.resetFailureCount();
        Field cookies = CookieRegistry.class.getDeclaredField("activeCookies");
        cookies.setAccessible(true);
        ((Set) cookies.get(null)).clear();
        return RuntimeEnvironment.getApplication();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the stand-in service on a free port and points the library at it. */
    static StandInReputationService startService(Context context, String data, int maxFiles) throws IOException {
        dataFile = Files.createTempFile("reputations", ".txt");
        writeData(data);
        StandInReputationService service = StandInReputationService.start(0, dataFile, maxFiles);
        ClientSettings.getInstance(context).setSetting(1, service.url());
        return service;
    }

    /** Replaces the data file of the service started last; its next answer reads it. */
    static void writeData(String data) throws IOException {
        Files.write(dataFile, data.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * A service that answers every request with the given status and no body, and records the URI
     * of each request.
     */
    static List<String> startScriptedService(Context context, final int status) throws IOException {
        return startScriptedService(context, status, new CountDownLatch(0));
    }

    /** As above, but each request waits for the latch before it is answered. */
    static List<String> startScriptedService(Context context, final int status, final CountDownLatch answer)
            throws IOException {
        final List<String> uris = Collections.synchronizedList(new ArrayList<String>());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                uris.add(exchange.getRequestURI().toString());
                exchange.getRequestBody().readAllBytes();
                try {
                    answer.await();
                } catch (InterruptedException e) {
                    throw new IOException(e);
                }
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            }
        });
        server.start();
        ClientSettings.getInstance(context).setSetting(1, "http://127.0.0.1:" + server.getAddress().getPort());
        return uris;
    }

    static String sha2Hex(String path) throws Exception {
        return DigestUtils.toHex(DigestUtils.digestOfPath(path));
    }

    static byte[] sha256(byte[] bytes) throws Exception {
        return MessageDigest.getInstance("SHA-256").digest(bytes);
    }

    /** The signing certificate of a test APK, DER-encoded. */
    static byte[] certificate(String apk) throws Exception {
        try (ZipFile zip = new ZipFile(apk)) {
            ZipEntry block = zip.getEntry("META-INF/" + (apk.equals(GAMMA) ? "TWO" : "ONE") + ".RSA");
            return CertificateFactory.getInstance("X.509").generateCertificates(zip.getInputStream(block))
                    .iterator().next().getEncoded();
        }
    }

    /** The encoded public key of a test APK's signer. */
    static byte[] publicKey(String apk) throws Exception {
        return CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate(apk))).getPublicKey().getEncoded();
    }

    /** The SHA-256 of a test APK's signer key, as a revocation rule names the signer. */
    static byte[] signerSha2(String apk) throws Exception {
        return sha256(publicKey(apk));
    }

    /** Installs an app signed with alpha's certificate in Robolectric's package manager. */
    static PackageInfo installApp(Context context) throws Exception {
        PackageInfo info = new PackageInfo();
        info.packageName = "com.example.installed";
        info.versionName = "1.0";
        info.signatures = new Signature[]{new Signature(certificate(ALPHA))};
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = info.packageName;
        shadowOf(context.getPackageManager()).installPackage(info);
        return info;
    }

    static FileInfoImpl apkFile(String path) {
        FileInfoImpl file = new FileInfoImpl();
        file.set(1, path);
        file.set(6, "host " + path);
        return file;
    }

    /**
     * Runs a batch query and returns each file's outcome: its reputation, or the word "failure" or
     * "cancelled". Fails on a second outcome for a file.
     */
    static Map<FileInfo, Object> query(Beryllium beryllium, FileInfo... files) throws InterruptedException {
        final Map<FileInfo, Object> outcomes = new HashMap<FileInfo, Object>();
        final CountDownLatch done = new CountDownLatch(files.length);
        FileReputationInputImpl input = new FileReputationInputImpl();
        input.setFileInfos(new ArrayList<FileInfo>(Arrays.asList(files)));
        beryllium.queryFileReputation(input, new FileReputationCallback() {
            @Override
            public void onSuccess(FileInfo fileInfo, FileReputation reputation) {
                record(fileInfo, reputation);
            }

            @Override
            public void onFailure(FileInfo fileInfo) {
                record(fileInfo, "failure");
            }

            @Override
            public void onCancelled(FileInfo fileInfo) {
                record(fileInfo, "cancelled");
            }

            private synchronized void record(FileInfo fileInfo, Object outcome) {
                if (outcomes.put(fileInfo, outcome) != null) {
                    throw new AssertionError("second outcome for " + fileInfo.get(6));
                }
                done.countDown();
            }
        });
        if (!done.await(30, TimeUnit.SECONDS)) {
            throw new AssertionError("not every file got an outcome: " + outcomes.values());
        }
        return outcomes;
    }

    /** The result code of each file's reputation, in the order of the files. */
    static List<Object> codes(Map<FileInfo, Object> outcomes, FileInfo... files) {
        List<Object> codes = new ArrayList<Object>();
        for (FileInfo file : files) {
            Object outcome = outcomes.get(file);
            codes.add(outcome instanceof FileReputation ? ((FileReputation) outcome).get(1) : outcome);
        }
        return codes;
    }
}
