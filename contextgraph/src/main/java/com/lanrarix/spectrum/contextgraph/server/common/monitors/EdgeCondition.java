package com.lanrarix.spectrum.contextgraph.server.common.monitors;

import jakarta.xml.bind.annotation.XmlType;

/**
 * An condition that is applied against the source edge of EventMonitor trigger
 * 
 */
@XmlType(name = "EdgeCondition")
public class EdgeCondition extends EventMonitorCondition {

	/**
	 * Changing this value makes previously serialized edge conditions unreadable.
	 */
	private static final long serialVersionUID = -3646067775494634508L;
}
