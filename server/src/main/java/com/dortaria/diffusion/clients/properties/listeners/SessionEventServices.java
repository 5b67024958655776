package com.dortaria.diffusion.clients.properties.listeners;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.commands.control.client.SessionEventListenerRegistrationRequest;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.session.impl.InternalSessionId;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Service responsible for registering and deregistering session event listeners.
 *
 */
public interface SessionEventServices {
  
  /**
   * Register a listener.
   * @param newSession
   * @param registrationRequest
   * @return error report
   */
  CompletionStage<ErrorReportList> registerListener(InternalClient newSession,
      SessionEventListenerRegistrationRequest registrationRequest);
  
  /**
   * Deregister an event listener.
   * @param sessionId
   * @param listenerId
   */
  void deregisterListener(InternalSessionId sessionId,
      ConversationId listenerId);
  
  /**
   * Get executor.
   * @return Executor
   */
  ScheduledExecutorService getExecutor();
  
  /**
   * Get sender factories.
   * @return sender factories
   */
  SessionEventSenderFactories getSenderFactories();

}
