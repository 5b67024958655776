package com.lanrarix.spectrum.contextgraph.server.common.monitors;

import jakarta.xml.bind.annotation.XmlType;

/**
 * An condition that is applied against the source node of EventMonitor trigger
 * 
 */
@XmlType(name = "NodeCondition")
public class NodeCondition extends EventMonitorCondition {

    /**
     * Changing this value makes previously serialized node conditions unreadable.
     */
    private static final long serialVersionUID = -2964789745665601524L;

}
