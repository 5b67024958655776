/*
 * Rewrites a removal policy into the older "when" form by running the inherited parse pipeline
 * with a TopicRemovalPreVisitor bound to the session id; each call builds its own reports and
 * visitor.
 */
package com.dortaria.diffusion.topics.removal.dsl;

import com.dortaria.diffusion.dsl.ParserErrors;
import com.dortaria.diffusion.dsl.ParserException;

import net.jcip.annotations.Immutable;

@Immutable
public final class TopicRemovalPreParserImpl extends AbstractTopicRemovalParser<String> implements
    TopicRemovalPreParser {

    @Override
    public String parse(String inputString, String sessionId) throws ParserException {
        final ErrorReports errorReports = new ErrorReports();
        // Visitor and pipeline share errorReports, so visitor and syntax errors form one list.
        final TopicRemovalPreVisitor visitor = new TopicRemovalPreVisitor(sessionId, errorReports);

        // The inherited parse throws instead of returning null, so this never yields "when null".
        try {
            return "when " + parse(inputString, visitor, errorReports);
        }
        catch (TopicRemovalPolicyParseException ex) {
            // Reported errors are converted into a fresh ParserErrors.
            throw ex.toParserException(new ParserErrors());
        }
    }
}
