/*
 * Turns a topic view specification string into a TopicViewModel. An ANTLR lexer and parser build a
 * parse tree, and one listener writes every syntax error into a shared list of error reports. If
 * that list is non-empty after parsing, parsing stops with ParseTopicViewException. Otherwise the
 * inner Visitor walks the tree clause by clause. It fills its fields (selector, path mappings,
 * transformations, property overrides, throttle, delay and the rest) and adds semantic errors to
 * the same list. A second check of the list either throws or builds the model from the visitor's
 * state and the calling principal.
 */
package com.dortaria.diffusion.topics.views;

import static com.dortaria.diffusion.io.bytes.IBytes.toIBytes;
import static com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal.currentPrincipal;
import static com.dortaria.diffusion.topics.views.ParserUtils.contextToString;
import static com.dortaria.diffusion.topics.views.ParserUtils.handleEscapedCharacters;
import static com.dortaria.diffusion.topics.views.TopicSpecificationMapping.SUPPORTED_PROPERTIES;

import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.json.impl.JSONPointer;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.json.JSONPatchException;
import com.dortaria.diffusion.json.JSONPatcher;
import com.dortaria.diffusion.json.patch.operations.AbstractPatchOperation;
import com.dortaria.diffusion.json.patch.operations.PatchOperation;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipalImpl;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationLexer;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DefaultClauseContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DelayContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.DurationContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ExpandDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.InsertContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PathDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PathMappingContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PropertiesContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.PropertyMappingContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ScalarDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.SeparatorContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ServerContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.SourceContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.StringContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ThrottleContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ThrottleCountContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.TimeUnitContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.TimeUnitsContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.TopicTypeContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ValueDirectiveContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ValueMappingContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParser.ValueTemplateContext;
import com.dortaria.diffusion.topics.views.dsl.generated.TopicViewSpecificationParserBaseVisitor;
import com.dortaria.diffusion.topics.views.process.ProcessParser;
import com.dortaria.diffusion.topics.views.process.ProcessParserImpl;
import com.dortaria.diffusion.topics.views.process.TopicViewProcess;
import com.dortaria.diffusion.types.ErrorReportImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import net.jcip.annotations.Immutable;

import org.antlr.v4.runtime.ANTLRErrorListener;
import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * An implementation of {@link TopicViewParser}
 */
@Immutable
public final class TopicViewParserImpl implements TopicViewParser {

    /**
     * Parses the source clause text into a selector; an IllegalArgumentException from it is turned
     * into an error report rather than thrown.
     */
    private final ServerTopicSelectorParser topicSelectorParser;
    /**
     * Used twice: to check the two time series range properties while visiting, and again inside
     * the TopicSpecificationMapping that the model carries.
     */
    private final TimeSeriesRangeParser rangeParser;
    /**
     * Only its string data type is used, to turn the text of an insert default clause into bytes.
     */
    private final DataTypes dataTypes;
    /**
     * Compiles patch clauses into operations; the same patcher is handed to the process parser
     * built below.
     */
    private final JSONPatcher jsonPatcher;
    /**
     * Built by the constructor rather than passed in, so process clauses always use the same JSON
     * patcher as patch clauses.
     */
    private final ProcessParser processParser;

    /**
     * Constructor.
     *
     * @param topicSelectorParser the parser used for topic selectors
     * @param rangeParser the parser for time series ranges
     * @param dataTypes the data types
     * @param jsonPatcher Patcher used for JSON patches.
     */
    public TopicViewParserImpl(
        ServerTopicSelectorParser topicSelectorParser,
        TimeSeriesRangeParser rangeParser,
        DataTypes dataTypes,
        JSONPatcher jsonPatcher) {
        this.topicSelectorParser = topicSelectorParser;
        this.rangeParser = rangeParser;
        this.dataTypes = dataTypes;
        this.jsonPatcher = jsonPatcher;
        this.processParser = new ProcessParserImpl(jsonPatcher);
    }

    /**
     * Works in two phases, and each ends by throwing if any error has been collected. A syntax
     * error therefore means the visitor never runs, and a semantic error means no model is built.
     */
    @Override
    public TopicViewModel parse(String name, String inputString)
        throws ParseTopicViewException {

        // The whole specification is read into memory as one char stream; line and column numbers
        // in error reports refer to positions in this string.
        final CharStream input = CharStreams.fromString(inputString);
        // Shared by the anonymous listener below and by the Visitor, so a thrown
        // ParseTopicViewException carries every error found in the phase that failed, in the order
        // found.
        final List<ErrorReport> errorReports = new ArrayList<>();

        // Lexer
        final TopicViewSpecificationLexer lexer =
            new TopicViewSpecificationLexer(input);

        // Add a listener that will add errors to our list of errors
        final ANTLRErrorListener errorCollector = new BaseErrorListener() {
            // Records the error instead of throwing, so the lexer and parser keep recovering and
            // one run can report several syntax errors. ANTLR gives a 1-based line and a 0-based
            // column.
            @Override
            public void syntaxError(
                Recognizer<?, ?> recognizer,
                Object offendingSymbol,
                int line,
                int charPositionInLine,
                String msg,
                RecognitionException e) {
                errorReports.add(
                    new ErrorReportImpl(msg, line, charPositionInLine));
            }
        };

        // Removing ANTLR's default listeners stops errors from being printed to the console;
        // afterwards the only record of a lexer error is the shared list.
        lexer.removeErrorListeners();
        lexer.addErrorListener(errorCollector);

        // Parser
        final TopicViewSpecificationParser parser =
            new TopicViewSpecificationParser(new CommonTokenStream(lexer));

        // The parser gets the same collector as the lexer, so token errors and grammar errors end
        // up in one list.
        parser.removeErrorListeners();
        parser.addErrorListener(errorCollector);

        // specification is the start rule. ANTLR returns a tree even after recovering from errors,
        // which is why the list is checked before the tree is used.
        ParseTree tree = parser.specification();
        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }

        // Build result
        Visitor visitor = new Visitor(name, errorReports);
        // Dispatches to the visitX overrides below for each clause; any rule without an override
        // falls through to visitChildren in the generated base visitor.
        visitor.visit(tree);
        // Errors here are semantic ones added by the visitor, such as duplicate clauses, bad
        // pointers or unsupported properties.
        if (!errorReports.isEmpty()) {
            throw new ParseTopicViewException(errorReports);
        }

        // Reached only when both phases produced no errors, so the visitor's fields describe a
        // specification that was accepted in full.
        return visitor.toTopicViewModel(inputString);
    }

    /**
     * Holds all mutable state for one parse; parse creates a new instance per call, so the
     * enclosing parser keeps no per-call state. Every visit method returns null, and results build
     * up in fields that toTopicViewModel reads at the end.
     */
    private final class Visitor
        extends TopicViewSpecificationParserBaseVisitor<Void> {

        private final String name;
        private final List<ErrorReport> errorReports;
        /**
         * Maps property name to the raw value text. A name repeated within the clause overwrites
         * its earlier value.
         */
        private final Map<String, String> propertyOverrides = new HashMap<>();
        /**
         * Left null when there is no source clause or when the selector text failed to parse.
         */
        private InternalTopicSelector selector;
        /**
         * Set by each server clause in turn, so the last one wins; it is wrapped in an Optional
         * when the model is built.
         */
        private String serverName;
        /**
         * Mappings from the path mapping clause, in template order; insert clauses build their own
         * separate lists.
         */
        private final List<PathMapping> pathMappings = new ArrayList<>();
        /**
         * Patch, process and insert transformations in the order their clauses appear.
         */
        private final List<Transformation> transformations = new ArrayList<>();
        private boolean propertiesSeen;
        /**
         * Becomes true only when an insert transformation is actually added; from then on, patch
         * and process clauses are rejected.
         */
        private boolean insertsSeen;
        /**
         * A null value means no throttle clause has been accepted, and it also serves as the
         * duplicate-clause check.
         */
        private Throttling throttling;
        /**
         * Delay in milliseconds; a value of 0 means no delay was recorded, and visitDelay uses
         * that value as its duplicate check.
         */
        private long delay;
        /**
         * Scratch value written by visitTimeUnit or visitDuration while a throttle or delay clause
         * visits its children, and read right afterwards by that clause.
         */
        private long lastDuration;
        private TimeUnit lastTimeUnit;
        /**
         * A null value means no value mapping clause has been accepted; a successful clause stores
         * at least ROOT, so a second clause is always reported.
         */
        private JSONPointer valueMapping;
        private boolean preserve;
        /**
         * A null value means no separator clause was accepted; an empty string is a valid,
         * distinct value.
         */
        private String separator;
        /**
         * A null value means no topic type clause; the value is passed to both the Evaluator and
         * the TopicSpecificationMapping.
         */
        private TopicType topicType;

        Visitor(final String name, final List<ErrorReport> errorReports) {
            propertiesSeen = false;
            insertsSeen = false;
            valueMapping = null;
            topicType = null;
            this.name = name;
            this.errorReports = errorReports;
            preserve = false;
        }

        /**
         * If the selector does not parse, an error is reported at the start of the clause and the
         * selector field is left unchanged.
         */
        @Override
        public Void visitSource(final SourceContext ctx) {
            final String selectorString = contextToString(ctx.string());
            try {
                selector = topicSelectorParser.parse(selectorString);
            }
            catch (IllegalArgumentException ex) {
                errorReports.add(
                    new ErrorReportImpl(
                        "Invalid topic selector " + selectorString,
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));
            }
            return null;
        }

        /**
         * There is no duplicate check here: a later server clause simply replaces the earlier
         * name.
         */
        @Override
        public Void visitServer(final ServerContext ctx) {
            serverName = contextToString(ctx.string());
            return null;
        }

        /**
         * The main path mapping allows both expand directives and path indexes; visitInsert calls
         * the same routine with both turned off.
         */
        @Override
        public Void visitPathMapping(final PathMappingContext ctx) {
            processPathMappings(
                ctx.pathTemplate().children, pathMappings, true, true);
            return null;
        }

        /**
         * Walks the children of a path template from left to right. Terminal children are literal
         * text fragments and all other children are directives. A literal becomes a
         * ConstantPathMapping after canonicalisation. A failed scalar or expand directive records
         * its error and abandons the remaining children. Empty-part errors and path directive
         * errors are recorded without stopping the loop.
         */
        @SuppressWarnings("checkstyle:MagicNumber")
        private void processPathMappings(
            final List<ParseTree> children,
            final List<PathMapping> mappings,
            final boolean expandAllowed,
            final boolean pathIndexAllowed) {

            // The loop uses an index rather than an iterator because canonicaliseFragment needs to
            // know whether a fragment is the first or the last child.
            for (int i = 0; i < children.size(); i++) {
                final ParseTree child = children.get(i);
                if (child instanceof TerminalNode) {
                    final TerminalNode node = (TerminalNode) child;
                    // The only terminal children expected are tokens of type 5; this is checked
                    // only when assertions are enabled.
                    assert node.getSymbol().getType() == 5 : node;

                    // Checked on the raw token text before any slash is trimmed, so a "//"
                    // anywhere in the fragment is reported.
                    addErrorIfFragmentContainsEmptyPart(node);

                    String text =
                        canonicaliseFragment(
                            node.getText(),
                            i,
                            children.size() - 1);

                    // A fragment made only of a boundary slash canonicalises to an empty string
                    // and adds no mapping; for example, a single child "/" becomes "".
                    if (!text.isEmpty()) {
                        mappings.add(
                            new ConstantPathMapping(
                                handleEscapedCharacters(text)));
                    }
                }
                else {
                    // Any non-terminal child is taken to be a directive; the three kinds are tried
                    // in turn: path, then scalar, then expand.
                    assert child instanceof DirectiveContext : child;

                    final DirectiveContext directive =
                        (DirectiveContext) child;

                    final PathDirectiveContext pathDirective =
                        directive.pathDirective();

                    if (pathDirective != null) {
                        processPathDirective(pathDirective, mappings);
                    }
                    else {
                        final ScalarDirectiveContext scalarDirective =
                            directive.scalarDirective();
                        // Only scalar and expand directives throw ErrorReportException to this
                        // point; processPathDirective records its own errors and returns normally.
                        try {
                            if (scalarDirective != null) {
                                processScalarDirective(
                                    scalarDirective,
                                    mappings,
                                    pathIndexAllowed);
                            }
                            else {
                                // An expand directive is treated as the remaining case once path
                                // and scalar are absent, and is allowed only when the caller
                                // permits it.
                                if (expandAllowed) {
                                    final ExpandDirectiveContext expandDirective =
                                        directive.expandDirective();
                                    assert expandDirective != null;
                                    processExpandDirective(
                                        expandDirective,
                                        mappings);
                                }
                                else {
                                    throw new ErrorReportException(
                                        directive,
                                        "expand not allowed in current path " +
                                            "mapping context");
                                }
                            }
                        }
                        catch (ErrorReportException e) {
                            errorReports.add(e.getError());
                            // Returning here skips the rest of the template, so the mapping list
                            // may be partial; the recorded error makes parse throw anyway, so that
                            // list is never used.
                            return;
                        }
                    }
                }
            }
        }

        /**
         * Reports only the first "//" in the token. The column is the token's start plus that
         * offset: a token "a//b" starting at column 10 is reported at column 11.
         */
        private void addErrorIfFragmentContainsEmptyPart(
            final TerminalNode node) {

            final int empty =
                node.getText().indexOf("//");

            if (empty >= 0) {
                errorReports.add(
                    new ErrorReportImpl(
                        "Literal path fragment contains empty part",
                        node.getSymbol().getLine(),
                        node.getSymbol().getCharPositionInLine() + empty));
            }
        }

        @SuppressWarnings("checkstyle:MagicNumber")
        private String canonicaliseFragment(
            final String fragmentText,
            final int position,
            final int lastPosition) {
            // Only the first child loses a leading '/', and only the last child loses a trailing
            // '/'. A middle fragment keeps both. For example, with children "/a/", directive,
            // "/c/", the fragments become "a/" and "/c". A single child loses both its leading
            // and its trailing '/'.
            String text = fragmentText;
            // The end check below runs on the text already shortened here, so a single child "/"
            // loses its one slash and then hits the length guard, giving "".
            if (position == 0 &&
                    text.charAt(0) == '/') {
                text = text.substring(1);
            }
            if (position == lastPosition) {
                final int length = text.length();
                if (length > 0 && text.charAt(length - 1) == '/') {
                    return text.substring(0, length - 1);
                }
            }
            return text;
        }

        /**
         * The first PARAMETER token is required and the second is optional; a missing second one
         * becomes -1. If either fails to parse as an integer, an error is recorded, no mapping is
         * added, and the caller goes on to the next child.
         */
        @SuppressWarnings("checkstyle:MagicNumber")
        private void processPathDirective(
            final PathDirectiveContext context,
            final List<PathMapping> fragments) {

            final List<TerminalNode> parameters = context.PARAMETER();

            try {
                fragments.add(
                    new SourcePathMapping(
                        integer(context, parameters.get(0)),
                        parameters.size() > 1 ?
                            integer(context, parameters.get(1)) :
                            -1));
            }
            catch (ErrorReportException e) {
                errorReports.add(e.getError());
            }
        }

        /**
         * Scans terminal tokens. A type-9 token seen before any type-47 token becomes the JSON
         * pointer; a type-9 token after one becomes the path index, and a later one replaces an
         * earlier one. A type-7 token ends the scan. For example, tokens [9 "/a", 47, 9 "2", 7]
         * give pointer /a and index 2, and [9 "/a", 7] gives /a and -1.
         */
        @SuppressWarnings("checkstyle:MagicNumber")
        private void processScalarDirective(
            final ScalarDirectiveContext context,
            final List<PathMapping> fragments,
            final boolean pathIndexAllowed)
            throws ErrorReportException {

            // These defaults stand when the matching token is missing: ROOT for the pointer and -1
            // for no path index.
            JSONPointer pointer = JSONPointer.ROOT;
            int pathIndex = -1;
            int parCount = 0;

            for (ParseTree child : context.children) {

                if (!(child instanceof TerminalNode)) {
                    continue;
                }

                final TerminalNode node = (TerminalNode) child;
                final int type = node.getSymbol().getType();

                if (type == 9) {
                    if (parCount == 0) {
                        pointer = parseJSONPointer(node, context);
                    }
                    else {
                        pathIndex =
                            parsePathIndex(context, node, pathIndexAllowed);
                    }
                }
                else if (type == 47) {
                    parCount++;
                }
                else if (type == 7) {
                    break;
                }
            }

            fragments.add(new ScalarPathMapping(pointer, pathIndex));
        }

        /**
         * Trims and parses the token text. For example, " 3 " gives 3 and "-1" is rejected as
         * negative. Text too large for an int fails with the NumberFormatException message. When
         * path indexes are not allowed, the check happens before any parsing.
         */
        private int parsePathIndex(
            final ScalarDirectiveContext context,
            final TerminalNode node,
            final boolean pathIndexAllowed)
            throws ErrorReportException {

            if (pathIndexAllowed) {
                try {
                    final int pathIndex = Integer.parseInt(node.getText().trim());
                    if (pathIndex < 0) {
                        throw new ErrorReportException(
                            context,
                            "Path index must not be negative");
                    }
                    return pathIndex;
                }
                catch (final NumberFormatException e) {
                    throw new ErrorReportException(
                        context,
                        e.getMessage());
                }
            }
            else {
                throw new ErrorReportException(
                    context,
                    "Path index not allowed in current context");
            }
        }

        /**
         * Fills a two-slot array, with p pointing at the slot being filled. A type-9 token sets
         * that slot. A type-47 token defaults an unset slot to ROOT and moves to the next slot. A
         * type-7 token ends the scan. For example, [9 "/x", 47, 7] gives (/x, ROOT) and [47, 9
         * "/y"] gives (ROOT, /y).
         */
        @SuppressWarnings("checkstyle:MagicNumber")
        private void processExpandDirective(
            final ExpandDirectiveContext context,
            final List<PathMapping> fragments)
            throws ErrorReportException {

            final JSONPointer[] parameters = new JSONPointer[] {null, null};
            int p = 0;

            for (ParseTree child : context.children) {

                if (!(child instanceof TerminalNode)) {
                    continue;
                }

                final TerminalNode node = (TerminalNode) child;
                final int type = node.getSymbol().getType();

                if (type == 9) {
                    parameters[p] = parseJSONPointer(node, context);
                }
                else if (type == 47) {
                    if (parameters[p] == null) {
                        parameters[p] = JSONPointer.ROOT;
                    }
                    p++;
                }
                else if (type == 7) {
                    break;
                }
            }

            // Only the current slot gets the default, so when no type-47 token is seen, the second
            // parameter stays null: [9 "/x"] gives (/x, null).
            if (parameters[p] == null) {
                parameters[p] = JSONPointer.ROOT;
            }

            fragments.add(
                new ExpandPathMapping(
                    parameters[0],
                    parameters[1]));
        }

        /**
         * A second properties clause is reported and none of its mappings are visited; the first
         * clause's mappings reach visitPropertyMapping through visitChildren.
         */
        @Override
        public Void visitProperties(final PropertiesContext ctx) {
            if (propertiesSeen) {
                errorReports.add(
                    new ErrorReportImpl(
                        "At most one properties clause is allowed",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));
                return null;
            }

            propertiesSeen = true;
            return visitChildren(ctx);
        }

        /**
         * The first string is the property name and the second is its value. Names outside
         * SUPPORTED_PROPERTIES are rejected. The two range properties must also parse as time
         * series ranges, or nothing is stored for them.
         */
        @Override
        public Void visitPropertyMapping(final PropertyMappingContext ctx) {
            final StringContext propertyContext =
                ctx.string(0);

            // Check property
            final String property = contextToString(propertyContext);

            if (SUPPORTED_PROPERTIES.contains(property)) {
                final StringContext propertyValue =
                    ctx.string(1);

                if (property.equals("TIME_SERIES_RETAINED_RANGE") ||
                    property.equals("TIME_SERIES_SUBSCRIPTION_RANGE")) {
                    try {
                        // The parsed range is discarded; the call only checks that the value is
                        // valid, and the raw text is what gets stored below.
                        rangeParser.parse(contextToString(propertyValue));
                    }
                    catch (IllegalArgumentException ex) {
                        errorReports.add(
                            new ErrorReportImpl(
                                "The property " + property +
                                    " has an invalid range specification",
                                propertyContext.start.getLine(),
                                propertyContext.start.getCharPositionInLine()));
                        return null;
                    }
                }

                propertyOverrides.put(
                    property,
                    contextToString(propertyValue));
            }
            else {
                errorReports.add(
                    new ErrorReportImpl(
                        "The property " + property +
                            " cannot be overridden by a topic view",
                        propertyContext.start.getLine(),
                        propertyContext.start.getCharPositionInLine()));
            }
            return null;
        }

        /**
         * Visits the children first, so that visitTimeUnit or visitDuration sets lastDuration and
         * lastTimeUnit, then builds the throttle from them. The count defaults to 1 when no
         * INTEGER is present. For example, if the children set 5 MINUTES and there is no count,
         * the result is Throttling(1, 5, MINUTES).
         */
        @SuppressWarnings("checkstyle:MagicNumber")
        @Override
        public Void visitThrottle(final ThrottleContext ctx) {
            if (throttling != null) {
                errorReports.add(
                    new ErrorReportImpl(
                        "At most one throttling clause is allowed",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));
                return null;
            }

            // Must run before lastDuration and lastTimeUnit are read below, because those fields
            // are filled only while the children are visited.
            visitChildren(ctx);

            // will get set if present
            final ThrottleCountContext throttleCountContext =
                ctx.throttleCount();
            final TerminalNode countInteger =
                    throttleCountContext.INTEGER();
            try {
                throttling =
                    new Throttling(
                        (countInteger != null) ?
                            integer(ctx, countInteger) :
                            1,
                        lastDuration,
                        lastTimeUnit);
            }
            catch (ErrorReportException e) {
                errorReports.add(e.getError());
            }

            return null;
        }

        /**
         * Converts the duration set by the children to milliseconds. For example, 2 MINUTES gives
         * 120000. Because delay doubles as the "seen" marker, any later delay clause is rejected
         * only when a non-zero delay was stored.
         */
        @Override
        public Void visitDelay(final DelayContext ctx) {
            if (delay != 0) {
                errorReports.add(
                    new ErrorReportImpl(
                        "At most one delay by clause is allowed",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));
                return null;
            }

            visitChildren(ctx);

            if (lastDuration != 0) {
                delay = lastTimeUnit.toMillis(lastDuration);
            }

            return null;
        }

        /**
         * The singular unit words always mean a count of one, so for example a minute unit sets
         * lastDuration to 1 and lastTimeUnit to MINUTES.
         */
        @Override
        public Void visitTimeUnit(final TimeUnitContext ctx) {
            if (ctx.SECOND() != null) {
                lastTimeUnit = TimeUnit.SECONDS;
            }
            else if (ctx.MINUTE() != null) {
                lastTimeUnit = TimeUnit.MINUTES;
            }
            else {
                assert ctx.HOUR() != null : ctx;
                lastTimeUnit = TimeUnit.HOURS;
            }
            lastDuration = 1L;
            return null;
        }

        /**
         * The plural unit words come with an explicit INTEGER. If that integer fails to parse, the
         * error is recorded and lastDuration keeps its previous value.
         */
        @Override
        public Void visitDuration(final DurationContext ctx) {
            final TimeUnitsContext timeUnit = ctx.timeUnits();
            if (timeUnit.SECONDS() != null) {
                lastTimeUnit = TimeUnit.SECONDS;
            }
            else if (timeUnit.MINUTES() != null) {
                lastTimeUnit = TimeUnit.MINUTES;
            }
            else {
                assert timeUnit.HOURS() != null : ctx;
                lastTimeUnit = TimeUnit.HOURS;
            }

            try {
                lastDuration = integer(ctx, ctx.INTEGER());
            }
            catch (ErrorReportException e) {
                errorReports.add(e.getError());
            }

            return null;
        }

        /**
         * The pointer comes from the directive's PARAMETER token; when that token is absent,
         * parseJSONPointer gives ROOT. A bad pointer is recorded as an error and leaves
         * valueMapping null.
         */
        @Override
        public Void visitValueMapping(
            ValueMappingContext valueMappingContext) {
            if (valueMapping != null) {
                errorReports.add(
                    new ErrorReportImpl(
                        "At most one value mapping clause is allowed",
                        valueMappingContext.start.getLine(),
                        valueMappingContext.start.getCharPositionInLine()));
                return null;
            }

            final ValueTemplateContext template =
                valueMappingContext.valueTemplate();

            final ValueDirectiveContext directive =
                template.valueDirective();

            try {
                valueMapping =
                    parseJSONPointer(
                        directive.PARAMETER(),
                        directive);
            }
            catch (ErrorReportException e) {
                errorReports.add(e.getError());
            }

            return null;
        }

        /**
         * Builds an InsertTransformation from a path template with no expand and no path index, a
         * source key, an insertion key and an optional default value. Keys left out default to
         * ROOT, but a ROOT insertion key is rejected.
         */
        @Override
        public Void visitInsert(final InsertContext ctx) {
            final List<PathMapping> insertPathMappings = new ArrayList<>();
            processPathMappings(
                ctx.pathMapping().pathTemplate().children,
                insertPathMappings,
                false,
                false);

            final JSONPointer sourceKey = parseInsertJSONPointer(ctx.sourceKey());
            final JSONPointer insertionKey = parseInsertJSONPointer(ctx.insertionKey());

            // Compares by reference with JSONPointer.ROOT, which parseInsertJSONPointer returns
            // when the key clause or its string is absent.
            if (insertionKey == JSONPointer.ROOT) {
                errorReports.add(
                    new ErrorReportImpl(
                        "Insertion key cannot be root",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));

                return null;
            }

            final IBytes defaultValue;
            final DefaultClauseContext defaultClause = ctx.defaultClause();
            if (defaultClause != null) {
                // The default text is encoded with the string data type, so the stored bytes are a
                // string value and not raw text.
                defaultValue = toIBytes(
                    dataTypes.string().toBytes(contextToString(defaultClause.defaultValue().string())));
            }
            else {
                defaultValue = null;
            }

            // Checks the whole shared list, so an error from any earlier clause, not only this
            // insert, keeps the transformation out and leaves insertsSeen false.
            if (errorReports.isEmpty()) {
                insertsSeen = true;
                transformations.add(
                    new InsertTransformation(insertPathMappings, sourceKey, insertionKey, defaultValue));
            }

            return null;
        }

        /**
         * Returns ROOT when the context or its string child is missing. A pointer that fails to
         * parse records an error and returns null instead.
         */
        private JSONPointer parseInsertJSONPointer(ParserRuleContext context) {
            if (context != null) {
                StringContext node = context.getRuleContext(StringContext.class, 0);
                if (node != null) {
                    try {
                        return parseJSONPointer(node.STRING(), context);
                    }
                    catch (ErrorReportException ex) {
                        errorReports.add(ex.getError());
                        return null;
                    }
                }
            }

            return JSONPointer.ROOT;
        }

        /**
         * Rejected once an insert has been accepted. Otherwise the patch text is compiled, and
         * each operation is cast to AbstractPatchOperation and validated. A JSONPatchException
         * from either step becomes one error, and no transformation is added.
         */
        @Override
        public Void visitPatch(final TopicViewSpecificationParser.PatchContext ctx) {

            if (insertsSeen) {
                errorReports.add(
                    new ErrorReportImpl(
                        "'patch' clause is not allowed after an 'insert'",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));

                return null;
            }

            final String patch = contextToString(ctx.patchString().string());
            try {
                final PatchOperation[] operations = jsonPatcher.compilePatch(patch);
                for (PatchOperation operation : operations) {
                    ((AbstractPatchOperation) operation).validate();
                }

                transformations.add(new PatchTransformation(operations));
            }
            catch (JSONPatchException ex) {
                errorReports.add(
                    new ErrorReportImpl(
                        "JSON Patch is invalid : " + ex.getMessage(),
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));
            }

            return null;
        }

        /**
         * A repeated clause is reported, but the flag is still true afterwards because any earlier
         * clause already set it.
         */
        @Override
        public Void visitPreserve(final TopicViewSpecificationParser.PreserveContext ctx) {
            if (preserve) {
                errorReports.add(
                    new ErrorReportImpl(
                        "At most one preserve topics clause is allowed",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));
            }

            preserve = true;
            return null;
        }

        /**
         * When there is no STRING token, the only accepted forms are an empty pair of double or
         * single quotes, which give the empty separator; anything else is reported. Text
         * containing "//" is rejected. Accepted text is passed through Matcher.quoteReplacement,
         * so it is safe as a regex replacement: "a$b" is stored as "a\$b".
         */
        @Override
        public Void visitSeparator(SeparatorContext context) {
            if (separator != null) {
                errorReports.add(
                    new ErrorReportImpl(
                        "At most one separator clause is allowed",
                        context.start.getLine(),
                        context.start.getCharPositionInLine()));
                return null;
            }

            // The STRING token text is used as it is; unlike pointers, it is not passed through
            // handleEscapedCharacters.
            final TerminalNode tn = context.string().STRING();

            if (tn == null) {

                final String contextText = context.string().getText();

                if ("\"\"".equals(contextText) || "''".equals(contextText)) {
                    separator = "";
                }
                else {
                    errorReports.add(
                        new ErrorReportImpl(
                            "Separator replacement can not be null",
                            context.start.getLine(),
                            context.start.getCharPositionInLine()));
                }

                return null;
            }

            final String separatorString = tn.getText();

            if (separatorString.contains("//")) {
                errorReports.add(
                    new ErrorReportImpl(
                        "Separator replacement can not contain empty path" +
                            " segments",
                        context.start.getLine(),
                        context.start.getCharPositionInLine()));
                return null;
            }

            separator = Matcher.quoteReplacement(separatorString);
            return null;
        }

        @Override
        public Void visitTopicType(final TopicTypeContext typeContext) {
            if (topicType != null) {
                errorReports.add(
                    new ErrorReportImpl(
                        "At most one topic type clause is allowed",
                        typeContext.start.getLine(),
                        typeContext.start.getCharPositionInLine()));
                return null;
            }

            final String topicTypeName = typeContext.topicTypeName().getText();
            // The grammar's type name is upper-cased to match the enum constant, so for example
            // "json" becomes TopicType.JSON.
            topicType = TopicType.valueOf(topicTypeName.toUpperCase());
            return null;
        }

        /**
         * Rejected once an insert has been accepted. Otherwise the text of the process string is
         * given to the process parser and the result is added as a transformation.
         */
        @Override
        public Void visitProcess(final TopicViewSpecificationParser.ProcessContext ctx) {
            if (insertsSeen) {
                errorReports.add(
                    new ErrorReportImpl(
                        "'process' clause is not allowed after an 'insert'",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));

                return null;
            }

            try {
                final TopicViewProcess process = processParser.parseProcess(ctx.processTemplate().processString()
                    .getText());
                transformations.add(new ProcessTransformation(process));
            }
            catch (ParseTopicViewException ex) {
                errorReports.add(
                    new ErrorReportImpl(
                        "Failed to parse process",
                        ctx.start.getLine(),
                        ctx.start.getCharPositionInLine()));
                // A general error at the clause start comes first, followed by the process
                // parser's own errors, whose positions come from that parser.
                errorReports.addAll(ex.getErrors());
            }
            return null;
        }

        /**
         * Called only after both error checks pass. The absent server name and throttle become
         * empty Optionals. The path mappings, transformations, value mapping and topic type are
         * combined by Evaluator.create.
         */
        TopicViewModel toTopicViewModel(String inputString) {
            // The principal is read at parse time, so the model records whoever is current when
            // parse runs, as a new principal object built from that principal's name and roles.
            final AuthenticatedPrincipal currentPrincipal =
                currentPrincipal();

            return new TopicViewModel(
                name,
                inputString,
                selector,
                Optional.ofNullable(serverName),
                Evaluator.create(pathMappings, transformations, valueMapping, topicType),
                new TopicSpecificationMapping(
                    name,
                    rangeParser,
                    propertyOverrides,
                    topicType
                ),
                new AuthenticatedPrincipalImpl(
                    currentPrincipal.getPrincipal(),
                    currentPrincipal.getAssignedRoles()
                ),
                Optional.ofNullable(throttling),
                delay,
                preserve,
                separator
            );
        }
    }

    /**
     * A null node means the pointer was left out and gives ROOT. Otherwise escapes are handled
     * before JSONPointer.parse, and a parse failure is rethrown as an ErrorReportException placed
     * at the given context.
     */
    private static JSONPointer parseJSONPointer(
        final ParseTree node,
        final ParserRuleContext context)
        throws ErrorReportException {

        if (node == null) {
            return JSONPointer.ROOT;
        }
        else {
            try {
                return
                    JSONPointer.parse(
                        handleEscapedCharacters(
                            node.getText()));
            }
            catch (IllegalArgumentException e) {
                throw
                    new ErrorReportException(
                        context,
                        e.getMessage());
            }
        }
    }

    /**
     * Trims before parsing, so " 7 " gives 7. Catching IllegalArgumentException also covers
     * NumberFormatException, so text out of int range such as "99999999999" is reported as
     * "expected integer" at the context.
     */
    private static int integer(
        final ParserRuleContext context,
        final ParseTree integer)
        throws ErrorReportException {
        try {
            return Integer.parseInt(integer.getText().trim());
        }
        catch (IllegalArgumentException e) {
            throw new ErrorReportException(
                context,
                "expected integer");
        }
    }
}
