// Stand-in for the server that collects diagnostics reports (the real one is outside code that
// can't be had). It accepts each POSTed report and stores it as one file, named by its event id.
// Run: java stubs/report-server/reportserver/ReportServer.java <port> <directory>
package reportserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

public final class ReportServer implements AutoCloseable {
    private final HttpServer server;
    private final File directory;
    private final AtomicInteger received = new AtomicInteger();

    /** Listens on this machine's loopback; port 0 picks a free one. */
    public ReportServer(int port, File directory) throws IOException {
        this.directory = directory;
        if (!directory.isDirectory() && !directory.mkdirs()) {
            throw new IOException("cannot create " + directory);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/reports", exchange -> {
            int status = 405;
            if ("POST".equals(exchange.getRequestMethod())) {
                String eventId = exchange.getRequestHeaders().getFirst("X-Event-Id");
                String name = (eventId == null ? "report" : eventId.replaceAll("[^A-Za-z0-9_-]", "_"))
                        + "-" + received.incrementAndGet() + ".txt";
                try (InputStream body = exchange.getRequestBody()) {
                    Files.write(new File(directory, name).toPath(), body.readAllBytes());
                }
                status = 201;
            }
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
    }

    /** The address to put in the app's endpoint setting. */
    public String endpoint() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/reports";
    }

    public int received() {
        return received.get();
    }

    @Override
    public void close() {
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        ReportServer server = new ReportServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("reports: " + server.endpoint() + " -> " + server.directory);
    }
}
