package com.dortaria.diffusion.servers.routing;

import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.RemoteServerTopicRouting;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * Provides the topic routing of the sessions the server opens to remote
 * servers, which also answers topic removal state queries.
 */
@Immutable
public final class TopicRoutingProvider extends ProviderAdapter {

    /**
     * The provider.
     */
    public static final TopicRoutingProvider INSTANCE = new TopicRoutingProvider();

    private TopicRoutingProvider() {
    }

    /**
     * @param dataTypes the data types
     * @param topicTypeToDataType gives the data type of each topic type
     * @param threadPools the thread pools
     * @param internedSpecifications shares equal topic specifications
     * @return the topic routing of a session
     */
    public RemoteServerTopicRouting provide(
        DataTypes dataTypes,
        TopicTypeToDataType topicTypeToDataType,
        CommonThreadPools threadPools,
        InternedTopicSpecifications internedSpecifications) {
        return new RemoteServerTopicRoutingImpl(dataTypes, topicTypeToDataType, threadPools, internedSpecifications);
    }
}
