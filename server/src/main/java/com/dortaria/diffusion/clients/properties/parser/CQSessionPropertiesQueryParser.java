package com.dortaria.diffusion.clients.properties.parser;

import com.googlecode.cqengine.query.Query;
import com.dortaria.diffusion.clients.properties.ParseQueryException;
import com.dortaria.diffusion.clients.properties.SessionProperties;

/**
 * Parser for session query filters
 */
public interface CQSessionPropertiesQueryParser {
    /**
     * Parse a query.
     *
     * @param query query
     * @return a predicate query over {@link SessionProperties} objects
     * @throws ParseQueryException if there were errors parsing the filter
     */
    Query<SessionProperties> parseQuery(String query) throws ParseQueryException;
}
