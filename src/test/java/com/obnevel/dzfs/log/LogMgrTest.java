/*
 * Checks LogMgr end to end against an HTTP server on loopback. Each test sends through LogMgr,
 * waits with drain until the single log worker is done, then reads the gunzipped bodies that the
 * server queued. Each payload is expected to be a JSON array whose first element holds headers and
 * the log JSON as a body string. The reply field makes posts count as sent or failed, and failed
 * ones are kept in log.txt inside a temporary folder.
 */
package com.obnevel.dzfs.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.obnevel.phoneInfo.PhoneInfo;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.zip.GZIPInputStream;

@RunWith(RobolectricTestRunner.class)
public class LogMgrTest {
    /**
     * The closing brace is left off so that each test can append fields such as accountId before
     * closing it.
     */
    private static final String SAMPLE_CLIENT_INFO = "{\"channelId\":\"1\",\"subChannelId\":\"2\",\"clientPlatForm\":\"5\","
            + "\"netType\":\"\",\"clientVersion\":\"ios_1.0.0_0\",\"phoneType\":\"iPhone 6 Plus (A1522/A1524)\","
            + "\"clientIp\":\"192.168.4.167\",\"imei\":\"\",\"imac\":\"02:00:00:00:00:00\",\"phoneOp\":\"中国联通\","
            + "\"sdkVersion\":\"2.0.0\"";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The gunzipped bodies that the loopback server received. */
    private final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    /**
     * Empty means 200 with no body, which counts as sent; any other text makes the post count as
     * failed.
     */
    private volatile String reply = "";
    private HttpServer server;
    private String serverAddress;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below; "/" also serves the
        // /log path.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                received.add(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            byte[] answer = reply.getBytes(StandardCharsets.UTF_8);
            // -1 tells HttpServer that no response body follows.
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        server.start();
        serverAddress = "http://127.0.0.1:" + server.getAddress().getPort() + "/log";
        LogMgr.initLogServerAddress(serverAddress);
        LogMgr.initClientInfo("1.0.0_1", "dzfs");
        LogMgr.initClientInfo(SAMPLE_CLIENT_INFO + "}");
        LogMgr.initLogSavePath(folder.getRoot().getPath());
        // Work that the init calls queued, such as resending kept lines, ends here so it cannot
        // land in a test's queue.
        drain();
    }

    @After
    public void tearDown() throws Exception {
        // Finishes queued sends before the server stops.
        drain();
        server.stop(0);
    }

    @Test
    public void typedSendPostsOnePayloadPerTypeWithItsIdAndValues() throws Exception {
        Map<String, String> otherInfo = new HashMap<>();
        for (eBILogType type : eBILogType.values()) {
            // A fresh map for each type, so the map left in otherInfo after the loop is one that
            // LogMgr received, and the assertion below expects logTime in it.
            otherInfo = new HashMap<>();
            otherInfo.put("optype", "t" + type.getLogId());
            LogMgr.sendLog(type, otherInfo);
        }
        drain();
        assertNotNull("logTime goes into the caller's map", otherInfo.get("logTime"));
        for (eBILogType type : eBILogType.values()) {
            // Bodies arrive in values() order because the single worker posts them in the order
            // they were submitted.
            JSONObject payload = new JSONArray(received.remove()).getJSONObject(0);
            assertEquals("1.0.0_1", payload.getJSONObject("headers").getString("versions"));
            assertEquals("dzfs", payload.getJSONObject("headers").getString("project"));
            JSONObject body = new JSONObject(payload.getString("body"));
            assertEquals(type.getLogId(), body.getInt("logId"));
            assertEquals("t" + type.getLogId(), body.getString("optype"));
            assertEquals("2.0.0", body.getString("sdkVersion"));
            assertTrue(body.getString("logTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        }
        assertTrue(received.isEmpty());
    }

    @Test
    public void clientInfoJoinsChannelAndAccountAndTakesTheDeviceIp() throws Exception {
        LogMgr.initClientInfo(SAMPLE_CLIENT_INFO + ",\"accountId\":\"42\"}");
        JSONObject body = sendAndReceiveBody();
        assertEquals("1_42", body.getString("regChannelId_uid"));
        String phoneIp = PhoneInfo.getSingleton().getPhoneIP();
        // The sample's clientIp is expected to be replaced by the device address; a null address
        // is dropped by Gson, so a missing key stands for null.
        assertEquals(phoneIp, body.has("clientIp") ? body.getString("clientIp") : null);

        LogMgr.initClientInfo(SAMPLE_CLIENT_INFO + ",\"accountId\":\"\"}");
        assertFalse(sendAndReceiveBody().has("regChannelId_uid"));
    }

    @Test
    public void stringSendReadsValuesAsTextAndDropsBadInput() throws Exception {
        // Type "3" is expected to select PatchFail, and the number 5 should come back as the text
        // "5".
        LogMgr.sendLog("3", "{\"a\":\"x\",\"n\":5}");
        drain();
        JSONObject body = bodyOf(received.remove());
        assertEquals(eBILogType.PatchFail.getLogId(), body.getInt("logId"));
        assertEquals("x", body.getString("a"));
        assertEquals("5", body.getString("n"));
        assertTrue(body.has("logTime"));

        // A non-numeric type, broken JSON and a null value are each expected to post nothing, so
        // the "9" send, as CrashLog, is the only body that arrives.
        LogMgr.sendLog("abc", "{\"a\":\"x\"}");
        LogMgr.sendLog("2", "{");
        LogMgr.sendLog("2", "{\"a\":null}");
        LogMgr.sendLog("9", "{\"a\":\"y\"}");
        drain();
        body = bodyOf(received.remove());
        assertEquals("y", body.getString("a"));
        assertEquals(eBILogType.CrashLog.getLogId(), body.getInt("logId"));
        assertTrue(received.isEmpty());
    }

    @Test
    public void failedPostIsKeptOnceAndResentByInitLogSavePath() throws Exception {
        File logFile = new File(folder.getRoot(), "log.txt");
        // The server still receives this post, but the non-empty reply marks it failed, so it is
        // expected as the only line of log.txt.
        reply = "error";
        LogMgr.sendLog("1", "{\"a\":\"kept\"}");
        drain();
        String kept = received.remove();
        assertEquals(List.of(kept), Files.readAllLines(logFile.toPath()));

        // The resend to a closed port fails, and the file must still hold one copy, not two.
        LogMgr.initLogServerAddress(closedAddress());
        LogMgr.initLogSavePath(folder.getRoot().getPath());
        drain();
        assertEquals(List.of(kept), Files.readAllLines(logFile.toPath()));

        reply = "";
        // Reachable again with an empty reply, so the resend succeeds and log.txt is emptied.
        LogMgr.initLogServerAddress(serverAddress);
        LogMgr.initLogSavePath(folder.getRoot().getPath());
        drain();
        assertEquals(kept, received.remove());
        assertEquals(0, logFile.length());
    }

    @Test
    public void reloadKeepsTheNewestNineteenDistinctLines() throws Exception {
        List<String> lines = new ArrayList<>();
        for (int i = 1; i <= 25; i++) {
            lines.add("entry " + i);
        }
        // Repeats the newest line, giving 26 lines of which 25 are distinct.
        lines.add("entry 25");
        Path logFile = new File(folder.getRoot(), "log.txt").toPath();
        Files.write(logFile, lines);
        LogMgr.initLogServerAddress(closedAddress());
        LogMgr.initLogSavePath(folder.getRoot().getPath());
        drain();
        // subList(6, 25) is entry 7 through entry 25: the newest 19 distinct lines, with entry 25
        // kept once.
        assertEquals(lines.subList(6, 25), Files.readAllLines(logFile));
    }

    @Test
    public void mainSendsTheSampleCrashLogAndTheWorkerThenEnds() throws Exception {
        // main is expected to read the server address from this property, which is cleared
        // afterwards so it doesn't affect other tests.
        System.setProperty("logServerAddress", serverAddress);
        try {
            LogMgr.main(new String[0]);
            drain();
        } finally {
            System.clearProperty("logServerAddress");
        }
        JSONObject body = bodyOf(received.remove());
        assertEquals(eBILogType.CrashLog.getLogId(), body.getInt("logId"));
        assertEquals("iPhone 6 Plus (A1522/A1524)", body.getString("phoneType"));
        assertEquals("exception_weak", body.getString("optype"));
        assertEquals("网络超时", body.getString("exception_reason"));
        // Longer than the 1-second keep-alive, so the idle core thread has timed out by the time
        // the pool size is checked.
        Thread.sleep(1500);
        assertEquals("the idle worker ends", 0, LogExecutor.getInstance().getPoolSize());
    }

    private JSONObject sendAndReceiveBody() throws Exception {
        LogMgr.sendLog(eBILogType.CrashLog, new HashMap<>());
        drain();
        return bodyOf(received.remove());
    }

    private static JSONObject bodyOf(String payload) throws Exception {
        return new JSONObject(new JSONArray(payload).getJSONObject(0).getString("body"));
    }

    /** Waits until every task submitted so far has run: the executor runs them in order. */
    private static void drain() throws Exception {
        LogExecutor.getInstance().submit(() -> { }).get();
    }

    private static String closedAddress() throws Exception {
        // The port is free when bound and closed on leaving the try, so nothing listens at the
        // returned address and connections to it are refused.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/log";
        }
    }
}
