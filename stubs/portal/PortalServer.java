/*
 * Stand-in for the company portal that the app talks to (CommonMethods.appUrl), which can't be had
 * here. It serves the portal's protocol from the state it holds: the accounts it was started with,
 * the passwords they change, feedback, tones, declines, push tokens and job images (stored under
 * the job in a folder). Values arrive escaped by CommonMethods.ReplaceSpecialChar; it undoes that
 * where it stores or compares them. It binds to 127.0.0.1 and prints a line for each call.
 *
 * Run alone: java stubs/portal/PortalServer.java PORT user:password:techid:name ...
 */
package portal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PortalServer {
  /** ReplaceSpecialChar's escapes: each character, then what stands for it. */
  private static final String[] ESCAPES = {
    "#", "1hash1", "*", "1star1", "(", "1brac1", ")", "1fbrac1", "!", "1ex1", "@", "1at1",
    "$", "1doll1", "%", "1per1", "^", "1arr1", "&", "1and1", "=", "1equal1", "_", "1und1",
    "-", "1hi1", "{", "1lcur1", "}", "1rcur1", "[", "1lsqr1", "]", "1rsqr1", ";", "1col1",
    ":", "1semi1", "<", "1less1", ">", "1great1", ".", "1dot1", ",", "1comma1", "/", "1slash1",
    "?", "1quest1", "|", "1pipe1", "`", "1til1", "~", "1tilt1", " ", "1space1"};
  private static final Set<String> PAGES = Set.of("home.aspx", "LogRequest.aspx", "notification.htm",
      "teamnotification.htm", "Chat.html", "received_chat.html");

  /** A tech's account; the portal changes its password. */
  public static class Account {
    public final String user, techId, name;
    public volatile String password;

    Account(String user, String password, String techId, String name) {
      this.user = user;
      this.password = password;
      this.techId = techId;
      this.name = name;
    }
  }

  /** Accounts by tech id, and what the portal stored for each tech id. */
  public final Map<String, Account> accounts = new LinkedHashMap<>();
  public final Map<String, List<String>> feedback = new ConcurrentHashMap<>();
  public final Map<String, String> tones = new ConcurrentHashMap<>();
  public final Map<String, String> tokens = new ConcurrentHashMap<>();
  public final Set<String> declined = ConcurrentHashMap.newKeySet();
  /** Job images: uploads/JOBID/NAME. */
  public final Path uploads;
  private final HttpServer server;

  /** Starts the portal on 127.0.0.1 (port 0: any free port) with accounts "user:password:techid:name". */
  public PortalServer(int port, String... accountSpecs) throws IOException {
    for (String spec : accountSpecs) {
      String[] a = spec.split(":", 4);
      accounts.put(a[2], new Account(a[0], a[1], a[2], a[3]));
    }
    uploads = Files.createTempDirectory("portal-uploads");
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/AndroidApp.aspx", this::app);
    server.createContext("/androidpublic/", this::page);
    server.start();
  }

  public static void main(String[] args) throws IOException {
    PortalServer portal = new PortalServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
    System.out.println("portal stand-in at " + portal.url() + ", job images in " + portal.uploads);
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort();
  }

  public void stop() {
    server.stop(0);
  }

  /** GET/POST /AndroidApp.aspx?id=N&...: the app's calls, answered in plain text. */
  private void app(HttpExchange ex) throws IOException {
    Map<String, String> q = query(ex);
    Account tech = accounts.get(q.get("tid"));
    String reply = "no";
    if ("9090".equals(q.get("id"))) {
      for (Account a : accounts.values()) {
        if (a.user.equals(q.get("un")) && a.password.equals(q.get("pw"))) {
          reply = a.techId + "|" + a.name;
        }
      }
    } else if (tech != null) {
      switch (q.get("id")) {
        case "9097":
          if (!tech.password.equals(q.get("op"))) {
            reply = "not";
          } else if (tech.password.equals(q.get("np"))) {
            reply = "other";
          } else {
            tech.password = q.get("np");
            reply = "success";
          }
          break;
        case "9080":
          feedback.computeIfAbsent(tech.techId, k -> new CopyOnWriteArrayList<>()).add(q.get("msg"));
          reply = "success";
          break;
        case "9073":
          tones.put(tech.techId, q.get("tone"));
          reply = "success";
          break;
        case "9094":
          declined.add(tech.techId);
          reply = "success";
          break;
        case "9091":
          tokens.put(tech.techId, q.get("rid"));
          reply = "success";
          break;
        case "9099":
          reply = upload(ex, q.get("jid"));
          break;
        default:
          break;
      }
    }
    System.out.println(ex.getRequestMethod() + " " + q + " -> " + reply);
    respond(ex, 200, "text/plain", reply);
  }

  /** The multipart part uploaded_file, stored under its job; answers the stored name. */
  private String upload(HttpExchange ex, String job) throws IOException {
    String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
    int at = type.indexOf("boundary=");
    if (at < 0) {
      return "no";
    }
    String boundary = "--" + type.substring(at + "boundary=".length()).split(";")[0].trim();
    // ISO-8859-1 keeps each byte as one char, so the file's bytes come back unchanged
    String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
    for (String part : body.split(Pattern.quote(boundary))) {
      int end = part.indexOf("\r\n\r\n");
      String headers = end < 0 ? "" : part.substring(0, end);
      Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
      if (headers.contains("name=\"uploaded_file\"") && file.find()) {
        String name = Paths.get(unescape(file.group(1))).getFileName().toString();
        String content = part.substring(end + 4);
        content = content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content;
        Path folder = Files.createDirectories(uploads.resolve(job));
        Files.write(folder.resolve(name), content.getBytes(StandardCharsets.ISO_8859_1));
        return name;
      }
    }
    return "no";
  }

  /** GET /androidpublic/PAGE: a small page naming the page, the tech and the chat. */
  private void page(HttpExchange ex) throws IOException {
    String page = ex.getRequestURI().getPath().substring("/androidpublic/".length());
    Map<String, String> q = query(ex);
    if (!PAGES.contains(page)) {
      respond(ex, 404, "text/plain", "no such page");
      return;
    }
    Account tech = accounts.get(q.get("tid"));
    System.out.println("GET " + page + " " + q);
    respond(ex, 200, "text/html", "<html><head><title>" + page + "</title></head><body><h1>" + page
        + "</h1><p>Tech: " + (tech == null ? "" : tech.name) + "</p><p>ChatID: " + q.get("ChatID")
        + "</p></body></html>");
  }

  /** The query's values, URL-decoded as any HTTP server does, then unescaped; a missing one reads as "". */
  private static Map<String, String> query(HttpExchange ex) {
    Map<String, String> q = new LinkedHashMap<>() {
      @Override
      public String get(Object key) {
        return getOrDefault(key, "");
      }
    };
    String raw = ex.getRequestURI().getRawQuery();
    for (String pair : raw == null ? new String[0] : raw.split("&")) {
      String[] kv = pair.split("=", 2);
      q.put(kv[0], kv.length > 1 ? unescape(URLDecoder.decode(kv[1], StandardCharsets.UTF_8)) : "");
    }
    return q;
  }

  /** Undoes ReplaceSpecialChar, reading left to right. */
  static String unescape(String s) {
    StringBuilder out = new StringBuilder();
    scan:
    for (int i = 0; i < s.length(); ) {
      for (int e = 0; e < ESCAPES.length; e += 2) {
        if (s.startsWith(ESCAPES[e + 1], i)) {
          out.append(ESCAPES[e]);
          i += ESCAPES[e + 1].length();
          continue scan;
        }
      }
      out.append(s.charAt(i++));
    }
    return out.toString();
  }

  private static void respond(HttpExchange ex, int status, String type, String text) throws IOException {
    byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    ex.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
    ex.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(bytes);
    }
  }
}
