package com.dortaria.diffusion.conversation;

import net.jcip.annotations.ThreadSafe;

/**
 * Makes the {@link ConversationSet} of each session.
 */
@ThreadSafe
public final class ConversationSetFactory {

    /**
     * @return a new, empty set of conversations
     */
    public ConversationSet newConversationSet() {
        return new ConversationSet();
    }
}
