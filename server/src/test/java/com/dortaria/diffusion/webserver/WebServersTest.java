package com.dortaria.diffusion.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.api.config.ConfigException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped home's web server, defined in WebServers.xml and named by the connectors of
 * Connectors.xml, over HTTP.
 */
class WebServersTest {

    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    @TempDir
    Path home;

    @Test
    void fileServiceServesTheDocumentRootAndAliases() throws Exception {
        try (TestServer server = new TestServer(home)) {
            Files.writeString(home.resolve("html/second.txt"), "second file");
            Files.writeString(server.etc("Aliases.xml"),
                "<aliases><alias><source>^/welcome$</source><destination>index.html</destination></alias></aliases>");
            final Path webServers = server.etc("WebServers.xml");
            Files.writeString(webServers, Files.readString(webServers)
                .replace("</document-root>", "</document-root><alias-file>Aliases.xml</alias-file>"));
            server.start();

            final HttpResponse<String> index = get(server.port(0), "/index.html");
            assertEquals(200, index.statusCode());
            assertTrue(index.body().contains("The server is running."), index.body());
            final HttpResponse<String> second = get(server.port(1), "/second.txt");
            assertEquals(200, second.statusCode());
            assertEquals("second file", second.body());
            assertEquals(404, get(server.port(0), "/missing.html").statusCode());
            assertEquals(index.body(), get(server.port(0), "/welcome").body());
        }
    }

    @Test
    void namedConnectorUpgradesToWebSocketAtDiffusion() throws Exception {
        try (TestServer server = new TestServer(home)) {
            server.start();
            final Socket socket = new Socket(HOST, server.port(0));
            final OutputStream out = socket.getOutputStream();
            out.write(("GET /diffusion HTTP/1.1\r\nHost: " + HOST + "\r\nConnection: Upgrade\r\nUpgrade: websocket\r\n" +
                "Sec-WebSocket-Version: 13\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n")
                .getBytes(StandardCharsets.US_ASCII));
            out.flush();
            final InputStream in = socket.getInputStream();
            final byte[] status = in.readNBytes("HTTP/1.1 101".length());
            assertEquals("HTTP/1.1 101", new String(status, StandardCharsets.US_ASCII));
            socket.close();
        }
    }

    @Test
    void unknownElementIsRefusedNamingTheFileAndTheElement() throws Exception {
        try (TestServer server = new TestServer(home)) {
            final Path webServers = server.etc("WebServers.xml");
            Files.writeString(webServers, Files.readString(webServers)
                .replace("<rest-service>", "<rest-servce>").replace("</rest-service>", "</rest-servce>"));

            final String message = assertThrows(ConfigException.class, server::start).getMessage();
            assertTrue(message.contains("WebServers.xml") && message.contains("rest-servce"), message);
        }
    }

    static HttpResponse<String> get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://" + HOST + ":" + port + path)).build(),
            HttpResponse.BodyHandlers.ofString());
    }
}
