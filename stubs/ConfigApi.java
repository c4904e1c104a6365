// Stand-in for the app maker's config API server, which can't be had here.
// Run: java stubs/ConfigApi.java <port> <config.json>
// Answers GET /api.php on 127.0.0.1:<port> with the JSON of the config file, read anew on each
// request (AppConfig's fields: version_code, version, update_desc, download_url, privacy_url, msg,
// splash_ad, banner_ad, video_ad), and prints each request's query (app, os, v, appid, deviceinfo).
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;

public class ConfigApi {
  public static void main(String[] args) throws IOException {
    int port = Integer.parseInt(args[0]);
    Path config = Path.of(args[1]);
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/api.php", exchange -> {
      System.out.println("request: " + exchange.getRequestURI().getQuery());
      byte[] body = Files.readAllBytes(config);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    System.out.println("serving " + config + " on 127.0.0.1:" + port + "/api.php");
  }
}
