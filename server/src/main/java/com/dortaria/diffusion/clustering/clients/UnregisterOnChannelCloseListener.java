package com.dortaria.diffusion.clustering.clients;

import com.dortaria.diffusion.message.MessageChannel;
import com.dortaria.diffusion.message.MessageChannelClosedReason;
import com.dortaria.diffusion.message.MessageChannelListener;

/**
 * Listener whose only job is to unregister its owner when the channel closes. All other events
 * fall through to the null listener.
 */
class UnregisterOnChannelCloseListener extends MessageChannelListener.NullMessageChannelListener {
    final ClusterPeerSessionMultiplexerClientImpl owner;

    UnregisterOnChannelCloseListener(final ClusterPeerSessionMultiplexerClientImpl owner) {
        super();
        this.owner = owner;
    }

    @Override
    public void messageChannelClosed(final MessageChannel messageChannel, final MessageChannelClosedReason reason, final Throwable cause) {
        this.owner.unregister();
    }
}
