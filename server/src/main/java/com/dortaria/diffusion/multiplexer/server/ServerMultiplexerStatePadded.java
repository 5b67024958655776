/*
 * Extends ServerMultiplexerStateImpl without adding behaviour: it appends 128 byte fields that
 * nothing reads or writes, so each instance is larger than the inherited state alone. The
 * constructor only forwards its arguments, so all state and method logic come from the superclass.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.server.subscription.SubscriptionFilters;
import com.dortaria.diffusion.replication.topic.log.TopicPartitioning;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.sessiontrees.BranchMappingQuery;
import com.dortaria.diffusion.topics.TopicTree;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Final and package-private, so no further subclass can add fields after the padding.
 */
final class ServerMultiplexerStatePadded extends ServerMultiplexerStateImpl {
    // Padding bytes following the inherited state.
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b00, b01, b02, b03, b04, b05, b06, b07, b08, b09, b0a, b0b, b0c, b0d, b0e, b0f;
    /**
     * Eight rows of sixteen fields give 8 × 16 = 128 bytes, named b00 through b7f. The annotation
     * silences the static-analysis warning for fields that are never used.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b10, b11, b12, b13, b14, b15, b16, b17, b18, b19, b1a, b1b, b1c, b1d, b1e, b1f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b20, b21, b22, b23, b24, b25, b26, b27, b28, b29, b2a, b2b, b2c, b2d, b2e, b2f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b30, b31, b32, b33, b34, b35, b36, b37, b38, b39, b3a, b3b, b3c, b3d, b3e, b3f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b40, b41, b42, b43, b44, b45, b46, b47, b48, b49, b4a, b4b, b4c, b4d, b4e, b4f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b50, b51, b52, b53, b54, b55, b56, b57, b58, b59, b5a, b5b, b5c, b5d, b5e, b5f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b60, b61, b62, b63, b64, b65, b66, b67, b68, b69, b6a, b6b, b6c, b6d, b6e, b6f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD") byte b70, b71, b72, b73, b74, b75, b76, b77, b78, b79, b7a, b7b, b7c, b7d, b7e, b7f;

    /**
     * Passes all nine arguments to the superclass unchanged and in the same order, with no checks
     * here.
     */
    ServerMultiplexerStatePadded(
        String multiplexerName,
        MultiplexerRecorder recorder,
        Authorisation authorisation,
        OneWayServiceLocator serviceLocator,
        SubscriptionFilters subscriptionFilters,
        BranchMappingQuery branchMappings,
        TopicTree topicTree,
        MultiplexerDiagnostics diagnosticReporter,
        TopicPartitioning topicPartitioning) {
        super(multiplexerName, recorder, authorisation, serviceLocator, subscriptionFilters, branchMappings, topicTree, diagnosticReporter, topicPartitioning);
    }
}
