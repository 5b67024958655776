/*
 * Runs the statements in order and returns the first non-null cursor, which gives if/elseif/else
 * behaviour. An IfStatement whose condition fails returns null, so the next statement is tried,
 * and a trailing unconditional chain acts as the else branch. toString rebuilds a textual form
 * from the same order.
 */
package com.dortaria.diffusion.topics.views.process;

import com.dortaria.diffusion.cbor.index.CborIndex;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Arrays;
import java.util.List;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * A list of statements.
 */
@ThreadSafe
public final class TopicViewProcessImpl implements TopicViewProcess {

    private static final Logger LOG = I18nLogger.getLogger(TopicViewProcessImpl.class);
    private final Statement[] theStatements;

    public TopicViewProcessImpl(List<Statement> statements) {
        // The list is copied into a new array, so later changes to the caller's list do not affect
        // this process.
        theStatements = new Statement[statements.size()];
        statements.toArray(theStatements);
    }

    @Override
    public CborIndex.Cursor execute(CborIndex.Cursor cursor) {
        for (Statement statement : theStatements) {
            CborIndex.Cursor result = statement.process(cursor);
            if (result != null) {
                return result;
            }
        }
        LOG.debug("No statements executed");
        return null;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(theStatements);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof TopicViewProcessImpl)) {
            return false;
        }
        TopicViewProcessImpl other = (TopicViewProcessImpl) obj;
        return Arrays.equals(theStatements, other.theStatements);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder(100);
        // The first IfStatement renders as "if", later ones as "elseif", and a non-if statement
        // after them as "else". For example, [if A, if B, chain C] becomes "if A elseif B else C".
        boolean foundIf = false;
        for (Statement statement : theStatements) {
            if (statement instanceof IfStatement) {
                if (foundIf) {
                    sb.append(" elseif ");
                } else {
                    foundIf = true;
                    sb.append("if ");
                }
                IfStatement ifStatement = (IfStatement) statement;
                sb.append(ifStatement.toString());
            } else {
                if (foundIf) {
                    sb.append(" else ");
                }
                sb.append(statement);
            }
        }
        return sb.toString();
    }
}
