/*
 * Keeps, per event monitor name, the list of EventMonitorCondition objects given for it, in a
 * HashMap the constructor creates empty.
 */
package com.lanrarix.spectrum.contextgraph.server.common.monitors;

import jakarta.xml.bind.annotation.XmlType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

@XmlType(name = "PersistentMonitorCondition")
public class PersistentMonitorCondition {
    Map<String, List<EventMonitorCondition>> eventMonitorConditionsMap;

    public PersistentMonitorCondition() {
        this.eventMonitorConditionsMap = new HashMap<String, List<EventMonitorCondition>>();
    }

    public void addEventMonitorConditions(String eventMonitorName, List<EventMonitorCondition> eventMonitorConditions) {
        // A repeated name replaces the earlier list, and the list is stored as passed, so later
        // changes to it by the caller show through here.
        this.eventMonitorConditionsMap.put(eventMonitorName, eventMonitorConditions);
    }

    public Map<String, List<EventMonitorCondition>> getEventMonitorConditionsMap() {
        // Returns the live map, so changes made by callers change this object's state.
        return this.eventMonitorConditionsMap;
    }
}
