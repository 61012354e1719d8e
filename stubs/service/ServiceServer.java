// Stand-in for the service's own server, which can't be had here: the push API (trklnk, updateUser) and the
// talk uploads, on the JDK's built-in HTTP server, on loopback. It keeps and prints what it is told.
// Start (after mvn compile): java -cp target/classes service.ServiceServer [port] [upload folder]
package service;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import jalrero.com.hybridapp.dataservice.PushAPIService;
import jalrero.com.hybridapp.upload.GeoPictureUploader;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Records the push and upload calls it accepts on a loopback HTTP server, in its public
 * collections, and prints each one. The trklnk and updateUser handlers read a URL-encoded form
 * body, keep the trkcode or the deviceId-to-userId pair, and reply with a small JSON object
 * holding result and message. The three talk paths share one handler: it splits a multipart body
 * on its boundary and rejects the upload without a GHID field. Otherwise it writes each file part
 * and a fields.txt into a new numbered folder under the given one. Call start before use; url()
 * gives the base address, which main prints.
 */
public class ServiceServer {

    /** One upload as the server saved it. */
    public static class Upload {
        public final String path;
        public final Map<String, String> fields = new LinkedHashMap<String, String>();
        public final List<File> files = new ArrayList<File>();

        Upload(String path) {
            this.path = path;
        }
    }

    public final Map<String, String> users = new ConcurrentHashMap<String, String>();
    public final List<Long> trkcodes = new CopyOnWriteArrayList<Long>();
    public final List<Upload> uploads = new CopyOnWriteArrayList<Upload>();

    private final HttpServer server;
    private final File folder;

    public ServiceServer(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/" + PushAPIService.TRKLNK, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String trkcode = form(exchange).get("trkcode");
                if (trkcode == null) {
                    answer(exchange, 400, "fail", "trkcode missing");
                    return;
                }
                trkcodes.add(Long.parseLong(trkcode));
                System.out.println("trklnk trkcode=" + trkcode);
                answer(exchange, 200, "success", "trkcode " + trkcode);
            }
        });
        server.createContext("/" + PushAPIService.UPDATE_USER, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = form(exchange);
                String deviceId = form.get("deviceId");
                String userId = form.get("userId");
                if (deviceId == null || userId == null) {
                    answer(exchange, 400, "fail", "deviceId and userId needed");
                    return;
                }
                users.put(deviceId, userId);
                System.out.println("updateUser deviceId=" + deviceId + " userId=" + userId);
                answer(exchange, 200, "success", deviceId + " is " + userId);
            }
        });
        HttpHandler upload = new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                upload(exchange);
            }
        };
        server.createContext("/" + GeoPictureUploader.TALK_WRITE, upload);
        server.createContext("/" + GeoPictureUploader.TALK_MODIFY, upload);
        server.createContext("/" + GeoPictureUploader.TALK_MODIFY2, upload);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The base address to give the app as service.url. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    private void upload(HttpExchange exchange) throws IOException {
        String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        if (contentType == null || !contentType.contains("boundary=")) {
            answer(exchange, 400, "fail", "multipart/form-data needed");
            return;
        }
        // ISO-8859-1 keeps every byte as one char, so file bytes come back unchanged
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        String boundary = "--" + contentType.substring(contentType.indexOf("boundary=") + 9);

        Upload upload = new Upload(exchange.getRequestURI().getPath());
        File dir = new File(folder, "upload" + (uploads.size() + 1));
        Map<File, byte[]> files = new LinkedHashMap<File, byte[]>();
        for (String part : body.split(boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            byte[] content = part.substring(headerEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1);
            String name = attribute(headers, "name");
            String fileName = attribute(headers, "filename");
            if (fileName == null) {
                upload.fields.put(name, new String(content, StandardCharsets.UTF_8));
            } else {
                files.put(new File(dir, name + "_" + new File(fileName).getName()), content);
            }
        }
        if (upload.fields.get("GHID") == null) {
            answer(exchange, 400, "fail", "GHID missing");
            return;
        }
        dir.mkdirs();
        for (Map.Entry<File, byte[]> file : files.entrySet()) {
            Files.write(file.getKey().toPath(), file.getValue());
            upload.files.add(file.getKey());
        }
        StringBuilder fieldText = new StringBuilder();
        for (Map.Entry<String, String> field : upload.fields.entrySet()) {
            fieldText.append(field.getKey()).append('=').append(field.getValue()).append('\n');
        }
        Files.write(new File(dir, "fields.txt").toPath(), fieldText.toString().getBytes(StandardCharsets.UTF_8));
        uploads.add(upload);
        System.out.println("upload " + upload.path + " " + upload.fields + " files " + upload.files);
        answer(exchange, 201, "success", upload.files.size() + " files saved in " + dir);
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int start = headers.indexOf(key);
        if (start < 0) {
            return null;
        }
        start += key.length();
        return headers.substring(start, headers.indexOf('"', start));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void answer(HttpExchange exchange, int status, String result, String message) throws IOException {
        byte[] json = ("{\"result\":\"" + result + "\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, json.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(json);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        File folder = args.length > 1 ? new File(args[1]) : Files.createTempDirectory("uploads").toFile();
        ServiceServer server = new ServiceServer(port, folder);
        server.start();
        System.out.println("service.url=" + server.url());
        System.out.println("uploads are saved under " + folder);
    }
}
