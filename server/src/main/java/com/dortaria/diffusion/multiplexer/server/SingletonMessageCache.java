package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.command.sender.OneWayServiceLocator;
import com.dortaria.diffusion.message.ServiceMessage;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/**
 * Keeps the message serialised for the last request, so that a request sent to many sessions in
 * turn is serialised once.
 *
 * @param <C> the type of request
 */
@NotThreadSafe
@MultiplexerOnly
public final class SingletonMessageCache<C> implements OneWayServiceLocator.MessageCache<C> {

    private C lastRequest;
    private ServiceMessage lastMessage;

    @Override
    public ServiceMessage getOrCreate(C request, Supplier<ServiceMessage> messageCreator) {
        if (lastMessage == null || lastRequest != request) {
            lastMessage = messageCreator.get();
            lastRequest = request;
        }
        return lastMessage;
    }
}
