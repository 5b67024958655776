/*
 * Starts a TestServer from a temporary home, edits its etc files as each test needs, and talks to
 * it over HTTP on the loopback address. The tests cover static files and aliases on two connector
 * ports, and REST login with basic credentials. They also cover bearer tokens for gateway control,
 * role denial and logout, and a second web server bound to one connector. Further tests check a
 * gateway service put relayed to a connected gateway client, and a misspelled configuration
 * element. Each test closes its server through try-with-resources.
 */
package com.dortaria.diffusion.webserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.command.commands.gateway.GatewayClient;
import com.dortaria.diffusion.command.commands.gateway.GatewayClientKey;
import com.dortaria.diffusion.command.commands.gateway.GatewayValidationRequest;
import com.dortaria.diffusion.command.commands.gateway.services.PutServiceDetailRequest;
import com.dortaria.diffusion.command.commands.gateway.services.ServiceDetailsResponse;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.message.ServiceMessage;

import java.net.InetAddress;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The shipped home's web server, defined in WebServers.xml and named by the connectors of
 * Connectors.xml, over HTTP.
 */
class WebServersTest {

    /**
     * The numeric loopback address, used as the host in every request URL.
     */
    private static final String HOST = InetAddress.getLoopbackAddress().getHostAddress();

    /**
     * JUnit gives each test a new directory, which is passed to TestServer as the server home.
     */
    @TempDir
    Path home;

    @Test
    void fileServiceServesTheDocumentRootAndAliases() throws Exception {
        try (TestServer server = new TestServer(home)) {
            // Every file edit happens before server.start(), so the started server sees the
            // changed configuration.
            Files.writeString(home.resolve("html/second.txt"), "second file");
            // The anchored pattern ^/welcome$ maps only the exact path /welcome to index.html.
            Files.writeString(server.etc("Aliases.xml"),
                "<aliases><alias><source>^/welcome$</source><destination>index.html</destination></alias></aliases>");
            final Path webServers = server.etc("WebServers.xml");
            // The alias file is linked by inserting an alias-file element directly after the
            // closing document-root tag.
            Files.writeString(webServers, Files.readString(webServers)
                .replace("</document-root>", "</document-root><alias-file>Aliases.xml</alias-file>"));
            server.start();

            final HttpResponse<String> index = get(server.port(0), "/index.html");
            assertEquals(200, index.statusCode());
            assertTrue(index.body().contains("The server is running."), index.body());
            // The second connector port serves the same document root, including the file written
            // above.
            final HttpResponse<String> second = get(server.port(1), "/second.txt");
            assertEquals(200, second.statusCode());
            assertEquals("second file", second.body());
            assertEquals(404, get(server.port(0), "/missing.html").statusCode());
            // The aliased path returns the same body as /index.html.
            assertEquals(index.body(), get(server.port(0), "/welcome").body());
        }
    }

    @Test
    void restLoginGatewayControlAndLogout() throws Exception {
        try (TestServer server = new TestServer(home)) {
            // Appends a principal that has only the CLIENT role; it is used below for the 403
            // case.
            Files.writeString(server.etc("SystemAuthentication.store"),
                "add principal \"user\" \"secret\" [\"CLIENT\"]\n", StandardOpenOption.APPEND);
            server.start();
            final int port = server.port(0);
            // A wrong password gives 401. Credentials sent without base64 encoding are malformed
            // and give 400.
            assertEquals(401, send(port, "/rest/login", "POST", basic("admin:wrong")).statusCode());
            assertEquals(400, send(port, "/rest/login", "POST", "Basic admin:password").statusCode());
            final HttpResponse<String> login = send(port, "/rest/login", "POST", basic("admin:password"));
            assertEquals(200, login.statusCode());
            // The regex matches the whole JSON body and replaces it with the captured token value.
            // If the body has no token field, the body comes back unchanged.
            final String token = login.body().replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
            final String bearer = "Bearer " + token;

            final HttpResponse<String> clients = send(port, "/rest/gateway/control/v1/clients", "GET", bearer);
            assertEquals(200, clients.statusCode());
            // No gateway client is connected in this test, so the list is empty.
            assertEquals("[]", clients.body());
            final HttpResponse<String> unknown = send(port, "/rest/gateway/control/v1/nosuch", "GET", bearer);
            assertEquals(404, unknown.statusCode());
            // Error bodies carry a REST code: REST-001 for an unknown path here, and REST-007
            // below for a user lacking permission.
            assertTrue(unknown.body().contains("REST-001"), unknown.body());
            final String user = send(port, "/rest/login", "POST", basic("user:secret")).body()
                .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
            final HttpResponse<String> denied = send(port, "/rest/gateway/control/v1/clients", "GET", "Bearer " + user);
            assertEquals(403, denied.statusCode());
            assertTrue(denied.body().contains("REST-007"), denied.body());
            // After logout the same token is refused with 401.
            assertEquals(200, send(port, "/rest/logout", "POST", bearer).statusCode());
            assertEquals(401, send(port, "/rest/gateway/control/v1/clients", "GET", bearer).statusCode());
        }
    }

    /**
     * A second web server with its own REST service, taking the high-volume connector, starts too.
     */
    @Test
    void twoWebServersWithRestServicesBothLogIn() throws Exception {
        try (TestServer server = new TestServer(home)) {
            final Path webServers = server.etc("WebServers.xml");
            // Adds a web server named "second" whose only REST API is gateway control.
            Files.writeString(webServers, Files.readString(webServers).replace("</web-servers>",
                "<web-server name=\"second\"><rest-service><rest-api type=\"GATEWAY_CONTROL\"/></rest-service>"
                    + "</web-server></web-servers>"));
            final Path connectors = server.etc("Connectors.xml");
            // (?s) lets .*? cross line breaks, and the lazy match stops at the first web-server
            // element after LargeQueue. That element is switched from "default" to "second".
            Files.writeString(connectors,
                Files.readString(connectors).replaceFirst("(?s)(LargeQueue.*?<web-server>)default", "$1second"));
            server.start();

            // Login succeeds on both ports, so each web server answers REST login on its own.
            for (int i = 0; i < 2; i++) {
                assertEquals(200, send(server.port(i), "/rest/login", "POST", basic("admin:password")).statusCode());
            }
        }
    }

    /**
     * A service put without a description, which the REST client may leave out, reaches the gateway
     * client with an empty one, and the client's answer comes back.
     */
    @Test
    void gatewayControlPutsAServiceWithoutADescriptionToTheGatewayClient() throws Exception {
        try (TestServer server = new TestServer(home)) {
            server.start();
            final int port = server.port(0);
            try (TestClient gateway = TestClient.connectGateway(port, "admin", "password", "gt", "g1")) {
                final GatewayClientKey key = new GatewayClientKey("gt", "g1");
                // The client validates and then registers before the REST put addresses it by its
                // session id.
                gateway.request(CommonServices.GATEWAY_VALIDATION,
                    new GatewayValidationRequest(key, Gateway.ConfigurationMode.STATIC, new byte[] {1}));
                gateway.request(CommonServices.GATEWAY_REGISTRATION, new GatewayClient(key, "", ""));
                final String token = send(port, "/rest/login", "POST", basic("admin:password")).body()
                    .replaceAll(".*\"token\":\"([^\"]+)\".*", "$1");
                // sendAsync is needed because the HTTP reply waits for the gateway client's
                // answer. This thread gives that answer only after reading the forwarded request.
                final CompletableFuture<HttpResponse<String>> put = HttpClient.newHttpClient().sendAsync(
                    HttpRequest.newBuilder(URI.create("http://" + HOST + ":" + port
                            + "/rest/gateway/control/v1/service?sessionId=" + gateway.response().getSessionId()))
                        .POST(HttpRequest.BodyPublishers.ofString("{\"serviceName\":\"s\",\"serviceType\":\"t\",\"config\":{\"k\":1}}"))
                        .header("Authorization", "Bearer " + token)
                        .build(),
                    HttpResponse.BodyHandlers.ofString());

                final ServiceMessage request = (ServiceMessage) gateway.nextMessage(10);
                assertNotNull(request);
                final Gateway.ServiceDetail detail =
                    ((PutServiceDetailRequest) TestClient.read(CommonServices.GATEWAY_REQUEST, request)).getServiceDetail();
                // The missing description arrives as an empty string, and the config is passed on
                // as JSON text.
                assertEquals(List.of("t", "s", "", "{\"k\":1}"),
                    List.of(detail.getId().getType(), detail.getId().getName(), detail.getDescription(), detail.getConfiguration()));
                gateway.respond(CommonServices.GATEWAY_REQUEST, request, new ServiceDetailsResponse(List.of(detail)));
                final HttpResponse<String> response = put.get(10, TimeUnit.SECONDS);
                assertEquals(200, response.statusCode());
                // The HTTP body echoes the detail the gateway client returned, with the
                // description as "".
                assertEquals("[{\"serviceName\":\"s\",\"serviceType\":\"t\",\"description\":\"\",\"config\":{\"k\":1}}]",
                    response.body());
            }
        }
    }

    @Test
    void unknownElementIsRefusedNamingTheFileAndTheElement() throws Exception {
        try (TestServer server = new TestServer(home)) {
            final Path webServers = server.etc("WebServers.xml");
            // Both the opening and closing tags are misspelled, so the XML stays well-formed and
            // the error comes from the unknown element.
            Files.writeString(webServers, Files.readString(webServers)
                .replace("<rest-service>", "<rest-servce>").replace("</rest-service>", "</rest-servce>"));

            final String message = assertThrows(ConfigException.class, server::start).getMessage();
            // The error message must name both the file and the unknown element.
            assertTrue(message.contains("WebServers.xml") && message.contains("rest-servce"), message);
        }
    }

    private static HttpResponse<String> get(int port, String path) throws Exception {
        return HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://" + HOST + ":" + port + path)).build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static HttpResponse<String> send(int port, String path, String method, String authorization)
        throws Exception {
        // Every method is sent with noBody, POST included.
        return HttpClient.newHttpClient().send(
            HttpRequest.newBuilder(URI.create("http://" + HOST + ":" + port + path))
                .method(method, HttpRequest.BodyPublishers.noBody())
                .header("Authorization", authorization)
                .build(),
            HttpResponse.BodyHandlers.ofString());
    }

    private static String basic(String credentials) {
        // Builds the Basic header value from name:password encoded as UTF-8 and then base64, for
        // example from "admin:password".
        return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.UTF_8));
    }
}
