package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.api.metrics.Gauge;
import com.dortaria.diffusion.api.metrics.Ignore;
import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;
import com.dortaria.diffusion.management.Notification;
import com.dortaria.diffusion.management.Notifications;
import com.dortaria.diffusion.management.PName;

/**
 * Management interface for multiplexers.
 *
 */
// Here "server" means the name of the server.
@DocumentedMBean(
    type = "Multiplexer",
    objectNameFormat = "com.dortaria.diffusion:type=Multiplexer,name=\"name\",server=\"server_name\"")
@Description(value = "Management interface to a multiplexer")
@Notifications({
    // Listeners receive plain javax.management.Notification instances, not a subtype. The
    // description marks this notification deprecated. The latency level it refers to is the
    // threshold returned by getLatencyWarningTime, in milliseconds. In this interface only
    // getNumberOfClients and getPendingEvents carry Gauge; the name, the threshold and
    // diagnosticReport carry Ignore. A new member needs one or the other chosen the same way.
    @Notification(
        published = javax.management.Notification.class,
        description = "Published in case of multiplexer latency (deprecated)")
})
public interface MultiplexerMXBean extends PrometheusMBean {

    /**
     * The Multiplexer name.
     * @return the name of this multiplexer object
     */
    @Description(value = "The Multiplexer name")
    @Ignore
    String getName();

    /**
     * The current number of clients assigned to multiplexer.
     * @return The number of client sessions assigned to this multiplexer.
     */
    @Description(value = "The current number of clients assigned to multiplexer")
    @Gauge
    int getNumberOfClients();

    /**
     * The threshold of multiplexer latency, after which warnings may be logged.
     *
     * @return warning time (ms).
     */
    @Description(value = "The latency threshold of this multiplexer, after which notifications will be sent")
    @Ignore
    long getLatencyWarningTime();

    /**
     * Number of operations pending on the multiplexer event queue.
     *
     * @return pending operations
     */
    @Description(value = "The number of operations pending on the multiplexer queue")
    @Gauge
    int getPendingEvents();

    /**
     * Generate a diagnostic report describing the state of the multiplexer.
     *
     * @return diagnostic report.
     */
    @Description(value = "Generate a diagnostic report describing the state of this multiplexer")
    @Ignore
    String diagnosticReport();

    /**
     * Start an event diagnostic recording, or change its end time if one is already in progress.
     *
     * @param duration number of milliseconds to record events for.
     */
    @Description(value = "Start an event diagnostic recording or change the end time if a recording is already in progress")
    void startEventDiagnosticRecording(
        @PName("duration") @Description(value = "Record events for this number of milliseconds") long duration);

    /**
     * Stop an event diagnostic recording.
     */
    @Description(value = "Stop an event diagnostic recording. The report will be produced to the server log.")
    void stopEventDiagnosticRecording();
}
