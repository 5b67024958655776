/*
 * Checks an external licence verifier once at start-up and then again on a repeating schedule. The
 * start-up check runs on the calling thread, so a failure there stops start from completing. The
 * periodic checks run on the shared background pool, with the delay and period given in
 * milliseconds, and each failure is only logged. Every check runs with the context class loader
 * set to the loader of the verifier's class.
 */
package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.licence.DiffusionLicenceException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import com.dortaria.repackaged.picocontainer.Startable;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;

/**
 * Schedules verification of an {@link ExternalLicenceVerifier}.
 *
 */
public class ExternalLicenceVerifierAdapter implements Startable {

  /**
   * Logger intance.
   */
  private static final I18nLogger logger =
      I18nLogger.getLogger(ExternalLicenceVerifierAdapter.class);

  private final ExternalLicenceVerifier verifier;
  private final ScheduledExecutorService scheduler;

  public ExternalLicenceVerifierAdapter(
      ExternalLicenceVerifier verifier, CommonThreadPools pools) {

    this.verifier = verifier;
    this.scheduler = pools.getBackgroundThreadPool();
  }

  @Override
  public void start() {
    try {
      // This check runs before anything is scheduled, so if it fails no periodic task is ever
      // registered.
      runInVerifierClassLoader(verifier::verifyStartup);
    } catch (Throwable e) {
      if (((Logger) logger).isErrorEnabled()) {
        ((Logger) logger).error("LICENCE_EXTERNAL_VERIFICATION_FAILED_ON_STARTUP", verifier.getClass().getSimpleName());
      }
      // Wrapping the failure and rethrowing it makes start itself fail, which is the only way a
      // failed start-up check stops the server.
      throw new DiffusionLicenceException(e);
    }

    scheduler.scheduleAtFixedRate(
        () -> {
          try {
            // Catching Throwable here is required, because scheduleAtFixedRate suppresses all
            // later runs of a task that throws.
            runInVerifierClassLoader(verifier::verifyPeriodic);
          } catch (Throwable e) {
            if (((Logger) logger).isErrorEnabled()) {
              ((Logger) logger).error("LICENCE_EXTERNAL_VERIFICATION_FAILED_PERIODIC", verifier.getClass().getSimpleName(), e.getMessage());
            }
          }
        },
        verifier.getVerifyInitialDelay(),
        verifier.getVerifyPeriod(),
        TimeUnit.MILLISECONDS
    );
  }

  @Override
  public void stop() {
  }

  /**
   * Run the supplied {@link Runnable} with the supplied class loader set as the
   * thread's context class loader, restoring the original one afterwards.
   */
  public static void runWithContextClassLoader(ClassLoader loader, Runnable runnable) {
    Thread thread = Thread.currentThread();
    // The current loader is saved so the pooled or calling thread gets it back, even when the
    // runnable throws.
    ClassLoader original = thread.getContextClassLoader();
    thread.setContextClassLoader(loader);
    try {
      runnable.run();
    } finally {
      thread.setContextClassLoader(original);
    }
  }

  private void runInVerifierClassLoader(Runnable runnable) {
    // Uses the loader of the verifier's concrete class, so resources and classes the verifier
    // looks up through the context loader resolve against its own loader.
    runWithContextClassLoader(verifier.getClass().getClassLoader(), runnable);
  }
}
