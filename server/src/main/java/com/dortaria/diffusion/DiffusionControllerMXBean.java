package com.dortaria.diffusion;

import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.Ignore;
import com.dortaria.diffusion.api.metrics.Info;
import com.dortaria.diffusion.api.metrics.Named;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Impact;
import com.dortaria.diffusion.management.PName;

import java.util.Date;
import java.util.Map;

/**
 * Managed bean for the Diffusion server controller.
 *
 */
@DocumentedMBean(
    type = "Server",
    objectNameFormat = "com.dortaria.diffusion:type=Server,server=\"server_name\""
)
@Description("Diffusion Server")
public interface DiffusionControllerMXBean extends PrometheusMBean {

  /**
   * Stops this server.
   */
  @Description("Stop this server")
  @Impact(1)
  void stopController();

  /**
   * Stops this server.
   *
   * @param reason the reason this server is stopping
   * @param adminName name of the administrator
   */
  @Description("Stop this server, and record the reason and administrator name")
  @Impact(1)
  void stopController(
      @PName("reason") @Description("Reason this server is stopping") String reason,
      @PName("adminName") @Description("Name of the administrator") String adminName
  );

  /**
   * @return The length of time this server has been running, as a formatted string. For example,
   * "3 hours 4 minutes 23 seconds".
   */
  @Description("Time this server has been running, as a formatted string. For example, \"3 hours "
                   + "4 minutes 23 seconds\"")
  String getUptime();

  /**
   * @return The length of time this server has been running, expressed in milliseconds
   */
  @Description("Time this server has been running, in milliseconds")
  @Gauge("millis")
  long getUptimeMillis();

  /**
   * @return The date and time when the server license expires.
   */
  @Description("License expiry date")
  Date getLicenseExpiryDate();

  /**
   * @return The number of days remaining until the server license expires.
   */
  @Description("Number of days remaining until license expiry.")
  @Gauge
  long getLicenseDaysRemaining();

  /**
   * @return The map of all licence properties to their values.
   */
  @Description("License properties")
  @Named("diffusion_license")
  Map<String, String> getLicenseProperties();

  /**
   * @return The amount of free memory available in the Java heap
   */
  @Description("Free memory available in the Java heap")
  @Gauge("bytes")
  long getFreeMemory();

  /**
   * @return The maximum amount of memory that the whole Java environment can allocate to the Java
   * heap
   */
  @Description("Maximum Java heap memory that can be allocated")
  @Gauge("bytes")
  long getMaxMemory();

  /**
   * @return Total amount of memory allocated to the Java heap
   */
  @Description("Total memory allocated to the Java heap")
  @Gauge("bytes")
  long getTotalMemory();

  /**
   * @return The version of the Diffusion server, for example 6.2.1_01.
   */
  @Description("Diffusion version, for example, 6.2.1_01")
  @Info(key = "version", additional = { "build_date", "getBuildDate" })
  @Named("diffusion_release")
  String getRelease();

  /**
   * @return The build date and time of the Diffusion software.
   */
  @Description("Build date and time of the Diffusion software")
  @Ignore
  String getBuildDate();

  /**
   * @return The directory in which this server was started.
   */
  @Description("Directory in which this server was started")
  String getUserDirectory();

  /**
   * @return The user account name under which this server is running.
   */
  @Description("User account under which this server is running")
  String getUserName();

  /**
   * @return The time zone the server is using.
   */
  @Description("Time zone this server is using")
  String getTimeZone();

  /**
   * @return The date and time that this server was started.
   */
  @Description("Date and time at which this server was started")
  Date getStartDate();

  /**
   * @return The time when this server was started, as milliseconds since the epoch.
   */
  @Description("Time at which this server was started, as milliseconds since the epoch")
  @Gauge("millis")
  long getStartDateMillis();

  /**
   * @return size of used swap spaces in bytes
   */
  @Description("Used swap space, in bytes")
  @Gauge("bytes")
  long getUsedSwapSpaceSize();

  /**
   * @return size of used physical memory in bytes
   */
  @Description("Used physical memory, in bytes")
  @Gauge("bytes")
  long getUsedPhysicalMemorySize();

  /**
   * @return The number of topics for this server
   */
  @Description("Number of topics hosted by this server")
  @Gauge
  long getNumberOfTopics();

  /**
   * @return map of lock name to session lock bean for all allocated session locks in the server.
   */
  @Description("Allocated session locks")
  Map<String, SessionLockBean> getSessionLocks();

  /**
   * Returns the statistics for the given session lock.
   *
   * @param lockName the name of the session lock.
   * @return the session lock bean or null if the lock is not allocated.
   */
  @Description("Query a session lock by name. Returns null if the lock is not allocated.")
  @SuppressWarnings("checkstyle:abbreviationaswordinname")
  @Impact(0)
  SessionLockBean getSessionLock(
      @PName("lockName") @Description("Session lock name") String lockName
  );
}
