package LorroBex;

import com.sun.net.httpserver.HttpServer;
import java.nio.file.Path;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;

/** The tests that run against the ERP stand-in server: one server per test class, its request log cleared before each test. */
abstract class StandInTest {
    static HttpServer server;
    static String url;

    @BeforeAll
    static void startStandIn() throws Exception {
        server = ErpStubServer.start(0, Path.of("stubs/erp-data.json"));
        url = "URL=http://localhost:" + server.getAddress().getPort() + "/";
    }

    @AfterAll
    static void stopStandIn() {
        server.stop(0);
    }

    @BeforeEach
    void clearRequests() {
        ErpStubServer.requests.clear();
    }

    /** A session as the stand-in's user on the given server, with more connection properties. */
    static ServerSession session(HttpServer on, String more) {
        return new ServerSession("URL=http://localhost:" + on.getAddress().getPort() + "/;User=alice;Password=secret" + more);
    }
}
