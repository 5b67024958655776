/*
 * Reads MBean attributes from the platform MBean server and writes them as CBOR. serialiseJmxBeans
 * gathers the names that match the patterns and sorts them by canonical name. It then writes one
 * CBOR map entry per MBean through writeMBean, which reads the readable attributes and passes each
 * value to writeValue. writeValue maps JMX open types onto CBOR recursively. The quoted server
 * name is the only per-instance state, and the CBOR factory is shared by every call.
 */
package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.repackaged.jackson.core.JsonGenerator;
import com.dortaria.repackaged.jackson.dataformat.cbor.CBORFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Array;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.management.openmbean.TabularData;

import net.jcip.annotations.ThreadSafe;

/**
 * Serialises the readable attributes of the MBeans that match object name
 * patterns to CBOR: a map from object name to a map from attribute name to
 * value. MBeans of the server's JMX domain that belong to another server are
 * left out.
 */
@ThreadSafe
public final class JmxToCborSerialiser {

    /**
     * Only MBeans in this domain are filtered by their server key property; MBeans in any other
     * domain are always kept.
     */
    private static final String DOMAIN = "com.dortaria.diffusion";

    private static final CBORFactory CBOR = new CBORFactory();

    private final String serverName;

    /**
     * Constructor.
     *
     * @param serverConfig the server configuration
     */
    public JmxToCborSerialiser(ServerConfig serverConfig) {
        // Quoted so that it compares with key property values written in quoted form, since
        // getKeyProperty returns the value exactly as it appears in the name.
        serverName = ObjectName.quote(serverConfig.getServerName());
    }

    /**
     * Serialise the MBeans that match object name patterns.
     *
     * @param objectNames the object name patterns
     * @return the CBOR
     * @throws MalformedObjectNameException if a pattern is malformed
     * @throws IOException if the CBOR cannot be written
     */
    public IBytes serialiseJmxBeans(Collection<String> objectNames)
        throws MalformedObjectNameException, IOException {
        final MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // Keyed by canonical name, so an MBean matched by two patterns, such as java.lang:* and
        // java.lang:type=Memory, appears once, and the output is in sorted order.
        final Map<String, ObjectName> names = new TreeMap<>();
        for (String pattern : objectNames) {
            for (ObjectName name : server.queryNames(new ObjectName(pattern), null)) {
                // An MBean in this domain with no server key has a null key property, so it is
                // dropped.
                if (!DOMAIN.equals(name.getDomain()) || serverName.equals(name.getKeyProperty("server"))) {
                    names.put(name.getCanonicalName(), name);
                }
            }
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the generator flushes the CBOR into out before toByteArray reads it.
        try (JsonGenerator generator = CBOR.createGenerator(out)) {
            generator.writeStartObject();
            for (Map.Entry<String, ObjectName> entry : names.entrySet()) {
                generator.writeFieldName(entry.getKey());
                writeMBean(generator, server, entry.getValue());
            }
            generator.writeEndObject();
        }
        return IBytes.toIBytes(out.toByteArray());
    }

    private static void writeMBean(JsonGenerator generator, MBeanServer server, ObjectName name)
        throws IOException {
        // Opened before the try so the catch still leaves a closed, empty map for an MBean that
        // cannot be read.
        generator.writeStartObject();
        try {
            final MBeanAttributeInfo[] attributes = server.getMBeanInfo(name).getAttributes();
            final String[] readable = Arrays.stream(attributes)
                .filter(MBeanAttributeInfo::isReadable)
                .map(MBeanAttributeInfo::getName)
                .toArray(String[]::new);
            // The returned list holds only the attributes that could be read, so a failing
            // attribute is omitted rather than failing the whole MBean.
            for (Attribute attribute : server.getAttributes(name, readable).asList()) {
                generator.writeFieldName(attribute.getName());
                writeValue(generator, attribute.getValue());
            }
        }
        catch (JMException e) {
            // The MBean went away or cannot be read: it is written with no attributes.
        }
        generator.writeEndObject();
    }

    private static void writeValue(JsonGenerator generator, Object value) throws IOException {
        if (value == null) {
            generator.writeNull();
        }
        else if (value instanceof Boolean) {
            generator.writeBoolean((Boolean) value);
        }
        else if (value instanceof Double || value instanceof Float) {
            generator.writeNumber(((Number) value).doubleValue());
        }
        else if (value instanceof Number) {
            generator.writeNumber(((Number) value).longValue());
        }
        else if (value instanceof CompositeData) {
            final CompositeData data = (CompositeData) value;
            generator.writeStartObject();
            for (String key : data.getCompositeType().keySet()) {
                generator.writeFieldName(key);
                writeValue(generator, data.get(key));
            }
            generator.writeEndObject();
        }
        else if (value instanceof TabularData) {
            // Rows become an array of composite maps, and the table's index is not written
            // separately.
            writeValue(generator, ((TabularData) value).values().toArray());
        }
        else if (value.getClass().isArray()) {
            // Reflection handles primitive arrays such as long[] as well as object arrays.
            final int length = Array.getLength(value);
            generator.writeStartArray();
            for (int i = 0; i < length; i++) {
                writeValue(generator, Array.get(value, i));
            }
            generator.writeEndArray();
        }
        else {
            // Any other type, such as String or ObjectName, is written as its toString text.
            generator.writeString(value.toString());
        }
    }
}
