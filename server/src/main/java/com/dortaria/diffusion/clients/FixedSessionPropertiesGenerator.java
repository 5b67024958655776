package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.connection.ClientType;
import com.dortaria.diffusion.api.internal.connection.TransportType;
import com.dortaria.diffusion.client.session.SessionId;
import com.dortaria.diffusion.clients.geoip.GeoIPData;
import com.dortaria.diffusion.clients.geoip.GeoLocation;
import com.dortaria.diffusion.server.security.authentication.model.DefaultRoles;
import com.dortaria.diffusion.time.SystemTime;
import com.dortaria.diffusion.utils.PropertyUtils;
import com.dortaria.diffusion.utils.ServerPropertyUtils;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.jcip.annotations.ThreadSafe;

/**
 * Generates the set of session properties that are generated for all new sessions.
 * <p>
 * These properties are not configurable and are generated based on the identity and source of the connection.
 * <p>
 * They include the following session properties:
 *
 * <DL>
 * <DT>$Principal</DT><DD>The name of the principal used to authenticate the session.</DD>
 * <DT>$Roles</DT><DD>The default roles granted to the session's principal.</DD>
 * <DT>$SessionId</DT><DD>The session's ID.</DD>
 * <DT>$Transport</DT><DD>The session's transport type.</DD>
 * <DT>$StartTime</DT><DD>The session's start time, in milliseconds.</DD>
 * <DT>$ClientType</DT><DD>The session's client type.</DD>
 * <DT>$ClientIP</DT><DD>The session's client IP address.</DD>
 * <DT>$Country</DT><DD>The country code of the session's client locale; empty if this information is
 * unavailable.</DD>
 * <DT>$Latitude</DT><DD>The session's client latitude decimal; it is declared unknown if this
 * information is unavailable.</DD>
 * <DT>$Longitude</DT><DD>The session's client longitude decimal; it is declared unknown if this
 * information is unavailable.</DD>
 * <DT>$Language</DT><DD>The language code of the session's client locale; empty if this information is
 * unavailable.</DD>
 * <DT>$ServerName</DT><DD>The name of the session's server.</DD>
 * <DT>$Connector</DT><DD>The name of the server connector that accepted the session.</DD>
 * </DL>
 *
 */
@ThreadSafe
public final class FixedSessionPropertiesGenerator {

    /**
     * Empty country and language codes, so $Country and $Language become empty strings when there
     * is no geographic data.
     */
    private static final Locale UNKNOWN_LOCALE = new Locale("", "");

    private final DefaultRoles defaultRoles;
    private final ServerConfig serverConfig;

    /**
     * Constructor.
     *
     * @param defaultRoles the default roles.
     * @param serverConfig the server config.
     */
    public FixedSessionPropertiesGenerator(DefaultRoles defaultRoles, ServerConfig serverConfig) {
        this.defaultRoles = defaultRoles;
        this.serverConfig = serverConfig;
    }

    /**
     * Generate a map of fixed session attributes.
     *
     * @param principal the principal.
     * @param sessionId the session ID.
     * @param remoteIpAddress the remote ip address.
     * @param clientType the client type.
     * @param connectorName the name of the connector that accepted the request.
     * @param transportType the transport type.
     * @param geoIPData the geographic data for the client, or {@code null} if unavailable.
     * @return the map of session properties.
     */
    public Map<String, String> generate(
            String principal,
            SessionId sessionId,
            String remoteIpAddress,
            ClientType clientType,
            String connectorName,
            TransportType transportType,
            GeoIPData geoIPData) {

        // A new map is built on every call. Every key starts with '$' to mark it as a fixed
        // property.
        final Map<String, String> sessionProperties = new HashMap<>();
        sessionProperties.put("$Principal", principal);
        sessionProperties.put("$ClientIP", remoteIpAddress);
        sessionProperties.put("$ClientType", clientType.toString());
        sessionProperties.put("$Connector", connectorName);
        // Roles are the defaults for this principal, flattened into one string value.
        sessionProperties.put("$Roles", PropertyUtils.setToString(defaultRoles.forPrincipal(principal)));
        sessionProperties.put("$ServerName", serverConfig.getServerName());
        sessionProperties.put("$SessionId", sessionId.toString());
        // Start time is taken at generation, in milliseconds from SystemTime.
        sessionProperties.put("$StartTime", Long.toString(SystemTime.currentTimeMillis()));
        sessionProperties.put("$Transport", transportType.toString());

        // Location keys are always present. Missing geographic data gives placeholder values
        // rather than omitting the keys.
        addLocationProperties(sessionProperties, geoIPData);

        return sessionProperties;
    }

    private static void addLocationProperties(final Map<String, String> sessionProperties, GeoIPData geoIPData) {
        // A null geoIPData falls back to UNKNOWN_LOCALE.
        final Locale locale = geoIPData != null ? geoIPData.getLocale() : UNKNOWN_LOCALE;
        sessionProperties.put("$Country", locale.getCountry());
        sessionProperties.put("$Language", locale.getLanguage());

        if (geoIPData != null) {
            final GeoLocation geoLocation = geoIPData.getGeoLocation();
            // Coordinates use Float.toString, e.g. 51.5f gives "51.5".
            sessionProperties.put("$Latitude", Float.toString(geoLocation.getLatitude()));
            sessionProperties.put("$Longitude", Float.toString(geoLocation.getLongitude()));
        }
        else {
            // Both coordinates get the same unknown marker when there is no geographic data.
            sessionProperties.put("$Latitude", ServerPropertyUtils.UNKNOWN_COORDINATE);
            sessionProperties.put("$Longitude", ServerPropertyUtils.UNKNOWN_COORDINATE);
        }
    }
}
