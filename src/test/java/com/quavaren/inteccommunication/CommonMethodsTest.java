package com.quavaren.inteccommunication;

import static org.junit.Assert.assertEquals;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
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
      exchange.sendResponseHeaders(200, -1);
      exchange.close();
    });
    server.start();
    try {
      CommonMethods.uploadBitMapFile("http://127.0.0.1:" + server.getAddress().getPort() + "/images", "aGVs\nbG8=", app);
      waitFor(() -> received.get() != null);
      assertEquals("POST application/json; charset=utf-8 {\"image\":\"aGVsbG8=\"}", received.get());
    } finally {
      server.stop(0);
    }
  }
}
