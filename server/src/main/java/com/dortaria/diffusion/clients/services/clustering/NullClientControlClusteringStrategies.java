/*
 * Supplies fixed outcomes for session-directed clustering calls when no peer can take them. Each
 * method ignores its arguments and returns one of four shared, already-completed futures. Void,
 * selector and set-properties requests fail with NoSuchSessionException. Get-properties yields a
 * NO_SUCH_SESSION result, filter counts yield zero, and fetch queries yield an empty result. No
 * state changes, so calls may come in any order.
 */
package com.dortaria.diffusion.clients.services.clustering;

import com.dortaria.diffusion.client.features.NoSuchSessionException;
import com.dortaria.diffusion.command.commands.control.client.AbstractSessionIdRequest;
import com.dortaria.diffusion.command.commands.control.client.CountOrParserErrors;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.GetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesRequest;
import com.dortaria.diffusion.command.commands.control.client.SetSessionPropertiesResult;
import com.dortaria.diffusion.command.commands.control.client.SubscriptionRequest;
import com.dortaria.diffusion.command.commands.control.client.UnsubscribeAllControlRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsRequest;
import com.dortaria.diffusion.command.commands.control.topics.GetSelectorsResult;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQuery;
import com.dortaria.diffusion.command.commands.sessionfetch.SessionFetchQueryResult;
import com.dortaria.diffusion.command.services.ServiceDefinition;

import java.util.concurrent.CompletableFuture;

/**
 * Special implementation that will result in failure or empty results, for use
 * where no cluster peers are available.
 */
public final class NullClientControlClusteringStrategies
		implements ControlClientClusteringStrategies {

	private static final CompletableFuture<GetSessionPropertiesResult> NO_SUCH_SESSION_FUTURE =
			CompletableFuture.completedFuture(GetSessionPropertiesResult.NO_SUCH_SESSION);

	/**
	 * One failed future is shared by every caller, so each handler sees the same
	 * NoSuchSessionException instance rather than a fresh one per request.
	 */
	private static final CompletableFuture<Void> SESSION_NOT_FOUND_FUTURE =
			CompletableFuture.failedFuture(new NoSuchSessionException("No such session."));

	/**
	 * The session filter result is a bare count of zero; no parser errors are ever reported from
	 * here.
	 */
	private static final CompletableFuture<Integer> ZERO = CompletableFuture.completedFuture(0);

	private static final CompletableFuture<SessionFetchQueryResult>  NO_MATCHING_SESSIONS =
			CompletableFuture.completedFuture(SessionFetchQueryResult.EMPTY_SESSION_FETCH_RESULT);

	/**
	 * {@inheritDoc}
	 */
	@Override
	public <C extends AbstractSessionIdRequest> CompletableFuture<Void> invokeOnPeer(
			ServiceDefinition<C, Void> service,
			C command) {
		// Neither service nor command is inspected, so any request fails the same way.
		return sessionNotFound();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<Void> invokeSubscribeById(SubscriptionRequest request) {
		return sessionNotFound();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<Void> invokeUnsubscribeById(SubscriptionRequest request) {
		return sessionNotFound();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<Void> invokeUnsubscribeAllById(UnsubscribeAllControlRequest request) {
		return sessionNotFound();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<GetSelectorsResult> invokeGetTopicSelections(GetSelectorsRequest request) {
		return sessionNotFound();
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<GetSessionPropertiesResult> invokeOnPeer(GetSessionPropertiesRequest command) {
		// Absence is reported here as a normal result value rather than a failed future, unlike
		// set-properties below.
		return NO_SUCH_SESSION_FUTURE;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CompletableFuture<SetSessionPropertiesResult> invokeOnPeer(SetSessionPropertiesRequest command) {
		return sessionNotFound();
	}

	@Override
	public <C> CompletableFuture<Integer> invokeSessionFilterService(ServiceDefinition<C, CountOrParserErrors> service,
																		C command) {
		return ZERO;
	}

	@Override
	public CompletableFuture<SessionFetchQueryResult> invokeOnPeers(SessionFetchQuery command, SessionFetchQueryResult.Merger merger) {
		// The merger is never called, since there are no peer results to combine.
		return NO_MATCHING_SESSIONS;
	}

	/**
	 * The unchecked cast cannot go wrong at runtime: the shared future only ever holds an
	 * exception and never a value of any type T.
	 */
	@SuppressWarnings("unchecked")
	private static <T> CompletableFuture<T> sessionNotFound() {
		return (CompletableFuture<T>) SESSION_NOT_FOUND_FUTURE;
	}
}
