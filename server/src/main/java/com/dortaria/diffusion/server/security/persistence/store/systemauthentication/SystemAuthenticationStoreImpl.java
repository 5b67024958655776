package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.client.security.authentication.Authenticator;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationCommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationDSLParser;
import com.dortaria.diffusion.server.security.authentication.SystemAuthenticatorFactory;
import com.dortaria.diffusion.server.security.authentication.systemhandler.SystemAuthenticator;
import com.dortaria.diffusion.server.security.persistence.model.Model;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModelImpl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.passwords.PasswordSchemes;
import com.dortaria.diffusion.server.security.persistence.store.AbstractStoreImpl;
import com.dortaria.diffusion.server.security.persistence.store.CommandScript;
import com.dortaria.diffusion.server.security.persistence.store.StoreFile;
import com.dortaria.diffusion.server.security.persistence.store.StoreFileImpl;
import com.dortaria.diffusion.server.security.persistence.store.StoreListener;
import com.dortaria.diffusion.server.start.Directories;

import java.util.stream.Collectors;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * {@link UpdatableSystemAuthenticationStore} implementation that uses
 * a {@link StoreFileImpl} to hold the security data.
 */
@Immutable
public final class SystemAuthenticationStoreImpl
    extends AbstractStoreImpl<
    SystemAuthenticationModel, MutableSystemAuthenticationModel, SystemAuthenticationCommandProcessor>
    implements UpdatableSystemAuthenticationStore, SystemAuthenticatorFactory {

    /**
     * Name of file that contains the system authentication data.
     */
    public static final String SYSTEM_AUTHENTICATION_FILE =
        "SystemAuthentication.store";

    private static final Logger LOG =
        I18nLogger.getLogger(SystemAuthenticationStoreImpl.class);

    /**
     * Construct.
     *
     * @param bootstrapConfig information for config of the server.
     * @param directories directories holding server data
     * @param passwordSchemes the scheme to use for hashing passwords.
     */
    public SystemAuthenticationStoreImpl(
            BootstrapConfig bootstrapConfig,
            Directories directories,
            PasswordSchemes passwordSchemes) {
        // The store file is named SYSTEM_AUTHENTICATION_FILE and is located through the bootstrap
        // config and directories.
        this(
            new StoreFileImpl(
                bootstrapConfig, directories, SYSTEM_AUTHENTICATION_FILE),
            passwordSchemes);
    }

    /**
     * Construct.
     *
     * @param file file holding store data
     * @param passwordSchemes the scheme to use for hashing passwords.
     */
    SystemAuthenticationStoreImpl(StoreFile file, PasswordSchemes passwordSchemes) {
        // Every mutable model, whether empty or copied from an existing model, is built with the
        // given password schemes.
        super("System Authentication",
            Model.ModelType.SYSTEM_AUTHENTICATION,
            file,
            SystemAuthenticationCommandsToModel::new,
            SystemAuthenticationCommandsToModelAndWriter::new,
            () -> new MutableSystemAuthenticationModelImpl(passwordSchemes),
            m -> new MutableSystemAuthenticationModelImpl(m, passwordSchemes),
            new SystemAuthenticationDSLParser());
        // No model is set yet, so this listener is not called now. It is called once start() loads
        // the initial model.
        addModelListener(
            new StoreListener<SystemAuthenticationModel>() {
                @Override
                public void onInitialModel(SystemAuthenticationModel model) {
                    // Only the initial model is checked. Models that are later replaced or updated
                    // produce no warning.
                    warnIfAnyPrincipalHasADeprecatedPasswordScheme(model);
                }

                @Override
                public void onModelReplaced(
                        SystemAuthenticationModel oldModel,
                        SystemAuthenticationModel newModel) {
                    // Ignore this event
                }

                @Override
                public void onModelUpdate(
                        SystemAuthenticationModel oldModel,
                        SystemAuthenticationModel newModel,
                        CommandScript script) {
                    // Ignore this event
                }
            });
    }

    /**
     * Log a warning message if any principal has a password that uses
     * a deprecated password scheme.
     *
     * @param model the model to check
     */
    private static void warnIfAnyPrincipalHasADeprecatedPasswordScheme(
            SystemAuthenticationModel model) {
        // An empty string means no principal uses a deprecated scheme, so nothing is logged.
        String names = deprecatedPrincipalNames(model);
        if (!names.isEmpty()) {
            LOG.warn(
                "SECURITY_DEPRECATED_PASSWORD_SCHEME",
                names);
        }
    }

    /**
     * Return a comma separated list of all principal names in the supplied
     * model that have a password that uses a deprecated password scheme.
     *
     * @param model the model to check
     * @return comma separated names; empty if no principals are using
     *  deprecated password schemes
     */
    static String deprecatedPrincipalNames(
            SystemAuthenticationModel model) {
        // Names are sorted so the warning is stable. For example, deprecated principals "b" and
        // "a" give "a, b".
        return model
            .getPrincipals().values().stream()
            .filter(p -> p.getPasswordHash().isDeprecated())
            .map(Principal::getName)
            .sorted()
            .collect(Collectors.joining(", "));
    }

    @Override
    public Authenticator newAuthenticator() {
        // The authenticator is given this store rather than a model snapshot.
        return new SystemAuthenticator(this);
    }
}
