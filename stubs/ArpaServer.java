// Stand-in for the ARPA server (a radar's network output). java stubs/ArpaServer.java PORT KEY FILE
// serves GET /arpa on 127.0.0.1:PORT: 401 without "Authorization: Bearer KEY", else FILE, read anew.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.file.*;

public class ArpaServer {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/arpa", x -> {
            byte[] body = ("Bearer " + args[1]).equals(x.getRequestHeaders().getFirst("Authorization")) ? Files.readAllBytes(Path.of(args[2])) : null;
            x.sendResponseHeaders(body == null ? 401 : 200, body == null ? -1 : body.length);
            if (body != null) x.getResponseBody().write(body);
            x.close();
        });
        server.start();
    }
}
