package com.solveren.home;

import static com.solveren.home.Host.app;
import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** AskClient against a server that answers as each case sets. */
@RunWith(RobolectricTestRunner.class)
public class AskClientTest {
    private HttpServer server;
    private volatile int code;
    private volatile String reply, received;

    @Before public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/ask", x -> {
            received = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(code, code == 204 ? -1 : out.length);
            try (OutputStream os = x.getResponseBody()) { if (code != 204) os.write(out); }
        });
        server.start();
        Prefs.setServer(app(), "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After public void stopServer() { server.stop(0); }

    private String ask(String q, int code, String reply) throws InterruptedException {
        this.code = code;
        this.reply = reply;
        BlockingQueue<String> outcome = new ArrayBlockingQueue<>(2);
        AskClient.ask(app(), q, new AskClient.Cb() {
            public void onAnswer(String text) { outcome.add("answer:" + text); }
            public void onError() { outcome.add("error"); }
        });
        String first = outcome.poll(20, TimeUnit.SECONDS);
        assertNull(outcome.poll(200, TimeUnit.MILLISECONDS));
        return first;
    }

    @Test public void theQuestionArrivesWholeAndTheAnswerComesBackTrimmed() throws Exception {
        String q = "قال \"ازيك\" \\ يا لوجي";
        assertEquals("answer:تمام", ask(q, 200, "{\"answer\":\"  تمام \"}"));
        assertEquals(q, new JSONObject(received).getString("q"));
    }

    @Test public void onlyA200WithAnAnswerCounts() throws Exception {
        assertEquals("error", ask("س", 204, ""));
        assertEquals("error", ask("س", 500, "{\"answer\":\"لا\"}"));
        assertEquals("error", ask("س", 200, "{}"));
        assertEquals("error", ask("س", 200, "{\"answer\":\"   \"}"));
        assertEquals("error", ask("س", 200, "<html>"));
    }
}
