// Stand-in for an outside API (com.pb.spectrum.api.datetime) that can't be had.
package com.pb.spectrum.api.datetime;

/**
 * Stand-in for the outside type for a calendar date. The context-graph library only names this
 * class as a class literal, so it carries no members.
 */
public final class Date {

    private Date() {
    }
}
