/*
 * Parses system authentication specs written in the ANTLR-generated SystemAuthentication grammar.
 * It supplies a lexer, a parser whose start rule is commands, and a listener that turns each
 * completed command rule into a call on a SystemAuthenticationCommandProcessor. The parser keeps
 * only its error limit and chunk size, while each listener it creates holds the processor and
 * error reporter for one parse. On exit from a command rule, the listener checks the rule's parts
 * with hasError and skips the command if any part is in error. Otherwise it unquotes and unescapes
 * the token texts, and most commands pass the processor's result to the error reporter along with
 * the context.
 */
package com.dortaria.diffusion.security.persistence.dsl;

import static com.dortaria.diffusion.utils.PropertyUtils.unquoteAndUnescape;

import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationBaseListener;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationLexer;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.AbstainAnonymousContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.AddPrincipalContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.AddPrincipalEncryptedContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.AddPrincipalEncryptedLockedContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.AddPrincipalLockedContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.AllowAnonymousContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.AssignRolesContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.DenyAnonymousContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.IgnoreClientProposedPropertyContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.LockPrincipalContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.PasswordContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.PrincipalContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.PropertyContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.PropertyValueContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.PropertyValuesContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.RegexContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.RemovePrincipalContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.RoleContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.RolesContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.SetPasswordContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.TrustClientProposedPropertyInContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.TrustClientProposedPropertyMatchesContext;
import com.dortaria.diffusion.security.persistence.dsl.generated.SystemAuthenticationParser.VerifyPasswordContext;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.NotThreadSafe;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.TokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * Spec parser for System authentication.
 *
 */
@Immutable
public final class SystemAuthenticationDSLParser extends
    AbstractDSLParser<SystemAuthenticationCommandProcessor, SystemAuthenticationParser> {

  /**
   * Uses an error report limit of 10 and the inherited default chunk size.
   */
  public SystemAuthenticationDSLParser() {
    this(10, DEFAULT_CHUNK_SIZE);
  }

  /**
   * Lets code in this package pick the error report limit and chunk size. Both are handed
   * unchanged to the base parser.
   */
  SystemAuthenticationDSLParser(int errorReportLimit, int chunkSize) {
    super(errorReportLimit, chunkSize);
  }

  @Override
  protected Lexer newLexer(CharStream in) {
    return new SystemAuthenticationLexer(in);
  }

  @Override
  protected SystemAuthenticationParser newParser(TokenStream tokenStream) {
    return new SystemAuthenticationParser(tokenStream);
  }

  @Override
  protected ParseTree newParseTree(SystemAuthenticationParser parser) {
    // Parsing starts at the commands rule, which is the root of the tree the listener walks.
    return parser.commands();
  }

  @Override
  protected ParseTreeListener newParseTreeListener(
      SystemAuthenticationCommandProcessor listener, ErrorReporter errors) {
    // A fresh adapter is created on each call and bound to the given processor and reporter, so
    // the adapter's non-thread-safe state stays out of this immutable parser.
    return new ListenerAdapter(listener, errors);
  }

  /**
   * Passes the commands found while traversing the parse tree to the
   * command processor.
   */
  @NotThreadSafe
  private static final class ListenerAdapter extends
      SystemAuthenticationBaseListener {
    /**
     * Receives one call per command that passes its checks, in the order the tree walk exits the
     * command rules.
     */
    private final SystemAuthenticationCommandProcessor commandListener;
    /**
     * Records each processor result against the context of the command that produced it.
     */
    private final ErrorReporter errors;

    ListenerAdapter(SystemAuthenticationCommandProcessor commandListener,
        ErrorReporter errors) {
      this.commandListener = commandListener;
      this.errors = errors;
    }

    @Override
    public void exitAddPrincipal(AddPrincipalContext ctx) {
      // hasError on these parts decides whether the command is skipped.
      PrincipalContext principal = ctx.principal();
      PasswordContext password = ctx.password();
      RolesContext roles = ctx.roles();

      if (!hasError(principal, password, roles)) {
        // Passes null as the locking principal. The locked variants pass the unescaped lock clause
        // text instead.
        errors.add(
            ctx,
            commandListener.addPrincipal(
                unquoteAndUnescape(principal.getText()),
                unquoteAndUnescape(password.getText()),
                roleSet(roles),
                null));
      }
    }

    @Override
    public void exitAddPrincipalEncrypted(
        AddPrincipalEncryptedContext ctx) {
      PrincipalContext principal = ctx.principal();
      PasswordContext password = ctx.password();
      RolesContext roles = ctx.roles();

      // Same checks as exitAddPrincipal, but the password text goes to addPrincipalEncrypted
      // instead of addPrincipal.
      if (!hasError(principal, password, roles)) {
        errors.add(
            ctx,
            commandListener.addPrincipalEncrypted(
                unquoteAndUnescape(principal.getText()),
                unquoteAndUnescape(password.getText()),
                roleSet(roles),
                null));
      }
    }

    /**
     * The lock clause is checked like the other parts; it is missing when the parser found no
     * 'by'. Its unescaped text becomes the last argument.
     */
    @Override
    public void exitAddPrincipalLocked(AddPrincipalLockedContext ctx) {
      PrincipalContext principal = ctx.principal();
      PasswordContext password = ctx.password();
      RolesContext roles = ctx.roles();
      LockPrincipalContext lock = ctx.lockPrincipal();

      // The null test comes before hasError(lock). When the lock clause is absent, the command is
      // dropped and nothing is added to the error reporter here.
      if (!hasError(principal, password, roles) && lock != null && !hasError(lock)) {
        errors.add(
            ctx,
            commandListener.addPrincipal(
                unquoteAndUnescape(principal.getText()),
                unquoteAndUnescape(password.getText()),
                roleSet(roles),
                unquoteAndUnescape(lock.getText())));
      }
    }

    @Override
    public void exitAddPrincipalEncryptedLocked(
        AddPrincipalEncryptedLockedContext ctx) {
      PrincipalContext principal = ctx.principal();
      PasswordContext password = ctx.password();
      RolesContext roles = ctx.roles();
      LockPrincipalContext lock = ctx.lockPrincipal();

      // Combines the encrypted-password call with a lock clause, and applies the same null test to
      // the lock.
      if (!hasError(principal, password, roles) && lock != null && !hasError(lock)) {
        errors.add(
            ctx,
            commandListener.addPrincipalEncrypted(
                unquoteAndUnescape(principal.getText()),
                unquoteAndUnescape(password.getText()),
                roleSet(roles),
                unquoteAndUnescape(lock.getText())));
      }
    }

    @Override
    public void exitSetPassword(SetPasswordContext ctx) {
      PrincipalContext principal = ctx.principal();
      PasswordContext password = ctx.password();

      // Both the principal and the password must be free of errors. The processor's result is then
      // recorded against this command.
      if (!hasError(principal, password)) {
        errors.add(
            ctx,
            commandListener.setPassword(
                unquoteAndUnescape(principal.getText()),
                unquoteAndUnescape(password.getText())));
      }
    }

    @Override
    public void exitVerifyPassword(VerifyPasswordContext ctx) {
      PrincipalContext principal = ctx.principal();
      PasswordContext password = ctx.password();

      // Same shape as exitSetPassword but calls verifyPassword, and its result is recorded in the
      // same way.
      if (!hasError(principal, password)) {
        errors.add(
            ctx,
            commandListener.verifyPassword(
                unquoteAndUnescape(principal.getText()),
                unquoteAndUnescape(password.getText())));
      }
    }

    @Override
    public void exitAssignRoles(AssignRolesContext ctx) {
      PrincipalContext principal = ctx.principal();
      RolesContext roles = ctx.roles();

      // roleSet collapses duplicate role names, so a role listed twice is passed once.
      if (!hasError(principal, roles)) {
        errors.add(
            ctx,
            commandListener.assignRoles(
                unquoteAndUnescape(principal.getText()),
                roleSet(roles)));
      }
    }

    @Override
    public void exitRemovePrincipal(RemovePrincipalContext ctx) {
      PrincipalContext principal = ctx.principal();

      // Only the principal is needed, and its unescaped text is passed to removePrincipal.
      if (!hasError(principal)) {
        errors.add(
            ctx,
            commandListener.removePrincipal(
                unquoteAndUnescape(principal.getText())));
      }
    }

    @Override
    public void exitAllowAnonymous(AllowAnonymousContext ctx) {
      RolesContext roles = ctx.roles();

      // The listed roles, with duplicates removed, are passed to allowAnonymousConnections.
      if (!hasError(roles)) {
        errors.add(
            ctx,
            commandListener.allowAnonymousConnections(roleSet(roles)));
      }
    }

    @Override
    public void exitDenyAnonymous(DenyAnonymousContext ctx) {
      // This rule has no parts to check, so the processor is called and its result recorded every
      // time the rule exits.
      errors.add(
          ctx,
          commandListener.denyAnonymousConnections());
    }

    @Override
    public void exitAbstainAnonymous(AbstainAnonymousContext ctx) {
      errors.add(
          ctx,
          commandListener.abstainAnonymousConnections());
    }

    @Override
    public void exitTrustClientProposedPropertyIn(
        TrustClientProposedPropertyInContext ctx) {
      PropertyContext propertyName = ctx.property();
      PropertyValuesContext propertyValues = ctx.propertyValues();

      if (!hasError(propertyName, propertyValues)) {
        // Unlike the principal and anonymous commands, this calls the processor without passing
        // anything to the error reporter.
        commandListener.trustClientProposedPropertyIn(
            unquoteAndUnescape(propertyName.getText()),
            propertySet(propertyValues));
      }
    }

    @Override
    public void exitTrustClientProposedPropertyMatches(
        TrustClientProposedPropertyMatchesContext ctx) {
      PropertyContext propertyName = ctx.property();
      RegexContext regexValue = ctx.regex();

      // The regex text is only unquoted and unescaped here and is not compiled by this class.
      if (!hasError(propertyName, regexValue)) {
        commandListener.trustClientProposedPropertyMatches(
            unquoteAndUnescape(propertyName.getText()),
            unquoteAndUnescape(regexValue.getText()));
      }
    }

    @Override
    public void exitIgnoreClientProposedProperty(
        IgnoreClientProposedPropertyContext ctx) {
      PropertyContext propertyName = ctx.property();

      if (!hasError(propertyName)) {
        // As with the other property commands, nothing is passed to the error reporter.
        commandListener.ignoreClientProposedProperty(
            unquoteAndUnescape(propertyName.getText()));
      }
    }

    private Set<String> propertySet(
        PropertyValuesContext propertyValuesContext) {
      // A missing values context yields an empty set rather than null.
      if (propertyValuesContext == null) {
        return Collections.emptySet();
      }

      final List<PropertyValueContext> propertyValueContexts =
          propertyValuesContext.propertyValue();
      // The HashSet removes duplicates, so values a, a and b give a two-element set.
      final Set<String> propertyValues =
          new HashSet<String>(propertyValueContexts.size());
      for (final PropertyValueContext p : propertyValueContexts) {
        propertyValues.add(unquoteAndUnescape(p.getText()));
      }

      // The set is wrapped with ImmutableSet.from before it reaches the processor.
      return ImmutableSet.from(propertyValues);
    }

    private Set<String> roleSet(RolesContext rolesContext) {
      // A missing roles context means an empty role set.
      if (rolesContext == null) {
        return Collections.emptySet();
      }

      final List<RoleContext> roleContexts = rolesContext.role();
      // Presized to the number of role tokens. The set may end up smaller once duplicates
      // collapse; for example, roles X, Y, X give two entries.
      final Set<String> roles = new HashSet<String>(roleContexts.size());
      for (final RoleContext r : roleContexts) {
        roles.add(
            unquoteAndUnescape(r.getText()));
      }

      // Returned through ImmutableSet.from, as in propertySet.
      return ImmutableSet.from(roles);
    }
  }
}
