/*
 * Implements the client library's Diffusion.Implementation with all sixteen overrides throwing the
 * IllegalStateException built by disallowed(), so any client API call routed through this
 * implementation fails instead of returning a factory, builder or converted value.
 */
package com.dortaria.diffusion;

import com.dortaria.diffusion.client.features.UpdateConstraint;
import com.dortaria.diffusion.client.features.control.Metrics;
import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.features.control.clients.ClientControl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.client.session.SessionFactory;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.client.session.proxy.ProxyAuthenticationFactory;
import com.dortaria.diffusion.client.topics.TopicSelectors;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.client.types.Credentials;
import com.dortaria.diffusion.datatype.DataTypes;

import java.util.Set;

/**
 * This class prevents anyone on classpath using client API
 */
final class DisableClientAPI implements com.dortaria.diffusion.client.Diffusion.Implementation {

  /**
   * Session creation is refused here like every other entry point, so no client session can be
   * opened through this implementation.
   */
  @Override
  public SessionFactory getSessionFactory() {
    throw disallowed();
  }

  @Override
  public Credentials.Factory getCredentialsFactory() {
    throw disallowed();
  }

  @Override
  public TopicSelectors getTopicSelectors() {
    throw disallowed();
  }

  @Override
  public ProxyAuthenticationFactory getProxyAuthenticationFactory() {
    throw disallowed();
  }

  @Override
  public DataTypes getDataTypes() {
    throw disallowed();
  }

  @Override
  public TopicSpecification newTopicSpecification(TopicType topicType) {
    throw disallowed();
  }

  @Override
  public UpdateConstraint.Factory updateConstraints() {
    throw disallowed();
  }

  /**
   * Conversion between a roles string and a set fails too, whatever the input, including null or
   * empty.
   */
  @Override
  public Set<String> stringToRoles(String roles) {
    throw disallowed();
  }

  @Override
  public String rolesToString(Set<String> roles) {
    throw disallowed();
  }

  @Override
  public String escape(String string) {
    throw disallowed();
  }

  @Override
  public SessionTrees.BranchMappingTable.Builder newBranchMappingTableBuilder() {
    throw disallowed();
  }

  @Override
  public Metrics.SessionMetricCollector.Builder newSessionMetricCollectorBuilder() {
    throw disallowed();
  }

  @Override
  public com.dortaria.diffusion.client.features.control.Metrics.TopicMetricCollector.Builder newTopicMetricCollectorBuilder() {
    throw disallowed();
  }

  /**
   * Although IllegalArgumentException is declared, this throws IllegalStateException for any
   * builder interface.
   */
  @Override
  public <B extends RemoteServers.RemoteServer.RemoteServerBuilder<B>> B newRemoteServerBuilder(Class<B> builderInterface)
      throws IllegalArgumentException {
    throw disallowed();
  }

  @Override
  public ClientControl.SessionEventParameters.Builder newSessionEventParametersBuilder() {
    throw disallowed();
  }

  /**
   * Parsing a session ID also throws IllegalStateException, not the declared
   * IllegalArgumentException, even for well-formed input.
   */
  @Override
  public SessionId sessionIdFromString(String sessionIdAsString) throws IllegalArgumentException {
    throw disallowed();
  }

  /**
   * Returns rather than throws, so each method can write "throw disallowed()" and still satisfy
   * the compiler's need for a return value, and the exception's stack trace is filled in here at
   * the call being refused.
   */
  private static IllegalStateException disallowed() {
    return new IllegalStateException("This API cannot be used after the server has stopped");
  }

}
