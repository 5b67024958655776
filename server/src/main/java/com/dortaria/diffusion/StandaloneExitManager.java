package com.dortaria.diffusion;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.lang.reflect.Method;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The implementation for {@link ExitManager} where the server is actually the operating
 * system process to be exited.
 *
 */
public final class StandaloneExitManager implements ExitManager {

  static {
    // Install the log manager that defers its reset until the shutdown handler runs
    System.setProperty(
        "java.util.logging.manager",
        ShutdownLogManager.class.getName());
  }

  private static final Logger LOG = I18nLogger.getLogger(StandaloneExitManager.class);

  private static final Runnable NOOP = () -> { };

  /**
   * Volatile because reset() writes it on whichever thread resets logging, and the shutdown
   * handler reads it.
   */
  private static volatile Runnable stopJavaUtilLogging = NOOP; //NOSONAR accessed from the static inner class
  private final AtomicBoolean invokedExit = new AtomicBoolean(false); //NOSONAR accessed from the inner thread
  private final RuntimeProxy runtime;
  private volatile Thread shutdownThread;

  /**
   * A log manager that remembers to reset the java.util.logging system on closedown.
   *
   * Note this class is only used if java.util.logging has not been initialised before the
   * static initializer of StandaloneExitManager sets the log manager property.
   */
  public static class ShutdownLogManager extends LogManager {

    @SuppressFBWarnings("ST_WRITE_TO_STATIC_FROM_INSTANCE_METHOD")
    @Override
    public void reset() {
      // The reset is stored instead of run, so java.util.logging keeps working until the shutdown
      // handler runs it after the server stops. If reset is called more than once, only the last
      // is kept.
      stopJavaUtilLogging = () -> super.reset(); //NOSONAR
    }
  }

  /**
   * Constructor.
   *
   * @param runtime the runtime proxy
   */
  public StandaloneExitManager(RuntimeProxy runtime) {
    this.runtime = runtime;
  }

  @Override
  public void registerShutdownHandler(Shutdown controller) {
    Thread thread = new ShutdownHandlerThread(controller);
    thread.setName("Diffusion shutdown handler");
    // The thread is stored before the hook is added so exitIfStandalone can remove it.
    shutdownThread = thread;
    runtime.addShutdownHook(thread);
  }

  @Override
  public void exitIfStandalone(ExitStatus exitStatus) {
    // If the Server is being shutdown from the system exit handler this will not succeed, so
    // this exits the VM if, and only if, the Server is stopped by other means
    if (invokedExit.compareAndSet(false, true)) { //NOSONAR
      Thread thread = shutdownThread;
      if (thread != null) {
        try {
          // Removing the hook stops the handler from shutting the server down a second time during
          // exit. Removal fails with IllegalStateException once the VM is already shutting down.
          runtime.removeShutdownHook(thread);
        }
        catch (IllegalStateException ex) {
          LOG.debug("Caught exception while removing shutdown hook", ex);
        }
      }
      runtime.exit(exitStatus); //NOSONAR
    }
  }

  /**
   * Flushes log4j2, if log4j2 is being used.
   * <p>
   * The SLF4J logger factory is checked for the log4j2 binding; any other binding has nothing to
   * shut down.
   *
   * @return the action that performs the flush
   */
  private static Runnable reflectLog4JShutdown() {
    // The binding is matched by class name, so there is no compile-time dependency on log4j2.
    boolean onLog4j2 = LoggerFactory.getILoggerFactory().getClass().getName().contains("Log4jLoggerFactory");
    return onLog4j2 ? reflectShutdownMethod("org.apache.logging.log4j.LogManager") : NOOP;
  }

  /**
   * Resolves a no-argument static {@code shutdown} method on the named class by reflection.
   *
   * @param className the name of the class.
   * @return the action that invokes the method, or {@link #NOOP} if it cannot be resolved.
   */
  static Runnable reflectShutdownMethod(String className) {
    try {
      Method method = Class.forName(className).getMethod("shutdown");
      return () -> {
        try {
          method.invoke(null);
        } catch (ReflectiveOperationException e) {
          // The method was already resolved, so a reflective failure here is not expected.
          throw new AssertionError(e);
        }
      };
    } catch (ReflectiveOperationException e) {
      LOG.info("DIFFUSION_CANT_SHUTDOWN_LOG4J");
    } catch (SecurityException e) {
      LOG.warn("DIFFUSION_CANT_SHUTDOWN_LOG4J", e);
    }
    return NOOP;
  }

  /**
   * A class to handle shutdown of the Diffusion Server when the
   * user terminates the JVM by a control-C signal, for example.
   */
  private final class ShutdownHandlerThread extends Thread {

    private final Shutdown controller;

    private final Runnable stopLog4j2;

    ShutdownHandlerThread(Shutdown controller) {
      this.controller = controller;
      // Resolved when the handler is registered, so the lookup and its log messages happen then
      // rather than inside the hook.
      stopLog4j2 = reflectLog4JShutdown();
    }

    @Override
    public void run() {
      // Set first, so exitIfStandalone called while the controller stops does not call exit from
      // inside this hook.
      invokedExit.set(true);
      LOG.info("DIFFUSION_CAUGHT_CLOSEDOWN");
      try {
        controller.shutdown("Requested by the host operating system or user", "system");
      }
      catch (Exception failedToStop) {
        // A failed stop is only logged, so logging is still stopped below.
        LOG.debug("Exception caught during shutdown", failedToStop);
      }
      // Logging is stopped last so messages written during shutdown are still output.
      stopJavaUtilLogging.run();
      stopLog4j2.run();
    }
  }
}
