package com.lanrarix.spectrum.contextgraph.server.api.graph.datatypes;

import com.lanrarix.spectrum.contextgraph.server.api.graph.dbaccess.GraphDataSourceAccessException;

import java.util.Map;

/**
 * Converts values both ways between the graph data source and context graph representations. Only
 * conversion toward the context graph receives a ContextGraphDataType. The methods toward the data
 * source get the value alone, so any target type there has to follow from the value itself.
 */
public interface GraphDataSourceTypeConverter {

    /**
     * Convert the value from the graph data source 
     * type to the context graph type.
     * 
     * @param value             The database value
     * @param dataType          The context graph data type
     * @return                  The converted value
     */
    Object convertToContextGraphType(final Object value, final ContextGraphDataType dataType) throws GraphDataSourceAccessException;

    /**
     * Convert properties map entries to context graph type.
     * 
     * @param properties graph datasource properties map
     * @param propertyTypes map of property types
     * 
     * @return contextGraph properties map
     */
    Map<String, Object> convertPropertiesToContextGraphType(final Map<String, Object> properties, final Map<String, ContextGraphDataType> propertyTypes)
            throws GraphDataSourceAccessException;

    /**
     * Convert properties map entries to graph datasource type.
     * 
     * @param contextGraphProperties contextGraph properties map
     * 
     * @return graph datasource properties map
     */
    Map<String, Object> convertPropertiesToGraphDataSourceType(final Map<String, Object> contextGraphProperties, final boolean includeNullProperties)
            throws GraphDataSourceAccessException;

    /**
     * Convert value to the graph data source type.
     * 
     * @param value      The property value
     * @return           The converted property value
     * @throws GraphDataSourceAccessException
     */
    Object convertValueToGraphDataSourceType(final Object value) throws GraphDataSourceAccessException;

}
