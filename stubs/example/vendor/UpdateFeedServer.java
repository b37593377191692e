/* Stand-in for the publisher's update feed at https://vendor.example/android-updates/<package>.json,
 * which these machines can't reach: an HTTPS server on this machine (127.0.0.1:443) that serves the
 * feed files of one folder (stubs/android-updates). vendor.example is pointed here by settings alone:
 * the JDK's jdk.net.hosts.file, and a trust store made at build time (pom.xml, src/test/net/hosts).
 * README.md names it. */
package example.vendor;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class UpdateFeedServer {
  private static HttpsServer server;
  private static volatile Path folder;

  private UpdateFeedServer() {}

  /**
   * Serves the files of feeds under /android-updates/. The server starts once a process, with the
   * key store named by the vendor.keystore property; a later call only changes the folder.
   */
  public static synchronized void serve(Path feeds) throws Exception {
    folder = feeds;
    if (server != null) return;
    char[] password = "changeit".toCharArray();
    KeyStore keys = KeyStore.getInstance("JKS");
    try (InputStream input = new FileInputStream(System.getProperty("vendor.keystore"))) {
      keys.load(input, password);
    }
    KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
    managers.init(keys, password);
    SSLContext tls = SSLContext.getInstance("TLS");
    tls.init(managers.getKeyManagers(), null, null);
    server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
    server.setHttpsConfigurator(new HttpsConfigurator(tls));
    server.createContext("/android-updates/", exchange -> {
      String name = exchange.getRequestURI().getPath().substring("/android-updates/".length());
      Path file = folder.resolve(name).normalize();
      boolean found = !name.contains("/") && file.startsWith(folder) && Files.isRegularFile(file);
      byte[] body = found ? Files.readAllBytes(file) : new byte[0];
      exchange.getResponseHeaders().set("Content-Type", "application/json");
      exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
      try (OutputStream output = exchange.getResponseBody()) {
        output.write(body);
      }
    });
    server.start();
  }
}
