package com.dortaria.diffusion.security.services;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.control.client.SecurityCommandScript;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.SecurityServices;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.types.ErrorReportList;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

/**
 * Base class for services that implement an update to security configuration
 * via a spec.
 *
 */
@ThreadSafe
abstract class AbstractUpdateService implements CommandService {
  private final SecurityServices theSecurityServices;

  /**
   * Built once and shared, because the required permission is the same for every request.
   */
  private static final ImmutableEnumSet<GlobalPermission> MODIFY_SECURITY_PERMISSIONS =
      ImmutableEnumSet.of(GlobalPermission.MODIFY_SECURITY);

  /**
   * Constructor.
   *
   * @param securityServices interface for the security stores
   */
  AbstractUpdateService(SecurityServices securityServices) {
    this.theSecurityServices = securityServices;
  }

  /**
   * Parse, validate and update based upon the spec.
   *
   * @param from session that generated the request
   * @param spec the spec
   * @param callback sends the response
   */
  @GlobalPermissions({GlobalPermission.MODIFY_SECURITY})
  public final void onRequest(
      SessionDescription from,
      SecurityCommandScript spec,
      final ServiceCallback<ErrorReportList> callback) {
    // The check comes before doUpdate, so no parsing or update starts until it returns.
    AccessControl.check(MODIFY_SECURITY_PERMISSIONS);
    // doUpdate returns a future, and the callback is bound to it rather than answered here.
    callback.bind(doUpdate(from, theSecurityServices, spec));
  }

  /**
   * Parse, validate and update based upon the spec.
   *
   * @param from session that generated the request
   * @param securityServices interface for the security stores
   * @param spec the spec
   */
  protected abstract CompletableFuture<ErrorReportList> doUpdate(
      SessionDescription from,
      SecurityServices securityServices,
      SecurityCommandScript spec);

  @Override
  public final String toString() {
    return this.getClass().getSimpleName();
  }

  @Override
  @GlobalPermissions({GlobalPermission.MODIFY_SECURITY})
  public void onRequest(Object from, Object spec, ServiceCallback callback) {
    // Repeats the permission check, then casts the arguments. A request of any other type fails
    // the cast with ClassCastException.
    AccessControl.check(MODIFY_SECURITY_PERMISSIONS);
    onRequest((SessionDescription) from, (SecurityCommandScript) spec, callback);
  }
}
