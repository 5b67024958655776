package com.dortaria.diffusion.security;

import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.server.security.authorisation.enforcement.CurrentPrincipal;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.store.UpdatableStore;
import com.dortaria.diffusion.server.security.persistence.store.UpdateStoreException;
import com.dortaria.diffusion.server.security.persistence.store.security.UpdatableSecurityStore;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.UpdatableSystemAuthenticationStore;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.EnumMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;

import net.jcip.annotations.ThreadSafe;

/**
 * Applies update scripts to the security stores of this server on a
 * background thread, as the principal of the session that sent them, and
 * compacts a store file after every {@value #COMPACTION_INTERVAL} updates.
 */
@ThreadSafe
public class SecurityServicesImpl implements SecurityServices {

    /**
     * The number of updates to a store between compactions of its file.
     */
    static final int COMPACTION_INTERVAL = 100;

    private final UpdatableSecurityStore securityStore;
    private final UpdatableSystemAuthenticationStore systemAuthenticationStore;
    private final Executor executor;
    private final Map<Model.ModelType, AtomicInteger> updateCounts = new EnumMap<>(Model.ModelType.class);

    /**
     * Constructor.
     *
     * @param securityStore the security store
     * @param systemAuthenticationStore the system authentication store
     * @param serverThreadPools supplies the thread that applies updates
     */
    public SecurityServicesImpl(
        UpdatableSecurityStore securityStore,
        UpdatableSystemAuthenticationStore systemAuthenticationStore,
        ServerThreadPools serverThreadPools) {
        this.securityStore = securityStore;
        this.systemAuthenticationStore = systemAuthenticationStore;
        this.executor = serverThreadPools.getBackgroundThreadPool();
        for (Model.ModelType type : Model.ModelType.values()) {
            updateCounts.put(type, new AtomicInteger());
        }
    }

    @Override
    public final CompletableFuture<ErrorReportList> updateSecurity(
        SessionDescription session,
        SecurityCommandScript script) {
        return update(session, securityStore, script);
    }

    @Override
    public final CompletableFuture<ErrorReportList> updateSystemAuthentication(
        SessionDescription session,
        SecurityCommandScript script) {
        return update(session, systemAuthenticationStore, script);
    }

    private <M extends Model> CompletableFuture<ErrorReportList> update(
        SessionDescription session,
        UpdatableStore<M> store,
        SecurityCommandScript script) {
        return doUpdate(session, store, script).thenApply(result -> {
            if (result.getErrors().isEmpty() &&
                updateCounts.get(store.getModelType()).incrementAndGet() % COMPACTION_INTERVAL == 0) {
                compact(store.getModelType());
            }
            return result;
        });
    }

    /**
     * Applies an update script to a store.
     *
     * @param session the session making the update
     * @param store the store
     * @param commandScript the update
     * @param <M> the model type
     * @return the errors of the script
     */
    protected <M extends Model> CompletableFuture<ErrorReportList> doUpdate(
        SessionDescription session,
        UpdatableStore<M> store,
        SecurityCommandScript commandScript) {
        return CompletableFuture.supplyAsync(() -> {
            // The stores refuse changes to a role or principal locked by another principal.
            try (CurrentPrincipal.RestoreAuthentication ra = CurrentPrincipal.withAuthenticatedPrincipal(session)) {
                store.update(commandScript.getScript());
                return ErrorReportList.SUCCESS;
            }
            catch (UpdateStoreException ex) {
                return new ErrorReportList(ex.getErrors());
            }
        }, executor);
    }

    /**
     * Rewrites the file of a store from its model.
     *
     * @param type the kind of store
     */
    protected void compact(Model.ModelType type) {
        getStore(type).compact();
    }

    /**
     * @param type the kind of store
     * @param <T> the model type
     * @return the store
     */
    @SuppressWarnings("unchecked")
    protected final <T extends Model> UpdatableStore<T> getStore(Model.ModelType type) {
        return (UpdatableStore<T>) (type == Model.ModelType.SECURITY ? securityStore : systemAuthenticationStore);
    }
}
