/*
 * Turns the journal on by editing Server.xml in a temporary home, starts the server, and has an
 * admin session add a topic. It then finds the journal line in the server log and parses its JSON.
 * The entry must name the action and the principal, include the topic path in the command, and
 * report success.
 */
package com.dortaria.diffusion.journal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.TestClient;
import com.dortaria.diffusion.TestServer;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.command.commands.control.topics.TopicAddRequest;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.topics.details.TopicSpecificationImpl;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The action journal switched on in Server.xml records a topic that a session adds.
 */
class ActionJournalTest {

    @TempDir
    Path home;

    @Test
    void addingATopicWritesAJournalEntry() throws Exception {
        try (TestServer server = new TestServer(home)) {
            final Path xml = server.etc("Server.xml");
            // replace does nothing if this exact text is absent, which would leave the journal off
            // and make the later orElseThrow fail.
            Files.writeString(xml, Files.readString(xml).replace("<journal enabled=\"false\"/>", "<journal enabled=\"true\"/>"));
            server.start();
            try (TestClient admin = TestClient.connect(server.port(0), "admin", "password")) {
                admin.request(CommonServices.TOPIC_ADD, new TopicAddRequest("a/b", new TopicSpecificationImpl(TopicType.STRING)));
            }
        }
        // Read once the client and server are closed; the line is found by the logger name between
        // pipes, and orElseThrow fails the test if no entry exists.
        final String entry = Files.readAllLines(home.resolve("logs/Server.log")).stream()
            .filter(line -> line.contains("|ActionJournalerJsonImpl|")).findFirst().orElseThrow();
        // The JSON starts at the first brace, after the log line's prefix.
        final JsonNode journal = new ObjectMapper().readTree(entry.substring(entry.indexOf('{')));
        assertEquals("TOPIC_ADD", journal.get("action").asText());
        assertEquals("admin", journal.get("session").get("principal").asText());
        assertTrue(journal.get("context").get("command").asText().contains("a/b"), entry);
        assertTrue(journal.get("success").asBoolean(), entry);
    }
}
