/*
 * Stand-in for the application server's FileEdit servlet, which can't be had here: the JDK's HTTP
 * server on 127.0.0.1 at /servlet/FileEdit, keeping each session's files in a folder as
 * TOKEN.contents (the document), TOKEN.details (its details line) and TOKEN.committed (the
 * document committed back). A session is named by its token: the X-token header, or the t query
 * parameter of c=clear. Each request is printed on one line.
 *
 * Usage: standin.FileEditServlet PORT FOLDER
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

/**
 * The FileEdit servlet.
 */
public class FileEditServlet {

  /**
   * @param args the port and the sessions' folder.
   * @throws IOException when the server can't start.
   */
  public static void main(String[] args) throws IOException {
    start(Integer.parseInt(args[0]), Paths.get(args[1]));
  }

  /**
   * @param port the port, 0 for any free one.
   * @param folder the sessions' folder.
   * @return the running server.
   * @throws IOException when the server can't start.
   */
  public static HttpServer start(int port, Path folder) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/servlet/FileEdit", exchange -> {
      try {
        serve(exchange, folder);
      } finally {
        exchange.close();
      }
    });
    server.start();
    System.out.println("servlet: listening on " + server.getAddress().getPort());
    return server;
  }

  private static void serve(HttpExchange exchange, Path folder) throws IOException {
    String query = exchange.getRequestURI().getRawQuery();
    if ("POST".equals(exchange.getRequestMethod())) {
      query = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }
    Map<String, String> params = new HashMap<String, String>();
    for (String pair : (query == null ? "" : query).split("&")) {
      String[] nameValue = pair.split("=", 2);
      params.put(URLDecoder.decode(nameValue[0], "UTF-8"),
        nameValue.length > 1 ? URLDecoder.decode(nameValue[1], "UTF-8") : "");
    }
    String command = params.get("c");
    String token = "clear".equals(command) ? params.get("t") : exchange.getRequestHeaders().getFirst("X-token");
    Path contents = folder.resolve(token + ".contents");
    Path details = folder.resolve(token + ".details");
    byte[] answer;
    if ("clear".equals(command) && token != null) {
      Files.deleteIfExists(contents);
      Files.deleteIfExists(details);
      answer = "CLEARED".getBytes(StandardCharsets.UTF_8);
    } else if (token == null || !Files.exists(contents) && !Files.exists(details)) {
      answer = null;
    } else if ("ct".equals(command)) {
      answer = Files.readAllBytes(contents);
    } else if ("dt".equals(command)) {
      answer = Files.readAllLines(details, StandardCharsets.UTF_8).get(0).getBytes(StandardCharsets.UTF_8);
    } else if ("tg".equals(command)) {
      try {
        Files.write(folder.resolve(token + ".committed"), Base64.getDecoder().decode(params.get("contents")));
        answer = "COMMIT_SUCCESS".getBytes(StandardCharsets.UTF_8);
      } catch (IllegalArgumentException | NullPointerException e) {
        answer = "COMMIT_FAILED".getBytes(StandardCharsets.UTF_8);
      }
    } else {
      answer = null;
    }
    int status = answer == null ? 404 : 200;
    System.out.println("servlet: " + exchange.getRequestMethod() + " c=" + command
      + ("tg".equals(command) && "true".equals(params.get("tp")) ? " final" : "") + " token " + token + " -> "
      + (answer == null ? status : command.endsWith("t") ? answer.length + " bytes"
        : new String(answer, StandardCharsets.UTF_8)));
    exchange.sendResponseHeaders(status, answer == null ? -1 : answer.length);
    if (answer != null) {
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(answer);
      }
    }
  }
}
