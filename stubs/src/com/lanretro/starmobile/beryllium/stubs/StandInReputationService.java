/*
 * STAND-IN: this is not the cloud reputation service, which can't be had here. It is a small
 * HTTP server on loopback that speaks the query protocol (field numbers from the library's
 * proto.FieldNumbers) and answers from a data file that it reads again on each request; its
 * format is written at the top of stubs/reputations.txt.
 *
 * Run: StandInReputationService PORT DATA_FILE [MAX_FILES_PER_REQUEST]
 */
package com.lanretro.starmobile.beryllium.stubs;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;
import com.google.protobuf.WireFormat;
import com.lanretro.starmobile.beryllium.proto.FieldNumbers;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

public final class StandInReputationService {
    private final HttpServer server;
    private final Path dataFile;
    private final int maxFiles;
    /** The client ids that asked about each file, keyed by the file's sha2 hex or package name. */
    private final Map<String, Set<String>> askedBy = new HashMap<String, Set<String>>();
    private final AtomicInteger requestCount = new AtomicInteger();

    private StandInReputationService(int port, Path dataFile, int maxFiles) throws IOException {
        this.dataFile = dataFile;
        this.maxFiles = maxFiles;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/insight", this::handle);
        server.start();
    }

    /** Starts the service on loopback; port 0 takes a free port, maxFiles 0 sets no limit. */
    public static StandInReputationService start(int port, Path dataFile, int maxFiles) throws IOException {
        return new StandInReputationService(port, dataFile, maxFiles);
    }

    public static void main(String[] args) throws IOException {
        StandInReputationService service = start(Integer.parseInt(args[0]), Paths.get(args[1]),
                args.length > 2 ? Integer.parseInt(args[2]) : 0);
        System.out.println("Stand-in reputation service listening at " + service.url());
    }

    /** The URL to give the library as ClientSettings setting 1. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** How many queries have reached the service. */
    public int requestCount() {
        return requestCount.get();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            requestCount.incrementAndGet();
            Request request = Request.parse(exchange.getRequestBody());
            System.out.println("query with " + request.files.size() + " files, revocation sequence "
                    + request.revocationSequence);
            if (maxFiles > 0 && request.files.size() > maxFiles) {
                exchange.sendResponseHeaders(413, -1);
                return;
            }
            byte[] body = answer(request, Data.read(dataFile));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        } catch (IOException | NoSuchAlgorithmException | RuntimeException e) {
            System.out.println("bad request: " + e);
            exchange.sendResponseHeaders(400, -1);
        } finally {
            exchange.close();
        }
    }

    private synchronized byte[] answer(Request request, Data data) throws IOException, NoSuchAlgorithmException {
        boolean valid = request.clientId != null && request.clientId.length > 0;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        out.writeByteArray(FieldNumbers.RESPONSE_RESULT, message(o ->
                o.writeInt32(FieldNumbers.RESULT_CODE, valid ? 1 : 3)));
        for (FileQuery file : request.files) {
            String key = file.sha2 != null ? DigestUtils.toHex(file.sha2) : file.packageName;
            Set<String> clients = askedBy.computeIfAbsent(key, k -> new HashSet<String>());
            if (valid) {
                clients.add(DigestUtils.toHex(request.clientId));
            }
            Integer level = data.levels.get(key);
            byte[] signer = !file.signerKeys.isEmpty()
                    ? DigestUtils.newSha256Digest().digest(file.signerKeys.get(0))
                    : !file.signerKeySha2s.isEmpty() ? file.signerKeySha2s.get(0) : new byte[0];
            out.writeByteArray(FieldNumbers.RESPONSE_FILE_REPUTATION, message(o -> {
                o.writeInt32(FieldNumbers.REPUTATION_INDEX, file.index);
                o.writeInt32(FieldNumbers.REPUTATION_CLIENT_PREVALENCE, clients.size());
                o.writeInt32(FieldNumbers.REPUTATION_MATURITY_LEVEL, level == null ? 0 : level);
                o.writeByteArray(FieldNumbers.REPUTATION_SIGNER_KEY_SHA2, signer);
            }));
        }
        if (request.revocationSequence != null) {
            for (String[] revoke : data.revokes) {
                int sequence = Integer.parseInt(revoke[1]);
                if (sequence <= request.revocationSequence) {
                    continue;
                }
                byte[] rule = message(o -> {
                    if (!revoke[2].equals("-")) {
                        o.writeByteArray(FieldNumbers.RULE_PACKAGE_SHA2, DigestUtils.decodeHex(revoke[2]));
                    }
                    if (!revoke[3].equals("-")) {
                        o.writeString(FieldNumbers.RULE_PACKAGE_NAME, revoke[3]);
                    }
                    if (!revoke[4].equals("-")) {
                        o.writeByteArray(FieldNumbers.RULE_SIGNER_KEY_SHA2, DigestUtils.decodeHex(revoke[4]));
                    }
                });
                out.writeByteArray(FieldNumbers.RESPONSE_REVOKE_ENTRY, message(o -> {
                    o.writeInt32(FieldNumbers.REVOKE_SEQUENCE, sequence);
                    o.writeByteArray(FieldNumbers.REVOKE_RULE, rule);
                }));
            }
        }
        out.flush();
        return bytes.toByteArray();
    }

    private interface Writer {
        void write(CodedOutputStream out) throws IOException;
    }

    private static byte[] message(Writer writer) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        CodedOutputStream out = CodedOutputStream.newInstance(bytes);
        writer.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    /** The parts of a QueryRequest that the answer depends on. */
    private static final class Request {
        byte[] clientId;
        Integer revocationSequence;
        final List<FileQuery> files = new ArrayList<FileQuery>();

        static Request parse(InputStream body) throws IOException {
            Request request = new Request();
            CodedInputStream in = CodedInputStream.newInstance(body);
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case FieldNumbers.REQUEST_CLIENT_ID:
                        request.clientId = in.readByteArray();
                        break;
                    case FieldNumbers.REQUEST_REVOCATION_RULE_SEQUENCE:
                        request.revocationSequence = in.readInt32();
                        break;
                    case FieldNumbers.REQUEST_FILE_INFO:
                        request.files.add(FileQuery.parse(in.readByteArray()));
                        break;
                    default:
                        in.skipField(tag);
                }
            }
            return request;
        }
    }

    private static final class FileQuery {
        int index;
        byte[] sha2;
        String packageName;
        final List<byte[]> signerKeys = new ArrayList<byte[]>();
        final List<byte[]> signerKeySha2s = new ArrayList<byte[]>();

        static FileQuery parse(byte[] bytes) throws IOException {
            FileQuery file = new FileQuery();
            CodedInputStream in = CodedInputStream.newInstance(bytes);
            for (int tag = in.readTag(); tag != 0; tag = in.readTag()) {
                switch (WireFormat.getTagFieldNumber(tag)) {
                    case FieldNumbers.FILE_INDEX:
                        file.index = in.readInt32();
                        break;
                    case FieldNumbers.FILE_SHA2:
                        file.sha2 = in.readByteArray();
                        break;
                    case FieldNumbers.FILE_PACKAGE_NAME:
                        file.packageName = in.readString();
                        break;
                    case FieldNumbers.FILE_SIGNER_KEY:
                        file.signerKeys.add(in.readByteArray());
                        break;
                    case FieldNumbers.FILE_SIGNER_KEY_SHA2:
                        file.signerKeySha2s.add(in.readByteArray());
                        break;
                    default:
                        in.skipField(tag);
                }
            }
            return file;
        }
    }

    /** The data file's levels and revoke entries. */
    private static final class Data {
        final Map<String, Integer> levels = new HashMap<String, Integer>();
        final List<String[]> revokes = new ArrayList<String[]>();

        static Data read(Path file) throws IOException {
            Data data = new Data();
            for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
                String[] words = line.trim().split("\\s+");
                if (words[0].equals("level") && words.length == 3) {
                    data.levels.put(words[1], Integer.parseInt(words[2]));
                } else if (words[0].equals("revoke") && words.length == 5) {
                    data.revokes.add(words);
                }
            }
            return data;
        }
    }
}
