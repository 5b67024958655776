/*
 * Applies each parsed system authentication command to a mutable model and reports a
 * CommandResult. After each change that takes effect, it passes the command, rebuilt as normalised
 * text, to applied. applied does nothing here; every command method is final, so it is the only
 * point a subclass can override. Commands that carry passwords are rebuilt from the Principal the
 * model returns, through SystemAuthenticationModelImpl.addPrincipalCommand, so the text holds the
 * hash and not the clear password. The model is always changed before applied is called, and
 * verifyPassword never calls applied because it changes nothing.
 */
package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import static com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter.list;
import static com.dortaria.diffusion.security.persistence.dsl.SecurityDSLWriter.quote;

import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationCommandProcessor;
import com.dortaria.diffusion.server.security.persistence.model.DuplicateKeyException;
import com.dortaria.diffusion.server.security.persistence.model.UnknownKeyException;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModelImpl;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Applies system authentication commands to a model. A command the model
 * rejects becomes a failed result.
 */
@NotThreadSafe
class SystemAuthenticationCommandsToModel implements SystemAuthenticationCommandProcessor {

    /**
     * Changed in place by each command and shared with whoever created this processor.
     */
    private final MutableSystemAuthenticationModel model;

    /**
     * Constructor.
     *
     * @param model the model to change
     */
    SystemAuthenticationCommandsToModel(MutableSystemAuthenticationModel model) {
        this.model = model;
    }

    /**
     * Called after a command has changed the model.
     *
     * @param command the command as normalised text, without passwords in clear
     */
    protected void applied(String command) {
    }

    @Override
    public final CommandResult addPrincipal(String principal, String password, Set<String> roles, String lock) {
        try {
            // The model hashes the clear password and returns the new Principal. The normalised
            // text is built from that Principal, so only the hash reaches applied. A name that is
            // already present raises DuplicateKeyException, which becomes a failure.
            applied(addCommand(model.addPrincipal(principal, password, roles, lock)));
            return CommandResult.success();
        }
        catch (DuplicateKeyException | RuntimeException ex) {
            return CommandResult.failure(ex.getMessage());
        }
    }

    @Override
    public final CommandResult addPrincipalEncrypted(
        String principal, String password, Set<String> roles, String lock) {
        try {
            // Produces the same normalised text as addPrincipal, so both forms of the command are
            // written identically.
            applied(addCommand(model.addPrincipalEncrypted(principal, password, roles, lock)));
            return CommandResult.success();
        }
        catch (DuplicateKeyException | RuntimeException ex) {
            return CommandResult.failure(ex.getMessage());
        }
    }

    @Override
    public final CommandResult setPassword(String principal, String password) {
        try {
            final Principal changed = model.setPassword(principal, password);
            // Written as a remove followed by an add. For principal "bob", the text is a remove
            // principal line for bob, then an add principal line with the new hash and the roles
            // and lock of the Principal the model returned. Replaying the pair restores that
            // Principal.
            applied("remove principal " + quote(principal) + "\n" + addCommand(changed));
            return CommandResult.success();
        }
        catch (UnknownKeyException | RuntimeException ex) {
            return CommandResult.failure(ex.getMessage());
        }
    }

    @Override
    public final CommandResult verifyPassword(String principal, String password) {
        try {
            // A wrong password is a failure, not an exception. A principal the model does not know
            // comes back as a failure through the catch instead.
            return model.checkPassword(principal, password) ?
                CommandResult.success() :
                CommandResult.failure("Password verification failed for principal '" + principal + "'");
        }
        catch (UnknownKeyException | RuntimeException ex) {
            return CommandResult.failure(ex.getMessage());
        }
    }

    @Override
    public final CommandResult assignRoles(String principal, Set<String> roles) {
        try {
            model.assignRoles(principal, roles);
            // The roles are written as given, replacing the principal's roles when the text is
            // replayed.
            applied("assign roles " + quote(principal) + " " + list(roles) + "\n");
            return CommandResult.success();
        }
        catch (UnknownKeyException | RuntimeException ex) {
            return CommandResult.failure(ex.getMessage());
        }
    }

    @Override
    public final CommandResult removePrincipal(String principal) {
        try {
            model.removePrincipal(principal);
            applied("remove principal " + quote(principal) + "\n");
            return CommandResult.success();
        }
        catch (UnknownKeyException | RuntimeException ex) {
            return CommandResult.failure(ex.getMessage());
        }
    }

    @Override
    public final CommandResult allowAnonymousConnections(Set<String> roles) {
        // This command has no try block, so an exception from the model reaches the caller instead
        // of becoming a failed result. The same holds for the other anonymous connection commands
        // and for the trust-in and ignore commands.
        model.allowAnonymousConnections(roles);
        applied("allow anonymous connections " + list(roles) + "\n");
        return CommandResult.success();
    }

    @Override
    public final CommandResult denyAnonymousConnections() {
        model.denyAnonymousConnections();
        applied("deny anonymous connections\n");
        return CommandResult.success();
    }

    @Override
    public final CommandResult abstainAnonymousConnections() {
        model.abstainAnonymousConnections();
        applied("abstain anonymous connections\n");
        return CommandResult.success();
    }

    @Override
    public final CommandResult trustClientProposedPropertyIn(String propertyName, Set<String> propertyValues) {
        model.trustClientProposedPropertyIn(propertyName, propertyValues);
        applied("trust client proposed property " + quote(propertyName) + " in " + list(propertyValues) + "\n");
        return CommandResult.success();
    }

    @Override
    public final CommandResult trustClientProposedPropertyMatches(String propertyName, String regexValue) {
        // Only IllegalArgumentException is caught here; this covers PatternSyntaxException from
        // java.util.regex, which is a subclass of it. The failure message gains the prefix
        // "Invalid regular expression:". applied runs only after the model accepts the regex.
        try {
            model.trustClientProposedPropertyMatches(propertyName, regexValue);
        }
        catch (IllegalArgumentException ex) {
            return CommandResult.failure("Invalid regular expression: " + ex.getMessage());
        }
        applied("trust client proposed property " + quote(propertyName) + " matches " + quote(regexValue) + "\n");
        return CommandResult.success();
    }

    @Override
    public final CommandResult ignoreClientProposedProperty(String propertyName) {
        model.ignoreClientProposedProperty(propertyName);
        applied("ignore client proposed property " + quote(propertyName) + "\n");
        return CommandResult.success();
    }

    /**
     * Delegating keeps each add command identical to the one
     * SystemAuthenticationModelImpl.serialise writes for the same principal.
     */
    private static String addCommand(Principal principal) {
        return SystemAuthenticationModelImpl.addPrincipalCommand(principal);
    }
}
