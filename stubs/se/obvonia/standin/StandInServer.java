// Stands in for the MobiTime server that the app reaches at https://d<i>.<basehost>/cgi/...: an HTTPS server on
// this machine's loopback that decodes each request as the app's request code encodes it and encodes its answer
// from the data set in stubs/standin/data.json as the app's model code reads it. It reads each request line as
// the app sends it (a raw '|' in the query included, as the MobiTime server takes it) and answers one request a
// connection, one request at a time.
package se.obvonia.standin;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import se.obvonia.util.ByteArrayOutput;
import se.obvonia.util.ProtocolBufferOutput;
import se.obvonia.util.RandomUtils;
import se.obvonia.util.StringUtils;
import se.obvonia.util.XUtils;

public class StandInServer {

    public static final String HOST = "mobitime.test";
    static final String DIR = "stubs/standin/";
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final int READ_TIMEOUT = 30000;

    // The key pair behind the app's res/raw/pub (FetchKeySpecsTask); the private half stays here
    static final BigInteger MODULUS = new BigInteger(""
            + "ee9f0f5964d7c51a439be34719c5711ed5d78da4970186653d0be52fc52bca5c0029e4b3f7e1247987e4e6d711df6d1e1dae408c4af6ce44690af1deef8efeb1"
            + "8175fc616d3e9d8993e8216069947f46e4797648bbf417d45d0641c0a67302eab6eb6d8fc68503ba366b5260643663e94c72cb02b0caa934f81c8c024acd86fd"
            + "a06fa2042be075132b94e6a1b434f5bf0399406523fc64e4d9c1248616d0feee5e1254814cd791556817c89fb3d26a88d939dd43cccc940b3fb9f6f47dcb0d70"
            + "d19c58683d161eedb97cf47ad40877edf804a9e262b454ea60a1c199ec91cb4ebc87d4b7931f19506ace4e9df4a810fd65acf49a1275ea4bca46f6bf009d5f93", 16);
    static final BigInteger PRIVATE_EXPONENT = new BigInteger(""
            + "584dc373dce61e5a284fdd6d17e3e1873c325f07dc1be3dcbe191350b8c20a4a3e83424fb938f77303ef98df590d5a078d8b48f6c1dd109aef566e0886955fba"
            + "5782ce894d50a122e2f9c1b4388e0c05b392214c2c45d9b5ac511eef0889c23812c60fcee7739cdc01bc7889143cae7f8cdb6436142f832b876fa4fe4a2941bd"
            + "0de778489388d135b7610184544b81640f6ca222c0fe04169f295907c08fecb03dd7a1c69dc01353cd47fbc8d8d5da80933612cdbb9a5e523a91f4800bc55d48"
            + "12473876b151781188fc3d5a6f90a14eb6c67e0e13945e5e3c6131e81bd28d50deb4687c6666028d3c583edba782a607cf4c024e7cfac8e744cbabca3e761ad9", 16);
    private static final BigInteger PUBLIC_EXPONENT = BigInteger.valueOf(65537);

    interface Endpoint {
        byte[] answer(Map<String, String> query, byte[] body) throws Exception;
    }

    static class Failure extends Exception {
        final int code;

        Failure(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private final ServerSocket server;
    private final Map<String, Endpoint> endpoints = new HashMap<>();
    public final PersonalData personalData;
    public final Payments payments;
    public final Tickets tickets;
    public final InvoiceCompanies invoiceCompanies;
    public final TicketTypes ticketTypes;
    public final StopAreas stopAreas;

    private StandInServer(StandInData data) throws IOException, GeneralSecurityException {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "server.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        server = tls.getServerSocketFactory().createServerSocket(0, 0, InetAddress.getByName("127.0.0.1"));

        ProgramInfo programInfo = new ProgramInfo(data);
        endpoints.put("/cgi/mtc/pi", programInfo::answer);
        endpoints.put("/cgi/mtc/res", programInfo.resources::answer);
        ticketTypes = new TicketTypes(data);
        ticketTypes.register(programInfo.resources);
        Deviations deviations = new Deviations(data);
        endpoints.put("/cgi/mtc/devs", deviations::answer);
        UserAccounts userAccounts = new UserAccounts(data);
        endpoints.put("/cgi/mtc/ua", userAccounts::answer);
        stopAreas = new StopAreas(data);
        endpoints.put("/cgi/mtc/s", stopAreas::search);
        endpoints.put("/cgi/mtc/sall", stopAreas::nearest);
        endpoints.put("/cgi/mtc/sa", stopAreas::departures);
        endpoints.put("/cgi/mtc/sad", stopAreas::lineDepartures);
        endpoints.put("/cgi/stopareas", stopAreas::list);
        Timetables timetables = new Timetables(data);
        endpoints.put("/cgi/mtc/ttb", timetables::browse);
        endpoints.put("/cgi/mtc/tts", timetables::byStopArea);
        endpoints.put("/cgi/point", (query, body) -> deviations.point(query, timetables));
        Journeys journeys = new Journeys(data);
        journeys.register(programInfo.resources);
        endpoints.put("/cgi/mtc/jpq", journeys::answer);
        endpoints.put("/cgi/mtc/jmp", journeys::path);
        endpoints.put("/cgi/mtc/vhcls", (query, body) -> stopAreas.vehicles(query, journeys));
        Ptic ptic = new Ptic();
        endpoints.put("/cgi/mtc/ptic", ptic::answer);
        personalData = programInfo.personalData;
        endpoints.put("/cgi/mtc/atres", personalData::agree);
        endpoints.put("/cgi/mtc/spd", personalData::send);
        endpoints.put("/cgi/mtc/dpd", personalData::delete);
        tickets = new Tickets(data, ptic);
        Rtms rtms = new Rtms(data, journeys, userAccounts, tickets, "https://d0." + getBaseHost());
        endpoints.put("/cgi/mtc/rtms", rtms::answer);
        BookingPage bookingPage = new BookingPage(rtms);
        endpoints.put(BookingPage.PATH, bookingPage::form);
        endpoints.put(BookingPage.RETURN_PATH, bookingPage::book);
        payments = new Payments(data, ptic, tickets, "https://d0." + getBaseHost(), rtms);
        endpoints.put("/cgi/klarna.payments", payments::klarnaPage);
        invoiceCompanies = new InvoiceCompanies(data, ptic);
    }

    /** Starts a stand-in server on a free loopback port; getBaseHost() names it for the app's "basehost" property. */
    public static StandInServer start() {
        try {
            StandInServer standIn = new StandInServer(StandInData.load());
            Thread thread = new Thread(standIn::serve, "StandInServer");
            thread.setDaemon(true);
            thread.start();
            return standIn;
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException("Cannot start the stand-in server", e);
        }
    }

    public String getBaseHost() {
        return HOST + ":" + server.getLocalPort();
    }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // closed already
        }
    }

    private void serve() {
        while (!server.isClosed()) {
            try {
                Socket connection = server.accept();
                new Thread(() -> exchange(connection), "StandInServer exchange").start();
            } catch (IOException e) {
                // stop() closed the server
            }
        }
    }

    private void exchange(Socket connection) {
        try (Socket open = connection) {
            open.setSoTimeout(READ_TIMEOUT);
            handle(new DataInputStream(new BufferedInputStream(open.getInputStream())), open.getOutputStream());
        } catch (IOException e) {
            // the app gave up on the request
        }
    }

    // Reads "<method> <path>[?<query>] HTTP/1.1", the headers and a Content-Length body, and writes the answer
    private void handle(DataInputStream in, OutputStream out) throws IOException {
        String[] request = line(in).split(" ");
        int length = 0;
        for (String header = line(in); !header.isEmpty(); header = line(in)) {
            if (header.toLowerCase(Locale.ROOT).startsWith("content-length:")) {
                length = Integer.parseInt(header.substring(header.indexOf(':') + 1).trim());
            }
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String target = request.length > 1 ? request[1] : "";
        int queryStart = target.indexOf('?');
        String path = queryStart < 0 ? target : target.substring(0, queryStart);
        int code = 200;
        byte[] answer;
        try {
            Endpoint endpoint = endpoints.get(path);
            if (endpoint == null) {
                throw new Failure(404, "Unknown path: " + path);
            }
            answer = answer(endpoint, query(queryStart < 0 ? null : target.substring(queryStart + 1)), body);
        } catch (Failure e) {
            code = e.code;
            answer = error(code, e.getMessage());
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            code = 400;
            answer = error(code, "Malformed request: " + e);
        } catch (Exception e) {
            code = 500;
            answer = error(code, e.toString());
        }
        String type = answer.length > 0 && answer[0] == '<' ? "text/html; charset=utf-8" : "application/x-protobuf";
        out.write(("HTTP/1.1 " + (code < 600 ? code : 400) + (code == 200 ? " OK" : " Error") + "\r\n"
                + "Content-Type: " + type + "\r\nContent-Length: " + answer.length + "\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.write(answer);
        out.flush();
    }

    // One request at a time, as the connections' threads read them
    private synchronized byte[] answer(Endpoint endpoint, Map<String, String> query, byte[] body) throws Exception {
        return endpoint.answer(query, body);
    }

    private static String line(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int c = in.read(); c != '\n'; c = in.read()) {
            if (c < 0) {
                throw new EOFException();
            }
            line.append((char) c);
        }
        return line.toString().trim();
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] keyValue = pair.split("=", 2);
                if (keyValue.length == 2) {
                    query.merge(keyValue[0], StringUtils.urlDecode(keyValue[1]), (first, next) -> first + "\n" + next);
                }
            }
        }
        return query;
    }

    /** The values of a parameter that the query repeats, in their order. */
    static String[] values(Map<String, String> query, String name) {
        String value = query.get(name);
        return value == null ? new String[0] : value.split("\n");
    }

    // A MobiTimeErrorMessage, which XConnector turns into its exception
    private static byte[] error(int code, String message) {
        ProtocolBufferOutput error = new ProtocolBufferOutput();
        error.write(1, code);
        error.write(4, message);
        return error.toByteArray();
    }

    /** Decrypts what the app encrypted with XUtils.publicEncryptNew and the public key in res/raw/pub. */
    static byte[] decrypt(byte[] body) throws Exception {
        return XUtils.decryptNew(KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(MODULUS, PRIVATE_EXPONENT)), body);
    }

    /** Encrypts with the private key in the form XUtils.publicDecrypt reads. */
    static byte[] encrypt(byte[] data) throws GeneralSecurityException {
        Cipher aes = Cipher.getInstance("AES/CFB8/NoPadding");
        int blockSize = aes.getBlockSize();
        byte[] key = new byte[16];
        byte[] prefixed = new byte[blockSize + data.length];
        RandomUtils.getSecureRandom().nextBytes(key);
        RandomUtils.getSecureRandom().nextBytes(prefixed);
        System.arraycopy(data, 0, prefixed, blockSize, data.length);
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(new byte[blockSize]));

        ByteArrayOutput keyBlock = new ByteArrayOutput();
        keyBlock.writeUPacked(XUtils.RSA_VERSION);
        keyBlock.writePCountedByteArray(MessageDigest.getInstance("SHA-256").digest(data));
        keyBlock.writePCountedByteArray(key);
        Cipher rsa = Cipher.getInstance("RSA");
        rsa.init(Cipher.ENCRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new RSAPrivateKeySpec(MODULUS, PRIVATE_EXPONENT)));

        ByteArrayOutput out = new ByteArrayOutput();
        out.writePCountedByteArray(rsa.doFinal(keyBlock.toByteArray()));
        out.writeByteArray(aes.doFinal(prefixed));
        return out.toByteArray();
    }

    /** Writes the app's res/raw/pub (the public half of the key pair) and res/raw/pi (the program info it falls back on). */
    public static void main(String[] args) throws Exception {
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new RSAPublicKeySpec(MODULUS, PUBLIC_EXPONENT));
        Files.write(Paths.get("src/main/res/raw/pub"), XUtils.getByteArrayOutput(key).toByteArray());
        Files.write(Paths.get("src/main/res/raw/pi"), new ProgramInfo(StandInData.load()).encode(null, false));
    }
}
