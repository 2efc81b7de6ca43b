package com.calvivia.messenger;

import io.socket.client.IO;
import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Starts the stand-in server of stubs/server on a free port of this machine and points the app at it
 * (the messenger.server setting that AppConfig.MAIN_SERVER reads). Call start() before any app class
 * is touched: every test class runs in a JVM of its own.
 */
public final class StandInServer {

    private static Process process;
    private static String base;

    private StandInServer() {
    }

    public static synchronized String start() throws Exception {
        if (process != null) {
            return base;
        }
        File root = new File(System.getProperty("user.dir"));
        ProcessBuilder builder = new ProcessBuilder("node", "server.js");
        builder.directory(new File(root, "stubs/server"));
        builder.environment().put("PORT", "0");
        builder.redirectErrorStream(true);
        process = builder.start();
        BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
        String line;
        while ((line = out.readLine()) != null && !line.startsWith("LISTENING ")) {
            System.out.println("[server] " + line);
        }
        if (line == null) {
            throw new IllegalStateException("the stand-in server did not start");
        }
        base = "http://127.0.0.1:" + line.substring("LISTENING ".length()).trim() + "/";
        Thread drain = new Thread(() -> {
            try {
                String l;
                while ((l = out.readLine()) != null) {
                    System.out.println("[server] " + l);
                }
            } catch (Exception ignored) {
            }
        });
        drain.setDaemon(true);
        drain.start();
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        System.setProperty("messenger.server", base);
        // The app's sockets, its peers' and those that ended tests left open share one HTTP client
        // in this JVM, whose default allows five open connections to one host: allow them all.
        Dispatcher dispatcher = new Dispatcher();
        dispatcher.setMaxRequestsPerHost(dispatcher.getMaxRequests());
        OkHttpClient client = new OkHttpClient.Builder().dispatcher(dispatcher).build();
        IO.setDefaultOkHttpCallFactory(client);
        IO.setDefaultOkHttpWebSocketFactory(client);
        return base;
    }

    public static String url(String path) {
        return base + path;
    }

    /** The last SMS that the server's SMS gateway sent to this number. */
    public static String smsText(String msisdn) throws Exception {
        return new JSONObject(get("stub/sms/" + msisdn)).getString("text");
    }

    /** The push messages that the server would have sent through Firebase to this device token. */
    public static JSONArray pushes(String token) throws Exception {
        return new JSONArray(get("stub/push/" + token));
    }

    public static String get(String path) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        return read(connection);
    }

    /** A form POST as the app sends it; uuid goes into the Authorization header when given. */
    public static JSONObject post(String path, String uuid, Map<String, String> form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
        if (uuid != null) {
            connection.setRequestProperty("Authorization", uuid);
        }
        StringBuilder body = new StringBuilder();
        for (Map.Entry<String, String> e : form.entrySet()) {
            if (body.length() > 0) {
                body.append('&');
            }
            body.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
        }
        try (OutputStream os = connection.getOutputStream()) {
            os.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(read(connection));
    }

    private static String read(HttpURLConnection connection) throws Exception {
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        }
    }
}
