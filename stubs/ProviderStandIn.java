// Stand-in for the remote XML content provider that the adaptors talk to: a small HTTP service on the JDK's
// own server, bound to 127.0.0.1, that computes each answer from the request and from the users, folders and
// articles in stubs/provider-data.txt. It prints a line for each request it serves.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public class ProviderStandIn {

  static final String DATA = "stubs/provider-data.txt";

  /** Takes the port to listen on, 0 for any free one */
  public static void main(String[] args) throws IOException {
    HttpServer server = start(Integer.parseInt(args[0]), System.out);
    System.out.println("provider stand-in on http://127.0.0.1:" + server.getAddress().getPort());
  }

  /** Starts the stand-in on pPort, printing each request it serves to pLog */
  public static HttpServer start(int pPort, PrintStream pLog) throws IOException {
    Map<String, String> users = new HashMap<>();
    Map<String, String> folders = new LinkedHashMap<>();
    List<String[]> articles = new ArrayList<>();
    for (String line : Files.readAllLines(Paths.get(DATA), StandardCharsets.UTF_8)) {
      String[] f = line.split("\\|");
      if (f[0].equals("user")) users.put(f[1], f[2]);
      else if (f[0].equals("folder")) folders.put(f[1], f[2]);
      else if (f[0].equals("article")) articles.add(f);
    }
    Set<String> sessions = ConcurrentHashMap.newKeySet();

    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", pPort), 0);
    server.createContext("/", exchange -> {
      pLog.println(exchange.getRequestURI());
      Map<String, String> q = query(exchange.getRequestURI().getRawQuery());
      String path = exchange.getRequestURI().getPath();
      String sid = q.get("SESSION_ID");
      String user = q.get("USER_ID");
      String xml;
      if (path.equals("/login")) {
        if (users.containsKey(user) && users.get(user).equals(q.get("PASSWORD"))) {
          sid = UUID.randomUUID().toString();
          sessions.add(sid);
          xml = "<provider><status>0</status><sid>" + sid + "</sid></provider>";
        } else {
          xml = "<provider><status>401</status><reason>unknown user or wrong password</reason></provider>";
        }
      } else if (sid != null ? !sessions.contains(sid) : user != null && !users.containsKey(user)) {
        xml = "<provider error=\"unknown session or user\"/>";
      } else if (path.equals("/categories")) {
        xml = folders.entrySet().stream()
            .map(e -> "<folder id=\"" + esc(e.getKey()) + "\" title=\"" + esc(e.getValue()) + "\"/>")
            .collect(Collectors.joining("", "<provider>", "</provider>"));
      } else if (path.equals("/headlines")) {
        List<String> chosen = Arrays.asList(q.getOrDefault("FOLDER_ID", "").split(","));
        List<String> seen = Arrays.asList(q.getOrDefault("BOOKMARKS", "").split(","));
        xml = articles.stream().filter(a -> chosen.contains(a[2]) && !seen.contains(a[3]))
            .sorted(Comparator.comparing((String[] a) -> Long.parseLong(a[3])).reversed())
            .limit(Long.parseLong(q.getOrDefault("NUM_HEADLINES", "" + Long.MAX_VALUE)))
            .map(a -> element("headline", a, ""))
            .collect(Collectors.joining("", "<provider>", "</provider>"));
      } else if (path.equals("/article")) {
        xml = articles.stream().filter(a -> a[1].equals(q.get("ARTICLE_ID")))
            .map(a -> "<provider>" + element("article", a, "<body>" + esc(a[5]) + "</body>") + "</provider>")
            .findFirst().orElse("<provider error=\"unknown article\"/>");
      } else {
        xml = "<provider error=\"unknown request\"/>";
      }
      answer(exchange, xml);
    });
    server.start();
    return server;
  }

  static String element(String pName, String[] pArticle, String pBody) {
    return "<" + pName + " id=\"" + esc(pArticle[1]) + "\" folder=\"" + esc(pArticle[2]) + "\" modified=\""
        + esc(pArticle[3]) + "\"><title>" + esc(pArticle[4]) + "</title>" + pBody + "</" + pName + ">";
  }

  static String esc(String pText) {
    return pText.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
  }

  static Map<String, String> query(String pRawQuery) throws IOException {
    Map<String, String> q = new HashMap<>();
    for (String pair : (pRawQuery == null ? "" : pRawQuery).split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
    }
    return q;
  }

  static void answer(HttpExchange pExchange, String pXml) throws IOException {
    byte[] bytes = pXml.getBytes(StandardCharsets.UTF_8);
    pExchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
    pExchange.sendResponseHeaders(200, bytes.length);
    pExchange.getResponseBody().write(bytes);
    pExchange.close();
  }
}
