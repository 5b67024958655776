/*
 * Enumerates the ten value types a context graph property can hold. Each constant is tied to a
 * Java class, and that class's string form is stored and returned by getDataType.
 */
package com.lanrarix.spectrum.contextgraph.server.api.graph.datatypes;

import com.pb.spectrum.api.datetime.Date;
import com.pb.spectrum.api.datetime.DateTime;
import com.pb.spectrum.api.datetime.Time;

import java.math.BigDecimal;

public enum ContextGraphDataType {

    STRING(String.class),
    INTEGER(Integer.class),
    LONG(Long.class),
    DOUBLE(Double.class),
    FLOAT(Float.class),
    BIGDECIMAL(BigDecimal.class),
    BOOLEAN(Boolean.class),
    DATE(Date.class),
    TIME(Time.class),
    DATETIME(DateTime.class);

    private final String dataTypeClass;

    private ContextGraphDataType(final Class<? extends Object> dataTypeClass) {
        // Class.toString adds a kind prefix, so INTEGER stores "class java.lang.Integer" rather
        // than the bare class name.
        this.dataTypeClass = dataTypeClass.toString();
    }

    public String getDataType() {
        return this.dataTypeClass;
    }

}
