/*
 * Parses text in the security language and turns each command into a call on a
 * SecurityCommandProcessor, passing each call's result to an ErrorReporter together with the parse
 * context. The superclass hooks supply the generated lexer, the generated parser, the "commands"
 * start rule and a fresh ListenerAdapter. The adapter acts when each command rule exits. It reads
 * quoted role, path and lock strings and maps permission token types to enums. To cut allocation
 * it gives parse-tree nodes pooled children lists and reuses a scratch permission set. All of this
 * per-command state is reset when the enclosing "command" rule exits, and a command whose subtree
 * holds an error node makes no processor call.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.client.types.serialisation.EnumConverter;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.collections.InternSet;
import com.dortaria.diffusion.collections.WeakInternSet;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityBaseListener;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityLexer;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.DeisolatePathContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.GlobalPermissionContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.GlobalPermissionsContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.IsolatePathContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.LockContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.PathContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.PathPermissionsContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.RemovePermissionsForPathContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.RoleContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.RolesContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetDefaultPathPermissionsContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetLockingPrincipalForRoleContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetPathPermissionsContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetPermissionsContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetRoleContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetRoleIncludesContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetRolesForAnonymousSessionsContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.SetRolesForNamedSessionsContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SecurityParser.VersionContext;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * DSL parser for the {@code Diffusion} security language, passing the parsed commands to a
 * {@link SecurityCommandProcessor}.
 *
 * <p>
 * The parser is immutable, although an instance of the parse will carry mutable state
 *
 * @see SecurityCommandProcessor the interface to passed the commands to
 */
@Immutable
public final class SecurityDSLParser
    extends AbstractDSLParser<SecurityCommandProcessor, SecurityParser> {
    /**
     * Read once when the class loads; Boolean.getBoolean is true only if the property is set to
     * "true", ignoring case, so string interning is off by default.
     */
    private static final boolean INTERN_STRINGS =
            Boolean.getBoolean("diffusion.securityparser.internstrings");
    /**
     * Static, so every parser instance and every parse shares this intern set of path permission
     * sets.
     */
    private static final InternSet<ImmutableEnumSet<PathPermission>> INTERNED_PATH_PERMISSIONS =
            new WeakInternSet<>();

    /**
     * The keys are lexer token types: readPermission casts a permission token's type to a byte and
     * looks it up here.
     */
    private static final EnumConverter<GlobalPermission> GLOBAL_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(GlobalPermission.class)
            .bimap(18, GlobalPermission.AUTHENTICATE)
            .bimap(22, GlobalPermission.CONTROL_SERVER)
            .bimap(25, GlobalPermission.MODIFY_SECURITY)
            .bimap(20, GlobalPermission.MODIFY_SESSION)
            .bimap(27, GlobalPermission.MODIFY_TOPIC_VIEWS)
            .bimap(26, GlobalPermission.READ_TOPIC_VIEWS)
            .bimap(21, GlobalPermission.REGISTER_HANDLER)
            .bimap(24, GlobalPermission.VIEW_SECURITY)
            .bimap(23, GlobalPermission.VIEW_SERVER)
            .bimap(19, GlobalPermission.VIEW_SESSION)
            .unmapped(GlobalPermission.UNKNOWN_GLOBAL_PERMISSION)
            .build();

    /**
     * Keyed by token type in the same way as GLOBAL_PERMISSION_CONVERTER, but for the path
     * permission tokens, which use a separate range of types.
     */
    private static final EnumConverter<PathPermission> PATH_PERMISSION_CONVERTER =
        new EnumConverter.Builder<>(PathPermission.class)
            .bimap(37, PathPermission.ACQUIRE_LOCK)
            .bimap(36, PathPermission.EDIT_OWN_TIME_SERIES_EVENTS)
            .bimap(35, PathPermission.EDIT_TIME_SERIES_EVENTS)
            .bimap(31, PathPermission.MODIFY_TOPIC)
            .bimap(34, PathPermission.QUERY_OBSOLETE_TIME_SERIES_EVENTS)
            .bimap(28, PathPermission.READ_TOPIC)
            .bimap(29, PathPermission.SELECT_TOPIC)
            .bimap(32, PathPermission.SEND_TO_MESSAGE_HANDLER)
            .bimap(33, PathPermission.SEND_TO_SESSION)
            .bimap(30, PathPermission.UPDATE_TOPIC)
            .bimap(38, PathPermission.EXPOSE_BRANCH)
            .unmapped(PathPermission.UNKNOWN_PATH_PERMISSION)
            .build();

    /**
     * Default constructor.
     */
    public SecurityDSLParser() {
        // Limits error reports to 10 and uses the superclass's default chunk size.
        this(10, DEFAULT_CHUNK_SIZE);
    }

    /**
     * Constructor.
     * @param errorReportLimit an integer specifying a limit on the number of error messages reported during parse.
     * @param chunkSize an integer specifying the size of {@code char[]} buffer used to parse.
     */
    SecurityDSLParser(
            int errorReportLimit,
            int chunkSize) {
        super(errorReportLimit, chunkSize);
    }
    @Override
    protected Lexer newLexer(
            CharStream in) {
        return new SecurityLexer(in);
    }

    @Override
    protected SecurityParser newParser(
            TokenStream tokenStream) {
        return new SecurityParser(tokenStream);
    }

    /**
     * The "commands" rule is the start rule, so the whole input is parsed as a sequence of
     * commands.
     */
    @Override
    protected ParseTree newParseTree(
            SecurityParser parser) {
        return parser.commands();
    }

    @Override
    protected ParseTreeListener newParseTreeListener(
            SecurityCommandProcessor listener,
            ErrorReporter errors) {
        // A new adapter is built for each call, so its pooled lists, scratch set and error flag
        // belong to a single parse.
        return new ListenerAdapter(listener, errors);
    }

    /**
     * Adapter from the {@link SecurityBaseListener} parse events to the {@link SecurityCommandProcessor} interface.
     */
    @NotThreadSafe
    private static final class ListenerAdapter
        extends SecurityBaseListener {
        /**
         * Receives one call for each command that parsed without errors.
         */
        private final SecurityCommandProcessor commandListener;
        /**
         * Each processor result is passed to this reporter together with the context it came from.
         */
        private final ErrorReporter errors;
        /**
         * Scratch set reused by pathPermissionSet; it is cleared before each use, so one adapter
         * must not build two path permission sets at the same time.
         */
        private final EnumSet<PathPermission> pathPermissions = EnumSet.noneOf(PathPermission.class);

        /**
         * Reusable children list for "line" parse tree nodes to prevent allocation
         */
        @SuppressWarnings("serial")
        private final List<ParseTree> lineChildren = new LineChildren();

        /**
         * Reusable lists to prevent allocations
         */
        private final List<List<ParseTree>> listPool = new ArrayList<>();

        /**
         * Next list in listPool to use
         */
        private int nextList = 0;

        /**
         * Set when an ErrorNode is added to any pooled list and cleared only when a "command" rule
         * exits, so one error suppresses every later callback for that command.
         */
        private boolean hasError = false;

        /**
         * A growable children list for parse-tree nodes that refuses error nodes and records them
         * in the adapter's hasError flag instead. Because it is an inner class it can write that
         * flag.
         */
        @NotThreadSafe
        private class PooledList
            extends AbstractList<ParseTree> {
            /**
             * Starts with 16 slots and doubles when full, so the 17th add grows the array to 32.
             */
            private ParseTree[] elements = new ParseTree[16];
            private int size;

            @Override
            public boolean add(
                    ParseTree e) {
                // Returns false and stores nothing, so an error node never appears among a node's
                // children; only the flag records it.
                if (e instanceof ErrorNode) {
                    hasError = true;
                    return false;
                } else {
                    if (size == elements.length) {
                        elements = Arrays.copyOf(elements, elements.length << 1);
                    }
                    elements[size++] = e;
                    return true;
                }
            }

            @Override
            public ParseTree get(
                    int index) {
                return elements[index];
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public ParseTree remove(
                    int index) {
                // Shifts later elements one slot left: removing index 1 of [a, b, c] copies c into
                // slot 1, leaving a and c with size 2.
                ParseTree result = elements[index];
                System.arraycopy(
                    elements,
                    index + 1,
                    elements,
                    index,
                    size - index - 1);
                size--;
                return result;
            }

            @SuppressWarnings("synthetic-access")
            @Override
            public void clear() {
                // Only resets the size, so the backing array is kept for the next command that
                // reuses this list.
                size = 0;
            }

            @Override
            public int size() {
                return size;
            }
        }

        /**
         * Children list shared by every "line" node. Each non-command rule context added to it is
         * given a pooled list of its own.
         */
        @NotThreadSafe
        private final class LineChildren
            extends PooledList {
            @Override
            @SuppressWarnings("synthetic-access")
            public boolean add(
                    ParseTree e) {
                // The CommandContext class is excluded, matching enterEveryRule, which gives
                // "command" nodes no pooled list.
                if (e instanceof ParserRuleContext
                    && e.getClass() != SecurityParser.CommandContext.class) {
                    // Give each sub tree a pooled children list of its own.
                    ((ParserRuleContext)e).children = list();
                }
                return super.add(e);
            }
        }

        /**
         * Returns the pooled list at index nextList and advances the index, adding a new
         * PooledList only when the pool is used up. Example: if a command used lists 0 to 4, the
         * next command starts again at 0 once nextList is reset, so children of a finished
         * command's nodes are overwritten and must not be read after that command exits.
         */
        @SuppressWarnings("synthetic-access")
        private List<ParseTree> list() {
            int next = nextList++;
            List<ParseTree> result;
            if (next >= listPool.size()) {
                result = new PooledList();
                listPool.add(result);
            } else {
                result = listPool.get(next);
            }
            // Needed because a reused list still holds the size left by the command that used it
            // last.
            result.clear();
            return result;
        }

        /**
         * Constructor.
         * @param commandListener the listener to appy the created commands to.
         * @param errors collector for any errors found during parsing.
         */
        ListenerAdapter(
                SecurityCommandProcessor commandListener,
                ErrorReporter errors) {
            this.commandListener = commandListener;
            this.errors = errors;
        }

        /**
         * A null context means the sub-rule is absent, and a recorded exception means that rule
         * failed; both count as errors, as does any error node seen earlier in the command.
         */
        private boolean hasError(
                ParserRuleContext context) {
            return hasError || context == null || context.exception != null;
        }

        /**
         * True if either context, or the command so far, has an error.
         */
        private boolean hasError(
                ParserRuleContext context1,
                ParserRuleContext context2) {
            return hasError(context1) || hasError(context2);
        }

        /**
         * Picks the children list for each rule context as it is entered.
         */
        @SuppressWarnings({"synthetic-access" })
        @Override
        public void enterEveryRule(
                ParserRuleContext ctx) {
            // Only the "commands" node gets this shared ArrayList, which is not a PooledList, so
            // errors added to it do not set hasError.
            if (ctx instanceof SecurityParser.CommandsContext) {
                // "commands" shares one children list, which is cleared at the start of each "line".
                ctx.children = commandsChildren;
            } else if (ctx instanceof SecurityParser.LineContext) {
                // Clearing at the start of each line keeps the "commands" node holding only the
                // current line, so the list never grows with the input.
                commandsChildren.clear();
                ctx.children = lineChildren;
                lineChildren.clear();
            } else if (!(ctx instanceof SecurityParser.CommandContext)) {
                // Reuse another list for building the tree
                ctx.children = list();
            }
            // "command" gets no list here
        }
        /**
         * Declared after enterEveryRule but created with the adapter, so it exists before any rule
         * is entered.
         */
        private final List<ParseTree> commandsChildren = new ArrayList<>();

        @SuppressWarnings({"synthetic-access" })
        @Override
        public void exitEveryRule(
                ParserRuleContext ctx) {
            // End of command - clear state
            if (ctx instanceof SecurityParser.CommandContext) {
                // Resetting here makes the next command reuse the pool from index 0 and start with
                // no error.
                nextList = 0;
                hasError = false;
            }
        }

        /**
         * Like the other exit handlers, this one reads its sub-rules only after the error check
         * passes, so a missing or failed sub-rule never reaches readRole or roleSet.
         */
        @Override
        public void exitSetRolesForAnonymousSessions(
                SetRolesForAnonymousSessionsContext ctx) {
            RolesContext roles = ctx.roles();
            if (!hasError(roles)) {
                errors.add(ctx, commandListener.setRolesForAnonymousSessions(roleSet(roles)));
            }
        }

        @Override
        public void exitSetRolesForNamedSessions(
                SetRolesForNamedSessionsContext ctx) {
            RolesContext roles = ctx.roles();
            if (!hasError(roles)) {
                errors.add(ctx, commandListener.setRolesForNamedSessions(roleSet(roles)));
            }
        }

        @Override
        public void exitSetPermissions(
                SetPermissionsContext ctx) {
            SetRoleContext role = ctx.setRole();
            GlobalPermissionsContext permissions = ctx.globalPermissions();
            if (!hasError(role, permissions)) {
                errors.add(
                    ctx,
                    commandListener.setPermissions(
                        readRole(role),
                        globalPermissionSet(permissions)));
            }
        }

        @Override
        public void exitSetDefaultPathPermissions(
                SetDefaultPathPermissionsContext ctx) {
            SetRoleContext role = ctx.setRole();
            PathPermissionsContext permissions = ctx.pathPermissions();
            if (!hasError(role, permissions)) {
                errors.add(
                    ctx,
                    commandListener.setDefaultPathPermissions(
                        readRole(role),
                        pathPermissionSet(permissions)));
            }
        }

        /**
         * Returns the tree as T only if it is an instance of clazz and its rule recorded no
         * exception; otherwise, or when the tree is null, it returns null.
         */
        private static <T extends ParserRuleContext> T as(
            Class<? extends T> clazz,
            ParseTree tree) {
            if (clazz.isInstance(tree)) {
                T result = clazz.cast(tree);
                return result.exception == null ? result : null;
            }
            return null;
        }

        @Override
        public void exitSetPathPermissions(
                SetPathPermissionsContext ctx) {
            // Fetches children by index instead of typed accessors; "as" turns any child of the
            // wrong type, null or failed into null, so an incomplete tree makes no call.
            if (!hasError) {
                // Children 0, 2 and 4 are the role, the path and the permissions
                SetRoleContext role = as(SetRoleContext.class, ctx.getChild(0));
                PathContext path = as(PathContext.class, ctx.getChild(2));
                PathPermissionsContext permissions = as(PathPermissionsContext.class, ctx.getChild(4));
                if (role != null && path != null && permissions != null) {
                    errors.add(
                        ctx,
                        commandListener.setPathPermissions(
                            readRole(role),
                            readPath(path),
                            pathPermissionSet(permissions)));
                }
            }
        }

        /**
         * A RoleContext holds its quoted text in child 0.
         */
        private static String readRole(
                RoleContext role) {
            return maybeIntern(unquotedFirstChildText(role));
        }

        /**
         * Unlike the RoleContext overload, the quoted role text here is read from child 1.
         */
        private static String readRole(
                SetRoleContext role) {
            return maybeIntern(unquoted((TerminalNode)role.getChild(1)));
        }

        private static String readPath(
                PathContext path) {
            return maybeIntern(unquotedFirstChildText(path));
        }

        private static String readLock(
                LockContext lock) {
            return maybeIntern(unquotedFirstChildText(lock));
        }

        private static String maybeIntern(
                String text) {
            // Interning is enabled by the diffusion.securityparser.internstrings system property.
            return INTERN_STRINGS ? text.intern() : text;
        }

        /**
         * @param tree the parent of the terminal node
         * @return the text of the first child of {@code tree}, a terminal node, with its first and last characters
         *      removed and its escaped characters processed
         */
        private static String unquotedFirstChildText(
                ParseTree tree) {
            return unquoted((TerminalNode)tree.getChild(0));
        }

        /**
         * Drops the first and last characters of the token's own input text. Example: a token from
         * index 10 to 14 spanning 'abc' gives interval 11 to 13, which is abc. The result then
         * goes through PropertyUtils.unescape.
         */
        private static String unquoted(
                TerminalNode terminalNode) {
            Token token = terminalNode.getSymbol();
            String withoutQuotes = token.getInputStream().getText(
                Interval.of(token.getStartIndex() + 1, token.getStopIndex() - 1));
            return PropertyUtils.unescape(withoutQuotes);
        }

        /**
         * Expects child to be a permission rule whose child 0 is a terminal; a different tree
         * shape fails the cast.
         */
        private static <T extends Enum<T>> T readPermission(
                EnumConverter<T> converter,
                ParseTree child) {
            // The token type of the first child identifies the permission
            TerminalNode terminal = (TerminalNode)child.getChild(0);
            int type = terminal.getSymbol().getType();
            // The cast keeps the value unchanged for the token types in the converters, which are
            // all below 128.
            return converter.fromByte((byte)type);
        }

        @Override
        public void exitIsolatePath(
                IsolatePathContext ctx) {
            PathContext path = ctx.path();
            if (!hasError(path)) {
                errors.add(ctx, commandListener.isolatePath(readPath(path)));
            }
        }

        @Override
        public void exitDeisolatePath(
                DeisolatePathContext ctx) {
            PathContext path = ctx.path();
            if (!hasError(path)) {
                errors.add(ctx, commandListener.deisolatePath(readPath(path)));
            }
        }

        @Override
        public void exitSetRoleIncludes(
                SetRoleIncludesContext ctx) {
            SetRoleContext role = ctx.setRole();
            RolesContext roles = ctx.roles();
            if (!hasError(role, roles)) {
                errors.add(
                    ctx,
                    commandListener.setRoleIncludes(
                        readRole(role),
                        roleSet(roles)));
            }
        }

        /**
         * Named removePermissionsForPath in the grammar, but the call made is
         * removePathPermissions on the processor.
         */
        @Override
        public void exitRemovePermissionsForPath(
                RemovePermissionsForPathContext ctx) {
            RoleContext role = ctx.role();
            PathContext path = ctx.path();
            if (!hasError(role, path)) {
                errors.add(
                    ctx,
                    commandListener.removePathPermissions(
                        readRole(role),
                        readPath(path)));
            }
        }

        /**
         * The lock is read with the same unquoting as roles and paths.
         */
        @Override
        public void exitSetLockingPrincipalForRole(
                SetLockingPrincipalForRoleContext ctx) {
            RoleContext role = ctx.role();
            LockContext lock = ctx.lock();
            if (!hasError(role, lock)) {
                errors.add(
                    ctx,
                    commandListener.setLockingPrincipalForRole(
                        readRole(role),
                        readLock(lock)));
            }
        }

        /**
         * The tokens of the version command are not read; any version command that parses without
         * error sets SECURITY_LANGUAGE_V2.
         */
        @Override
        public void exitVersion(
                VersionContext ctx) {
            if (!hasError) {
                // We only support one language version.
                errors.add(
                    ctx,
                    commandListener.setLanguageVersion(SecurityLanguageVersion.SECURITY_LANGUAGE_V2));
            }
        }

        /**
         * Duplicate role names collapse in the set; the HashSet is sized to the number of role
         * contexts before being passed to ImmutableSet.from.
         */
        private static Set<String> roleSet(
                RolesContext rolesContext) {
            List<RoleContext> roleContexts = rolesContext.role();
            Set<String> roles = new HashSet<>(roleContexts.size());
            for (RoleContext r : roleContexts) {
                roles.add(readRole(r));
            }
            return ImmutableSet.from(roles);
        }

        /**
         * Uses the generated globalPermission() accessor and builds a fresh EnumSet each call, so,
         * unlike path permissions, nothing is shared or interned.
         */
        private static ImmutableEnumSet<GlobalPermission> globalPermissionSet(
                GlobalPermissionsContext globalPermissionsContext) {
            List<GlobalPermissionContext> permissionContexts = globalPermissionsContext.globalPermission();
            EnumSet<GlobalPermission> permissions = EnumSet.noneOf(GlobalPermission.class);
            for (GlobalPermissionContext permission : permissionContexts) {
                permissions.add(readPermission(GLOBAL_PERMISSION_CONVERTER, permission));
            }
            return ImmutableEnumSet.from(permissions);
        }

        /**
         * Because the scratch set is cleared first, permissions from the previous command cannot
         * leak in. The immutable result goes through the static intern set, so equal permission
         * sets can share one instance across parses.
         */
        private ImmutableEnumSet<PathPermission> pathPermissionSet(
                PathPermissionsContext pathPermissionsContext) {
            EnumSet<PathPermission> permissions = pathPermissions;
            permissions.clear();
            populatePathPermissionEnumSet(pathPermissionsContext, permissions);
            return INTERNED_PATH_PERMISSIONS.intern(ImmutableEnumSet.from(permissions));
        }

        /**
         * Walks all children and keeps only PathPermissionContext nodes, skipping any other
         * children of the permissions rule; repeated permissions add once.
         */
        private static void populatePathPermissionEnumSet(
                PathPermissionsContext pathPermissionsContext,
                EnumSet<PathPermission> permissions) {
            int count = pathPermissionsContext.getChildCount();
            for (int i = 0; i < count; i++) {
                ParseTree child = pathPermissionsContext.getChild(i);
                if (child instanceof SecurityParser.PathPermissionContext) {
                    permissions.add(readPermission(PATH_PERMISSION_CONVERTER, child));
                }
            }
        }
    }
}
