/*
 * Stand-in for the browser's update server (the real one can't be had here).
 * Run: java stubs/UpdateStub.java PORT VERSION, then set 设置 → 更新地址 to http://<this machine>:PORT/update.json.
 * Any path but /download/ answers {"version": VERSION, "url": <download address on this server>, "notes": ...};
 * /download/yunnuo-VERSION.apk serves a small placeholder file.
 */
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class UpdateStub {
    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String version = args[1];
        HttpServer s = HttpServer.create(new InetSocketAddress(port), 0);
        s.createContext("/", x -> {
            String body, type = "application/json; charset=utf-8";
            if (x.getRequestURI().getPath().startsWith("/download/")) {
                body = "placeholder package of version " + version + "\n";
                type = "application/vnd.android.package-archive";
            } else {
                String host = x.getRequestHeaders().getFirst("Host");
                body = "{\"version\":\"" + version + "\",\"url\":\"http://" + (host == null ? "127.0.0.1:" + port : host)
                        + "/download/yunnuo-" + version + ".apk\",\"notes\":\"版本 " + version + " 的更新说明\"}";
            }
            byte[] b = body.getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", type);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        s.start();
        System.out.println("UpdateStub on port " + port + ", version " + version);
    }
}
