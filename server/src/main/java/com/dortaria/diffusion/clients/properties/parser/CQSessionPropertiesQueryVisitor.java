/*
 * Turns a filter parse tree into a CQEngine query over SessionProperties, with one visit method
 * per grammar alternative. Leaf rules look up an attribute by property name and unquote their
 * string literals. From these they build equal, not-equal, in, has or regex queries, and roles
 * lists become equality tests on the roles attribute. A rule fails by recording a message, at its
 * start token's line and column, in the shared ErrorsReporter and returning null. Each combining
 * rule returns null if a child did, so any error yields a null result. The parser then reads
 * errors() to build its exception.
 */
package com.dortaria.diffusion.clients.properties.parser;

import com.googlecode.cqengine.attribute.Attribute;
import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.QueryFactory;
import com.googlecode.cqengine.query.logical.And;
import com.googlecode.cqengine.query.simple.Has;
import com.dortaria.diffusion.client.types.ErrorReport;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryBaseVisitor;
import com.dortaria.diffusion.clients.properties.parser.generated.SessionPropertiesQueryParser;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.List;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;
import java.util.stream.Collectors;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * ANTLR parse tree visitor which builds a predicate query for use with CQEngine over {@link SessionProperties} rows.
 */
final class CQSessionPropertiesQueryVisitor extends SessionPropertiesQueryBaseVisitor<Query<SessionProperties>> {
    /**
     * Maps a property name to its attribute, or returns null for names it does not know; each rule
     * that names a property reports that null as an invalid property name.
     */
    private final CQSessionPropertyAttributeProvider singleValueAttributes;
    /**
     * Only visitHasRoles uses this; each listed role becomes an equality test against it.
     */
    private final Attribute<SessionProperties, String> rolesAttribute;
    /**
     * This is the same reporter that the parser gives to its lexer and parser listeners, so syntax
     * errors and the errors recorded here end up in one list.
     */
    private final ErrorsReporter errors;

    CQSessionPropertiesQueryVisitor(
        CQSessionPropertyAttributeProvider singleValueAttributes,
        Attribute<SessionProperties, String> rolesAttribute,
        ErrorsReporter errors) {

        this.singleValueAttributes = singleValueAttributes;
        this.rolesAttribute = rolesAttribute;
        this.errors = errors;
    }

    @Override
    public Query<SessionProperties> visitIs(SessionPropertiesQueryParser.IsContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            // The literal passes through PropertyUtils.unquoteAndUnescape before comparison, as it
            // does in every rule here that takes strings.
            final String validated = PropertyUtils.unquoteAndUnescape(ctx.STRING().toString());
            return QueryFactory.equal(attribute, validated);
        }
        else {
            // The position is the start of the whole clause, not of the property name or the
            // literal.
            errors.add(
                ctx.getStart().getLine(),
                ctx.getStart().getCharPositionInLine(),
                String.format("Invalid property name %s", propertyName));
            return null;
        }
    }

    @Override
    public Query<SessionProperties> visitIsNot(SessionPropertiesQueryParser.IsNotContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            final String validated = PropertyUtils.unquoteAndUnescape(ctx.STRING().toString());
            // Builds not(equal) rather than a dedicated not-equal query.
            return QueryFactory.not(QueryFactory.equal(attribute, validated));
        }
        else {
            errors.add(
                ctx.getStart().getLine(),
                ctx.getStart().getCharPositionInLine(),
                String.format("Invalid property name %s", propertyName));
            return null;
        }
    }

    @Override
    public Query<SessionProperties> visitClauz(SessionPropertiesQueryParser.ClauzContext ctx) {
        return visit(ctx.clause());
    }

    @Override
    public Query<SessionProperties> visitNotEqual(SessionPropertiesQueryParser.NotEqualContext ctx) {
        // A null child means its error is already recorded, so null is passed up without adding
        // another report.
        final Query<SessionProperties> eq = visit(ctx.clause());
        if (eq != null) {
            return QueryFactory.not(eq);
        }
        else {
            return null;
        }
    }

    @Override
    public Query<SessionProperties> visitNegate(SessionPropertiesQueryParser.NegateContext ctx) {
        return visit(ctx.negation());
    }

    @Override
    public Query<SessionProperties> visitIntersect(SessionPropertiesQueryParser.IntersectContext ctx) {
        // Both sides are visited before the null check, so errors in both operands are recorded;
        // for example, two unknown property names give two reports.
        final Query<SessionProperties> left = visit(ctx.statement(0));
        final Query<SessionProperties> right = visit(ctx.statement(1));
        if (left != null && right != null) {
            return QueryFactory.and(left, right);
        }
        else {
            return null;
        }
    }

    @Override
    public Query<SessionProperties> visitUnion(SessionPropertiesQueryParser.UnionContext ctx) {
        final Query<SessionProperties> left = visit(ctx.statement(0));
        final Query<SessionProperties> right = visit(ctx.statement(1));
        if (left != null && right != null) {
            // Follows the same rule as intersection: null if either side failed, after both have
            // been visited.
            return QueryFactory.or(left, right);
        }
        else {
            return null;
        }
    }

    @Override
    public Query<SessionProperties> visitBraces(SessionPropertiesQueryParser.BracesContext ctx) {
        // Parentheses add no query node, because grouping is already fixed by the shape of the
        // tree.
        return visit(ctx.statement());
    }

    /**
     * The parser reads this after visit returns null, to build its ParseQueryException.
     */
    List<ErrorReport> errors() {
        return errors.asList();
    }

    @Override
    public Query<SessionProperties> visitHasRoles(SessionPropertiesQueryParser.HasRolesContext ctx) {
        // distinct drops equal role tests, so a repeated role adds no extra clause; for example,
        // roles 'A','B','A' give an And of two tests.
        final List<Query<SessionProperties>> queries = ctx.list().STRING().stream()
            .map(node -> QueryFactory.equal(rolesAttribute, PropertyUtils.unquoteAndUnescape(node.getText())))
            .distinct()
            .collect(Collectors.toList());
        // A single role yields its equality test directly instead of wrapping it in an And.
        if (queries.size() == 1) {
            return queries.get(0);
        }
        else {
            return new And<>(queries);
        }
    }

    @Override
    public Query<SessionProperties> visitHasProperty(SessionPropertiesQueryParser.HasPropertyContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            // Has matches sessions for which the attribute has a value, whatever that value is.
            return new Has<>(attribute);
        }
        else {
            errors.add(
                ctx.getStart().getLine(),
                ctx.getStart().getCharPositionInLine(),
                String.format("Invalid property name %s", propertyName));
            return null;
        }
    }

    @Override
    public Query<SessionProperties> visitAll(SessionPropertiesQueryParser.AllContext ctx) {
        // Matches every session and looks up no attribute, so this rule never records an error.
        return QueryFactory.all(SessionProperties.class);
    }

    @Override
    protected Query<SessionProperties> aggregateResult(
        Query<SessionProperties> aggregate, Query<SessionProperties> nextResult) {
        // The default child visiting uses this, so a later null does not replace an earlier
        // non-null result. For example, results Q then null give Q, while Q1 then Q2 give Q2.
        return nextResult == null ? aggregate : nextResult;
    }

    @Override
    public Query<SessionProperties> visitIn(SessionPropertiesQueryParser.InContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            // Unlike the roles rule, duplicates in the list are kept here; a session matches if
            // its value equals any entry.
            final List<String> stringList = ctx.list().STRING().stream()
                .map(ParseTree::getText)
                .map(PropertyUtils::unquoteAndUnescape)
                .collect(Collectors.toList());
            return QueryFactory.in(attribute, stringList);
        }
        else {
            errors.add(
                ctx.getStart().getLine(),
                ctx.getStart().getCharPositionInLine(),
                String.format("Invalid property name %s", propertyName));
            return null;
        }
    }

    @Override
    public Query<SessionProperties> visitMatches(SessionPropertiesQueryParser.MatchesContext ctx) {
        final String propertyName = ctx.ID().toString();
        final Attribute<SessionProperties, String> attribute = singleValueAttributes.getAttribute(propertyName);
        if (attribute != null) {
            final String validated = PropertyUtils.unquoteAndUnescape(ctx.STRING().toString());
            try {
                // The regex is compiled while the filter is parsed, so a bad pattern is caught
                // here and reported with the clause position.
                return QueryFactory.matchesRegex(attribute, Pattern.compile(validated));
            }
            catch (PatternSyntaxException e) {
                // The message quotes the unescaped pattern, which is the text that was given to
                // Pattern.compile.
                errors.add(
                    ctx.getStart().getLine(),
                    ctx.getStart().getCharPositionInLine(),
                    String.format("Invalid regex pattern %s", validated));
                return null;
            }
        }
        else {
            errors.add(
                ctx.getStart().getLine(),
                ctx.getStart().getCharPositionInLine(),
                String.format("Invalid property name %s", propertyName));
            return null;
        }
    }
}
