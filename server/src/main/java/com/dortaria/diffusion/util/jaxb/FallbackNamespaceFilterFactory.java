package com.dortaria.diffusion.util.jaxb;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchema;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * Creates SAX filters that put elements with no namespace into a fallback namespace, so that
 * documents written without a namespace can be read against a namespaced schema.
 */
public final class FallbackNamespaceFilterFactory {

    private FallbackNamespaceFilterFactory() {
    }

    /**
     * Returns the XML namespace of a JAXB root type: that of its {@link XmlRootElement}, or else
     * that of its package's {@link XmlSchema}.
     *
     * @param rootType the root type
     * @return the namespace, empty if there is none
     */
    public static String getNamespace(Class<?> rootType) {
        final XmlRootElement root = rootType.getAnnotation(XmlRootElement.class);
        if (root != null && !"##default".equals(root.namespace())) {
            return root.namespace();
        }
        final XmlSchema schema = rootType.getPackage().getAnnotation(XmlSchema.class);
        return schema == null ? "" : schema.namespace();
    }

    /**
     * Creates a namespace-aware filter, over a new SAX parser, that gives elements with no
     * namespace the fallback namespace.
     *
     * @param namespace the fallback namespace; if empty, elements are passed on unchanged
     * @return the filter
     * @throws IllegalStateException if no SAX parser can be created
     */
    public static XMLFilterImpl createFallbackNamespaceFilter(String namespace) {
        final SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return new FallbackNamespaceFilter(namespace, factory.newSAXParser().getXMLReader());
        }
        catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException("Unable to create XML parser", e);
        }
    }

    private static final class FallbackNamespaceFilter extends XMLFilterImpl {
        private final String theNamespace;

        FallbackNamespaceFilter(String namespace, org.xml.sax.XMLReader parent) {
            super(parent);
            theNamespace = namespace;
        }

        private String namespace(String uri) {
            return uri == null || uri.isEmpty() ? theNamespace : uri;
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes atts)
            throws SAXException {
            super.startElement(namespace(uri), localName, qName, atts);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(namespace(uri), localName, qName);
        }
    }
}
