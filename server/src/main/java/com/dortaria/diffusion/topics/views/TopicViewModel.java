package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.server.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

import java.util.Objects;
import java.util.Optional;

import net.jcip.annotations.ThreadSafe;

/**
 * Topic View model describing the content of a parsed topic view.
 */
@ThreadSafe
public final class TopicViewModel {

  /**
   * The name of the topic view.
   */
  private final String name;

  /**
   * The specification of the topic view.
   */
  private final String specification;

  /**
   * The topic selector for the source topic.
   */
  private final InternalTopicSelector sourceSelector;

  /**
   * The server name for this view.
   */
  private final Optional<String> serverName;
  
  /**
   * Topic Specification mapping defined for the view.
   */
  private final TopicSpecificationMapping topicSpecificationMapping;

  /**
   * Authenticated principal owning the view.
   */
  private final AuthenticatedPrincipal authenticatedPrincipal;

  /**
   * Throttling details.
   */
  private final Optional<Throttling> throttling;

  /**
   * The evaluator of this view.
   */
  private final Evaluator evaluator;
  
  /**
   * Number of milliseconds by which the values are delayed when processed by
   * the view.
   */
  private final long delay;

  /**
   * <code>true</code> if the views preserves the paths of the source topic.
   */
  private final boolean preserve;

  /**
   * The field separator for this view.
   */
  private final String separator;

  /**
   * Constructor.
   * 
   * @param name The name of the topic view
   * @param specification The specification of the topic view
   * @param sourceSelector The topic selector for the source topic
   * @param serverName the name of the server, or empty for local
   * @param evaluator The evaluator of this view
   * @param topicSpecificationMapping Topic specification mapping for the view.
   * @param authenticatedPrincipal Authenticated principal owning the view.
   * @param throttling Topic View throttling specification.
   * @param delay number of milliseconds by which the values are delayed when
   * processed by the view
   * @param preserve <code>true</code> if the view topic paths are to be
   * preserved
   * @param separator field separator to use in remote fields
   */
  public TopicViewModel(
      String name,
      String specification,
      InternalTopicSelector sourceSelector,
      Optional<String> serverName,
      Evaluator evaluator,
      TopicSpecificationMapping topicSpecificationMapping,
      AuthenticatedPrincipal authenticatedPrincipal,
      Optional<Throttling> throttling,
      long delay,
      boolean preserve,
      String separator)
      throws IllegalArgumentException {
    // A null name fails here with a NullPointerException before any other check.
    if (name.isEmpty()) {
      throw new IllegalArgumentException("Topic View name cannot be empty");
    }
    // The name "none" is rejected explicitly, even though it is not empty.
    if ("none".equals(name)) {
      throw new IllegalArgumentException("`none` is not a valid topic view name");
    }
    this.name = name;
    this.specification = specification;
    this.sourceSelector = sourceSelector;
    this.serverName = serverName;
    this.topicSpecificationMapping = topicSpecificationMapping;
    this.authenticatedPrincipal = authenticatedPrincipal;
    this.throttling = throttling;
    this.delay = delay;
    // Preservation is kept only when the evaluator maps paths from values. Otherwise
    // preservesTopics returns false even if it was requested.
    this.preserve = preserve && evaluator.valueDependentPathMapping();
    this.evaluator = evaluator;
    this.separator = separator;
  }

  /**
   * Get the name of the topic view.
   * 
   * @return The name of the topic view
   */
  public String getName() {
    return name;
  }

  /**
   * Get the textual specification of the topic view.
   * 
   * @return The textual specification of the topic view.
   */
  public String getSpecification() {
    return specification;
  }

  /**
   * {@link InternalTopicSelector} for this topic view.
   * 
   * @return The selector for the topic on which to base this view.
   */
  public InternalTopicSelector getSourceSelector() {
    return sourceSelector;
  }

  /**
   * Get the server name for this view, if it is a remote view
   * 
   * @return the server name for the remote view, or empty if the
   *         view is a local view
   */
  public Optional<String> getServerName() {
    return serverName;
  }
  
  /**
   * Determine if this view requires a new value.
   *
   * @return boolean.
   */
  public boolean needsIndependentValue() {
    // A value is needed when the evaluator requires one, when paths are preserved, or when there
    // is a positive delay. A delay of zero or less does not count.
    return evaluator.needsIndependentValue() || preserve || delay > 0;
  }
  
  /**
   * Get topic specification mapping for the view.
   *
   * @return topic specification mapping
   */
  public TopicSpecificationMapping getTopicSpecificationMapping() {
    return topicSpecificationMapping;
  }

  /**
   * Get the throttling details.
   *
   * @return The throttling details
   */
  public Optional<Throttling> getThrottling() {
    return throttling;
  }

  /**
   * Gets the number of milliseconds by which the view delays values
   *
   * @return number of milliseconds
   */
  public long getDelayBy() {
    return delay;
  }

  /**
   * Determines if the view preserves topics
   *
   * @return <code>true</code> if the topics are preserved
   */
  public boolean preservesTopics() {
    return preserve;
  }

  /**
   * Gets the configured remote field separator
   *
   * @return the remote field separator
   */
  public Optional<String> getSeparator() {
    // A null separator means none is configured and is reported as an empty Optional.
    return Optional.ofNullable(separator);
  }

  /**
   * Gets the authenticated principal owning the Topic View
   * 
   * @return authenticated principal.
   */
  public AuthenticatedPrincipal getAuthenticatedPrincipal() {
    return authenticatedPrincipal;
  }
  
  /**
   * Get the evaluator associated with the model.
   * 
   * @return evaluator.
   */
  public Evaluator getEvaluator() {
    return evaluator;
  }

  /**
   * Determine if the provided spec is applicable to this view.
   *
   * @param specification specification
   * @return <code>true</code> if the provided specification is applicable
   */
  public boolean appliesTo(TopicSpecification specification) {
    return evaluator.appliesTo(specification);
  }

  /**
   * Gets the path prefix for any topic paths managed by the view
   *
   * @return the path prefix
   */
  public String getPathPrefix() {
    return evaluator.getPathPrefix();
  }

  /**
   * Is a remote view
   * 
   * @return <code>true</code> if the view is remote, else <code>false</code>
   */
  public boolean isRemote() {
    return serverName.isPresent();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof TopicViewModel)) {
      return false;
    }

    final TopicViewModel other = (TopicViewModel) o;
    // The specification text is not compared, so models parsed from differently written texts with
    // equal parts are equal. The separator is compared in a null-safe way.
    return name.equals(other.name) &&
        sourceSelector.equals(other.sourceSelector) &&
        serverName.equals(other.serverName) &&
        evaluator.equals(other.evaluator) &&
        topicSpecificationMapping.equals(other.topicSpecificationMapping) &&
        throttling.equals(other.throttling) &&
        delay == other.delay &&
        preserve == other.preserve &&
        authenticatedPrincipal.equals(other.authenticatedPrincipal) &&
        Objects.equals(separator, other.separator);
  }

  @Override
  public int hashCode() {
    // hashCode uses exactly the fields that equals compares, leaving out the specification text,
    // so equal models always hash alike. Any field added to equals must be added here too.
    int result = name.hashCode();
    result = 31 * result + sourceSelector.hashCode();
    result = 31 * result + serverName.hashCode();
    result = 31 * result + evaluator.hashCode();
    result = 31 * result + topicSpecificationMapping.hashCode();
    result = 31 * result + throttling.hashCode();
    result = 31 * result + Long.hashCode(delay);
    result = 31 * result + Boolean.hashCode(preserve);
    result = 31 * result + Objects.hashCode(separator);
    result = 31 * result + authenticatedPrincipal.hashCode();
    return result;
  }

  @Override
  public String toString() {
    // Only the name and the specification text are shown, not the parsed parts.
    return "TopicView[Name=" + name + ", Specification=" + specification + "]";
  }
}
