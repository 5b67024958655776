/*
 * Marshals a named query that wraps a custom query, and separately a permissions object, to XML
 * with JAXB, and checks that each reads back with its values.
 */
package com.lanrarix.spectrum.contextgraph;

import com.lanrarix.spectrum.contextgraph.server.common.query.model.CustomQueryModel;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.namedquery.NamedQueryEntity;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.namedquery.QueryFlag;
import com.lanrarix.spectrum.contextgraph.server.common.query.model.namedquery.QueryPermissions;

import jakarta.xml.bind.JAXBContext;
import org.junit.jupiter.api.Test;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** A named query with its flag and permissions is stored as XML and read back. */
class NamedQueryStoreTest {

    @Test
    void namedQueryAndPermissionsRoundTripThroughXml() throws Exception {
        final CustomQueryModel custom = new CustomQueryModel();
        custom.gremlin = "g.V().hasLabel('Person')";
        final QueryPermissions permissions = new QueryPermissions();
        // Uses distinct values for the outer flag and the query flag, so a swap between them would
        // fail the checks.
        permissions.flag = 2;
        permissions.queryFlags = List.of(new QueryFlag("people", 1));
        // Both classes are named because the permissions object is marshalled on its own, not
        // inside the named query.
        final JAXBContext context = JAXBContext.newInstance(NamedQueryEntity.class, QueryPermissions.class);

        final StringWriter xml = new StringWriter();
        context.createMarshaller().marshal(new NamedQueryEntity(custom), xml);
        // The named query's root element is NamedQuery, and the XML is passed as the failure
        // message.
        assertTrue(xml.toString().contains("<NamedQuery>"), xml.toString());
        final NamedQueryEntity entity = (NamedQueryEntity) context.createUnmarshaller().unmarshal(new StringReader(xml.toString()));
        assertEquals(custom.gremlin, entity.customQuery.gremlin);
        // The constructor filled only the custom query slot, so the other three stay null after
        // reading back.
        assertNull(entity.ruleQuery);
        assertNull(entity.entityQuery);
        assertNull(entity.patternQuery);

        final StringWriter permissionsXml = new StringWriter();
        context.createMarshaller().marshal(permissions, permissionsXml);
        final QueryPermissions back = (QueryPermissions) context.createUnmarshaller()
                .unmarshal(new StringReader(permissionsXml.toString()));
        assertEquals(2, back.flag);
        // Reads the single flag through the iterator, which works for any collection type.
        final QueryFlag flag = back.queryFlags.iterator().next();
        assertEquals("people", flag.queryName);
        assertEquals(1, flag.flag);
    }
}
