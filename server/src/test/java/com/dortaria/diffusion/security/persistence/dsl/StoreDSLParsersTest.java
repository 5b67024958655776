/*
 * Drives the Security and SystemAuthentication parsers over scripts, recording each call they make
 * on a processor proxy as text in calls. Errors are formatted as "line:column message". The first
 * test builds its script with SecurityDSLWriter, so it checks that the writer and parser agree.
 * The others feed in text directly and check which commands are delivered, which are refused and
 * where errors are reported.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import static com.dortaria.diffusion.client.types.GlobalPermission.CONTROL_SERVER;
import static com.dortaria.diffusion.client.types.GlobalPermission.MODIFY_TOPIC_VIEWS;
import static com.dortaria.diffusion.client.types.PathPermission.EXPOSE_BRANCH;
import static com.dortaria.diffusion.client.types.PathPermission.READ_TOPIC;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.security.persistence.dsl.CommandProcessor.CommandResult;

import java.io.IOException;
import java.io.StringReader;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * The Security and SystemAuthentication grammars, read through the store parsers.
 */
class StoreDSLParsersTest {

    /**
     * JUnit Jupiter creates a new instance for each test method by default, so this list starts
     * empty in each test.
     */
    private final List<String> calls = new ArrayList<>();

    /** A processor that records each call as "name args" and fails the calls named {@code failing}. */
    private <T> T recorder(Class<T> type, String failing) {
        // A method without arguments gets null args, which the empty array turns into "()".
        // Collections are copied into a TreeSet so the output order is stable. For example,
        // Set.of("CLIENT", "AUTH") prints as [AUTH, CLIENT], and enum sets sort by declaration
        // order, giving [READ_TOPIC, EXPOSE_BRANCH]. A null failing name matches no method, so
        // every call succeeds.
        return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            calls.add(method.getName() + Stream.of(args == null ? new Object[0] : args)
                .map(a -> a instanceof Collection ? new TreeSet<>((Collection<?>) a).toString() : String.valueOf(a))
                .collect(Collectors.joining(", ", "(", ")")));
            return method.getName().equals(failing) ? CommandResult.failure("refused") : CommandResult.success();
        }));
    }

    private static String report(List<ErrorReport> errors) {
        return errors.stream().map(e -> e.getLine() + ":" + e.getColumn() + " " + e.getMessage())
            .collect(Collectors.joining("; "));
    }

    @Test
    void securityScriptWrittenByTheStoreParsesBack() throws IOException {
        final StringBuilder script = new StringBuilder();
        // The writer appends the text of each command to script.
        final SecurityDSLWriter writer = new SecurityDSLWriter(CommandWriter.commandWriterFor(script));
        writer.setLanguageVersion(SecurityLanguageVersion.SECURITY_LANGUAGE_V2);
        writer.setRolesForNamedSessions(Set.of("CLIENT", "AUTH"));
        writer.setPermissions("ADMIN", ImmutableEnumSet.from(EnumSet.of(CONTROL_SERVER, MODIFY_TOPIC_VIEWS)));
        writer.setDefaultPathPermissions("CLIENT", ImmutableEnumSet.from(EnumSet.of(READ_TOPIC)));
        // The path contains quote characters, which the writer must escape and the parser must
        // unescape back to a/"b".
        writer.setPathPermissions("CLIENT", "a/\"b\"", ImmutableEnumSet.from(EnumSet.of(READ_TOPIC, EXPOSE_BRANCH)));
        writer.removePathPermissions("CLIENT", "x");
        writer.setRoleIncludes("OPERATOR", Set.of("CLIENT"));
        // The parser delivers this as setLockingPrincipalForRole, as the expected calls show.
        writer.setRoleLockedBy("ADMIN", "admin");
        writer.deisolatePath("a");

        final List<ErrorReport> errors =
            new SecurityDSLParser().readCommands(
                new StringReader(script.toString()), recorder(SecurityCommandProcessor.class, null));

        assertEquals("", report(errors));
        assertEquals(List.of(
            "setLanguageVersion(SECURITY_LANGUAGE_V2)",
            "setRolesForNamedSessions([AUTH, CLIENT])",
            "setPermissions(ADMIN, [CONTROL_SERVER, MODIFY_TOPIC_VIEWS])",
            "setDefaultPathPermissions(CLIENT, [READ_TOPIC])",
            "setPathPermissions(CLIENT, a/\"b\", [READ_TOPIC, EXPOSE_BRANCH])",
            "removePathPermissions(CLIENT, x)",
            "setRoleIncludes(OPERATOR, [CLIENT])",
            "setLockingPrincipalForRole(ADMIN, admin)",
            "deisolatePath(a)"), calls);
    }

    @Test
    void securityErrorsAreReportedByLine() throws IOException {
        final String script = "set roles for anonymous sessions [\"CLIENT\"]\n"
            + "set \"R\" permissions [READ_TOPIC]\n"
            + "isolate path \"a\"\n";

        // isolatePath is refused with the message "refused".
        final List<ErrorReport> errors =
            new SecurityDSLParser().readCommands(
                new StringReader(script), recorder(SecurityCommandProcessor.class, "isolatePath"));

        // A path permission is no global permission; a refused command is reported at its start.
        assertEquals(List.of("setRolesForAnonymousSessions([CLIENT])", "isolatePath(a)"), calls);
        assertEquals(2, errors.size(), report(errors));
        assertEquals(2, errors.get(0).getLine());
        // Columns count from 0, so a command that starts a line is reported at column 0.
        assertEquals("3:0 refused", report(errors.subList(1, 2)));
    }

    @Test
    void systemAuthenticationScriptParses() throws IOException {
        // The upper-case line shows that keywords are matched regardless of case. A principal
        // without "locked by" is passed a null lock, and the "encrypted" form becomes
        // addPrincipalEncrypted.
        final String script = "add principal \"admin\" \"password\" [\"ADMINISTRATOR\"]\n"
            + "add principal \"control\" encrypted \"hash\" [\"CONTROL\"] locked by \"admin\"\n"
            + "assign roles \"admin\" [\"ADMINISTRATOR\", \"OPERATOR\"]\n"
            + "ALLOW ANONYMOUS CONNECTIONS [\"CLIENT\"]\n"
            + "trust client proposed property \"Department\" in [\"Accounts\", \"Sales\"]\n"
            + "trust client proposed property \"Country\" matches \"[A-Z]{2}\"\n"
            + "remove principal \"control\"\n"
            + "abstain anonymous connections\n";

        final List<ErrorReport> errors = new SystemAuthenticationDSLParser()
            .readCommands(new StringReader(script), recorder(SystemAuthenticationCommandProcessor.class, null));

        assertEquals("", report(errors));
        assertEquals(List.of(
            "addPrincipal(admin, password, [ADMINISTRATOR], null)",
            "addPrincipalEncrypted(control, hash, [CONTROL], admin)",
            "assignRoles(admin, [ADMINISTRATOR, OPERATOR])",
            "allowAnonymousConnections([CLIENT])",
            "trustClientProposedPropertyIn(Department, [Accounts, Sales])",
            "trustClientProposedPropertyMatches(Country, [A-Z]{2})",
            "removePrincipal(control)",
            "abstainAnonymousConnections()"), calls);
    }

    @Test
    void systemAuthenticationSyntaxErrorIsReported() throws IOException {
        final List<ErrorReport> errors = new SystemAuthenticationDSLParser().readCommands(
            new StringReader("deny anonymous connections\nadd principal \"a\" [\"R\"]\n"),
            recorder(SystemAuthenticationCommandProcessor.class, null));

        assertEquals(List.of("denyAnonymousConnections()"), calls);
        assertEquals(2, errors.get(0).getLine(), report(errors));
    }

    @Test
    void systemAuthenticationIncompleteLockIsReported() throws IOException {
        final List<ErrorReport> errors = new SystemAuthenticationDSLParser().readCommands(
            new StringReader("add principal \"a\" \"p\" [] locked\n"
                + "add principal \"b\" \"p\" [] locked by\n"
                + "remove principal \"c\"\n"),
            recorder(SystemAuthenticationCommandProcessor.class, null));

        assertEquals(List.of("removePrincipal(c)"), calls);
        assertEquals(2, errors.size(), report(errors));
    }

    @Test
    void errorLinesRunOnAcrossChunks() throws IOException {
        final List<ErrorReport> errors = new SystemAuthenticationDSLParser(10, 32).readCommands(
            new StringReader("remove principal \"a\"\nremove principal \"b\"\n"
                + "remove principal \"c\"\nremove principal [\"d\"]\n"),
            recorder(SystemAuthenticationCommandProcessor.class, null));

        assertEquals(List.of("removePrincipal(a)", "removePrincipal(b)", "removePrincipal(c)"), calls);
        assertEquals(4, errors.get(0).getLine(), report(errors));
    }
}
