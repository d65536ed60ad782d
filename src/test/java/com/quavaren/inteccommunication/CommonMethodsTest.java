/*
 * Tests CommonMethods.uploadBitMapFile end to end against a local HttpServer on a free port. The
 * handler records the method, content type and body it receives, then answers with a file name,
 * which the call must return.
 */
package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CommonMethodsTest extends PortalTestBase {

  @Test
  public void bitmapUploadPostsJsonThroughTheAppQueue() throws Exception {
    AtomicReference<String> received = new AtomicReference<>();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/images", exchange -> {
      received.set(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("Content-Type") + " "
          + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      byte[] reply = "img_7.jpg".getBytes(StandardCharsets.UTF_8);
      exchange.sendResponseHeaders(200, reply.length);
      exchange.getResponseBody().write(reply);
      exchange.close();
    });
    server.start();
    try {
      String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/images";
      // The upload runs on another thread so this thread stays free to idle the main looper in
      // waitFor, which is where Volley delivers its answer.
      Future<String> answer = CompletableFuture.supplyAsync(() -> CommonMethods.uploadBitMapFile(url, "aGVs\nbG8=", app));
      waitFor(answer::isDone);
      // The expected body is JSON with the newline removed from the string that was passed in.
      assertEquals("POST application/json; charset=utf-8 {\"image\":\"aGVsbG8=\"}", received.get());
      assertEquals("img_7.jpg", answer.get());
    } finally {
      server.stop(0);
    }
  }
}
