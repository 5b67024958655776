package com.dortaria.diffusion.clients.properties.listeners;

import com.googlecode.cqengine.query.Query;
import com.googlecode.cqengine.query.option.QueryOptions;
import com.dortaria.diffusion.clients.properties.SessionProperties;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import net.jcip.annotations.Immutable;

/**
 * Contains the information needed for the dispatcher to select the correct client sessions and the
 * appropriate properties of these clients once it has managed to select the registered listener
 * subset.
 *
 */
@Immutable
public final class SessionEventListenerContext {
  /**
   * One options instance is shared by every context and every match.
   */
  private static final QueryOptions QUERY_OPTIONS = new QueryOptions();

  private final boolean thisIsClusterAware;
  
  /**
   * The filter string for the listener. Determines how to select the sessions
   * that will correspond to the listener. Can be null if no constraint on the
   * sessions to be selected is required.
   */
  private final String theFilterString;
  
  /**
   * The query which should be evaluated against sessions corresponding to the
   * listener. Can be null if no constraint on the sessions to be selected is
   * required.
   */
  private final Query<SessionProperties> theSessionQuery;

  /**
   * The properties that should be sent to the listener. Can be null if none
   * should be sent.
   */
  private final Set<String> theProperties;
  
  /**
   * Sessions are only selected if their $StartTime value is greater than this value. A value of zero disables
   * this check.
   */
  private final long theSessionStartTime; 

  /**
   * A {@link Predicate} that returns true if the property key should be included in the
   * {@link SessionEventListenerContext#filterPropertyMap(Map)} result.
   */
  private final Predicate<String> propertiesFilter;

  public SessionEventListenerContext(
      boolean thisIsClusterAware,
      final String filterString,
      final Query<SessionProperties> sessionQuery,
      final Set<String> properties,
      long sessionStartTime) {
    
    this.thisIsClusterAware = thisIsClusterAware;
    theFilterString = filterString;
    theSessionQuery = sessionQuery;
    theProperties = properties;
    // With no requested properties, no key passes the filter, and both filter methods return an
    // empty map.
    if (theProperties == null) {
      // no properties
      this.propertiesFilter = key -> false;
    } else {
      // "*F" admits every key PropertyUtils treats as fixed, and "*U" admits every other key. For
      // example, with {"*U", "A"}, any non-fixed key passes, while a fixed key passes only if it
      // is named exactly.
      final boolean requiresAllFixed = properties.contains("*F");
      final boolean requiresAllUser = properties.contains("*U");
      this.propertiesFilter = key -> {
        if (PropertyUtils.isFixedSessionProperty(key)) {
          return requiresAllFixed || theProperties.contains(key);
        }
        return requiresAllUser || theProperties.contains(key);
      };
    }

    this.theSessionStartTime = sessionStartTime;
  }

  /**
   * @return the clusterAware
   */
  public boolean isClusterAware() {
    return thisIsClusterAware;
  }
  
  public Query<SessionProperties> getSessionQuery() {
    return theSessionQuery;
  }

  public String getSessionFilter() {
    return theFilterString;
  }

  public Set<String> getRequestedProperties() {
    return theProperties;
  }
  
  public long getSessionStartTime() {
    return theSessionStartTime;
  }

  /**
   * Returns true if the given {@link SessionProperties} object represents a session for which this listener is
   * registered 
   * 
   * @param sessionProperties
   * @return
   */
  boolean selects(SessionProperties sessionProperties) {
    // A session is selected only if the query matches and, when the start time is non-zero,
    // $StartTime is strictly greater. For example, a start time of 100 rejects 100 and accepts
    // 101. Long.parseLong throws NumberFormatException if the value is not a number.
    return (theSessionQuery == null || theSessionQuery.matches(sessionProperties, QUERY_OPTIONS)) && 
        ( theSessionStartTime == 0 || Long.parseLong(sessionProperties.getProperty("$StartTime")) > theSessionStartTime);
  }
  
  /**
   * Filters properties to include only those the listener is interested in.
   *
   * @param sessionProperties A set of session properties
   * @return The filtered properties
   */
  Map<String, String> filterProperties(SessionProperties sessionProperties) {
    if (theProperties == null) {
      return Collections.emptyMap();
    }

    return sessionProperties.getProperties(theProperties);
  }
  
  /**
   * Filters the supplied map to include only those properties in which the
   * listener is interested.
   *
   * @param properties A map of properties
   * @return The filtered properties
   */
  Map<String, String> filterPropertyMap(Map<String, String> properties) {
    if (theProperties == null) {
      return Collections.emptyMap();
    }
    
    // The result is a new HashMap. It is empty when no key passes, which is how
    // dispatchUpdateEvent detects an UPDATED event that changes nothing.
    return properties.entrySet().stream()
        .filter(e -> propertiesFilter.test(e.getKey()))
        .collect(
            HashMap::new,
            (m, e) -> m.put(e.getKey(), e.getValue()),
            HashMap::putAll);
  }
  @Override
  public int hashCode() {
    // Equality uses only the constructor inputs. propertiesFilter is derived from theProperties,
    // so it is left out.
    return Objects.hash(thisIsClusterAware, theFilterString, theSessionQuery, theProperties, theSessionStartTime);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (!(obj instanceof SessionEventListenerContext)) {
      return false;
    }
    
    SessionEventListenerContext other = (SessionEventListenerContext) obj;
    
    return thisIsClusterAware == other.thisIsClusterAware
        && Objects.equals(theFilterString, other.theFilterString)
        && Objects.equals(theSessionQuery, other.theSessionQuery)
        && Objects.equals(theProperties, other.theProperties)
        && theSessionStartTime == other.theSessionStartTime;
  }

  @Override
  public String toString() {
    return "SessionEventListenerContext [Cluster Aware=" + thisIsClusterAware + 
           ", Session Query=" + theFilterString + ", Properties=" + theProperties + 
           ",  Session Start Time=" + theSessionStartTime +  "]";
  }
}
