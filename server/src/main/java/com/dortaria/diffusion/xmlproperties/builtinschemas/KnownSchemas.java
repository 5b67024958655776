package com.dortaria.diffusion.xmlproperties.builtinschemas;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.xml.sax.SAXException;

/**
 * The schema against which every configuration file is validated. It is read once, from the
 * resource {@value #SCHEMA_RESOURCE} beside this class.
 */
public enum KnownSchemas {
    /**
     * The single instance.
     */
    KNOWN_SCHEMAS;

    /**
     * The name of the schema resource.
     */
    public static final String SCHEMA_RESOURCE = "diffusion-configuration.xsd";

    private final Schema schema;

    KnownSchemas() {
        final URL resource = KnownSchemas.class.getResource(SCHEMA_RESOURCE);
        if (resource == null) {
            throw new IllegalStateException("Configuration schema " + SCHEMA_RESOURCE + " not found");
        }
        try {
            schema = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI).newSchema(resource);
        }
        catch (SAXException e) {
            throw new IllegalStateException("Configuration schema " + SCHEMA_RESOURCE + " is not valid", e);
        }
    }

    /**
     * @return the schema of all the known configuration files
     */
    public Schema getKnownSchemas() {
        return schema;
    }
}
