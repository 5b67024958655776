/*
 * Builds Hazelcast join settings for a node running in a Kubernetes pod. It reads the pod's
 * service account token, namespace and CA certificate from the mounted secret files, then queries
 * the Kubernetes API endpoints resource for the configured service over TLS. It keeps the IPs of
 * pods whose hostname ordinal falls in the same partition as the local pod. configureNode repeats
 * that lookup with a fixed delay while it finds no endpoints, then turns multicast off and lists
 * each IP it found as a TCP/IP join member on port 5701. The nested Address, Subset and Endpoints
 * classes are Jackson targets for the JSON response and ignore any fields they do not declare.
 */
package com.dortaria.diffusion.replication.hazelcast;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.hazelcast.config.Config;
import com.hazelcast.config.JoinConfig;
import com.hazelcast.config.MulticastConfig;
import com.hazelcast.config.NetworkConfig;
import com.hazelcast.config.SSLConfig;
import com.hazelcast.config.TcpIpConfig;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.logs.i18n.I18nUtils;
import com.dortaria.diffusion.utils.CharsetUtils;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.slf4j.Logger;

/**
 * Configure the Hazelcast for discovery of the other nodes.
 * <P>
 * The endpoints are discovered using the Kubernetes API.
 *
 */
public class HazelcastKubernetesConfigurator implements HazelcastConfigurator {
    /**
     * Bootstrap properties captured at construction; findEndpoints reads the service name,
     * partition size and cluster domain from them on every call.
     */
    private final Properties properties;
    private static final Logger LOG = I18nLogger.getLogger(HazelcastKubernetesConfigurator.class);

    /**
     * How many extra lookups configureNode makes after the first one returns no endpoints; read
     * once from a system property when the class loads, default 5.
     */
    private static final int K8S_RETRY_COUNT = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.replication.k8s.retry-count", 5);
    /**
     * Pause in milliseconds between those lookups, passed straight to Thread.sleep; default 1000.
     */
    private static final int K8S_RETRY_DELAY = ConfigurationUtils.getIntegerSystemProperty(
        "diffusion.replication.k8s.retry-delay", 1000);

    /**
     * Reads the token Kubernetes mounts for the pod's service account, decoded as UTF-8, which is
     * sent as a bearer token to the API; throws IOException when that mount is absent.
     */
    private static String getServiceAccountToken()
        throws IOException {
        final String file = "/var/run/secrets/kubernetes.io/serviceaccount/token";
        return CharsetUtils.bytesUTF8ToString(Files.readAllBytes(Paths.get(file)));
    }

    /**
     * Reads the pod's own namespace from the service account mount, so only endpoints in that
     * namespace are queried.
     */
    private static String getNamespace()
        throws IOException {
        final String file = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
        return CharsetUtils.bytesUTF8ToString(Files.readAllBytes(Paths.get(file)));
    }

    /**
     * The single CA certificate from ca.crt is put into an empty in-memory key store (load(null)
     * initialises it without a file), and that store seeds a default-algorithm trust manager
     * factory, so the API server's certificate is checked against the cluster CA.
     */
    private static TrustManager[] getCATrustManagers()
        throws IOException, CertificateException, NoSuchAlgorithmException, KeyStoreException {
        try (InputStream is = Files.newInputStream(Paths.get("/var/run/secrets/kubernetes.io/serviceaccount/ca.crt"))) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final X509Certificate caCert = (X509Certificate) cf.generateCertificate(is);
            final TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
            final KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            ks.load(null);
            ks.setCertificateEntry("caCert", caCert);
            tmf.init(ks);
            return tmf.getTrustManagers();
        }
    }

    public HazelcastKubernetesConfigurator(BootstrapConfig config) {
        this.properties = config.getProperties();
    }

    /**
     * Find the list of endpoints.
     *
     * @return the list of endpoints to use for discovery
     */
    List<String> findEndpoints() throws ConfigException {
        // The partition size is read as text here and parsed inside the try below, so a
        // non-numeric value surfaces as a ConfigException rather than a raw NumberFormatException.
        final String serviceName = properties.getProperty("diffusion.replication.k8s.servicename", "diffusion");
        final String servicePartitionSize =
            properties.getProperty("diffusion.replication.k8s.service-partition-size", "1024");
        final String domain = properties.getProperty("diffusion.replication.k8s.domain", "cluster.local");

        // Kubernetes suggested host for accessing the Kubernetes API from within containers
        final String host = "https://kubernetes.default.svc." + domain;

        LOG.info("K8S_FINDING_ENDPOINTS", host);

        // Filled from inside the forEach lambdas below; an empty result makes configureNode retry.
        final List<String> hazelcastEndpoints = new CopyOnWriteArrayList<>();
        try {
            final String namespace = getNamespace();
            //Get the endpoints from this namespace
            final String path = String.format("/api/v1/namespaces/%s/endpoints/", namespace);
            final int partitionSize = Integer.parseInt(servicePartitionSize);
            // Ordinal of this pod taken from its hostname, e.g. 3 for a name ending in -3, or 0
            // when it can't be parsed.
            final int localOrdinal = getLocalOrdinal();
            LOG.debug("Local k8s ordinal is {}", localOrdinal);

            // Get the service account token
            final String token = HazelcastKubernetesConfigurator.getServiceAccountToken();

            // Set up the TLS context
            final SSLContext ctx = SSLContext.getInstance("SSL");
            // No key managers are given, so no client certificate is presented; the request
            // authenticates with the bearer token alone.
            ctx.init(null, HazelcastKubernetesConfigurator.getCATrustManagers(), new SecureRandom());

            final URL url = new URL(host + path + serviceName);
            final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(ctx.getSocketFactory());
            conn.addRequestProperty("Authorization", "Bearer " + token);

            final ObjectMapper mapper = new ObjectMapper();
            // Reading the stream sends the request; an HTTP error status or an unreachable host
            // raises IOException, which is handled below.
            final Endpoints endpoints = mapper.readValue(conn.getInputStream(), Endpoints.class);
            // A missing or empty subsets list leaves the result empty without any warning.
            if (endpoints != null && endpoints.getSubsets() != null && !endpoints.getSubsets().isEmpty()) {
                endpoints.getSubsets().forEach(subset -> {
                    // Ready addresses take precedence; a subset's not-ready addresses are used
                    // only when it has no ready ones, so pods that have not yet passed readiness
                    // can still be joined.
                    if (subset.getAddresses() != null && !subset.getAddresses().isEmpty()) {
                        subset.getAddresses().forEach(addr -> {
                            if (isHostInPartition(partitionSize, localOrdinal, addr.getHostname())) {
                                hazelcastEndpoints.add(addr.getIp());
                            }
                        });
                    } else if (subset.getNotReadyAddresses() != null && !subset.getNotReadyAddresses().isEmpty()) {
                        subset.getNotReadyAddresses().forEach(addr -> {
                            if (isHostInPartition(partitionSize, localOrdinal, addr.getHostname())) {
                                hazelcastEndpoints.add(addr.getIp());
                            }
                        });
                    } else {
                        // Logged once for each subset that lists neither ready nor not-ready
                        // addresses.
                        LOG.warn("K8S_FOUND_NO_HAZELCAST_NODES");
                    }
                });
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException | CertificateException
            | KeyStoreException | NumberFormatException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("K8S_API_FAILURE", ex);
            }
            // The underlying exception is only logged; callers receive a ConfigException carrying
            // the localised message text.
            throw new ConfigException(I18nUtils.formatMessage("K8S_API_FAILURE").getText());
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("K8S_FOUND_ENDPOINTS", hazelcastEndpoints.size(), hazelcastEndpoints);
        }

        return hazelcastEndpoints;
    }

    /**
     * @param partitionSize number of nodes per partition
     * @param localHostNumber the local host number
     * @param hostName the endpoint host name
     *
     * @return true if the named host is in the same partition as the local host
     */
    private static boolean isHostInPartition(int partitionSize, int localHostNumber, String hostName) {
        // Endpoints without a hostname are kept, as are those whose name has no numeric suffix
        // that can be parsed below.
        if (hostName == null) {
            return true;
        }

        try {
            // Takes the text after the last '-' (the whole name when there is none) and compares
            // integer partition indices; with size 1024, diffusion-3 and diffusion-1000 both fall
            // in partition 0, while diffusion-1030 falls in partition 1 and is dropped.
            final int hostNumber = Integer.parseInt(hostName.substring(hostName.lastIndexOf('-') + 1));
            return hostNumber / partitionSize == localHostNumber / partitionSize;
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return true;
        }
    }


    /**
     * @return the ordinal associated with this node obtained from the hostname
     */
    private static int getLocalOrdinal() {
        try {
            String hostname = InetAddress.getLocalHost().getHostName();
            // Same suffix rule as isHostInPartition; any failure falls back to 0, which places
            // this node in the first partition.
            return Integer.parseInt(hostname.substring(hostname.lastIndexOf('-') + 1));
        } catch (UnknownHostException | IndexOutOfBoundsException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Throws ConfigException when the lookup still finds nothing after the first try plus
     * K8S_RETRY_COUNT retries (by default six lookups and five one-second sleeps). A
     * ConfigException from findEndpoints itself is not retried and propagates at once. On success
     * it rewrites the network section of cfg in place.
     */
    @Override
    public void configureNode(Config cfg) throws ConfigException {

        List<String> nodes = findEndpoints();
        int retryCount = K8S_RETRY_COUNT;
        while (nodes.isEmpty() && retryCount > 0) {
            try {
                // Retry while no endpoints are found
                LOG.info("K8S_FOUND_NO_ENDPOINTS", K8S_RETRY_DELAY);
                Thread.sleep(K8S_RETRY_DELAY);
            } catch (InterruptedException ex) {
                // Stop retrying, keeping the interrupt for the caller
                Thread.currentThread().interrupt();
                // After an interrupt the loop ends early, and the empty-list check below then
                // throws.
                break;
            }
            retryCount--;
            nodes = findEndpoints();
        }
        if (nodes.isEmpty()) {
            throw new ConfigException("K8S_FOUND_NO_ENDPOINTS");
        }

        final NetworkConfig netCfg = cfg.getNetworkConfig();

        // Fixed port, no port auto-increment
        netCfg.setPortAutoIncrement(false);
        // The members added below are bare IPs, so every node must listen on the same port; with
        // auto-increment off, a busy 5701 fails startup instead of moving the node to another
        // port.
        netCfg.setPort(5701);

        // Use discovery rather than multicast
        final JoinConfig joinCfg = netCfg.getJoin();
        final MulticastConfig mcCfg = joinCfg.getMulticastConfig();
        mcCfg.setEnabled(false);

        // Set up the endpoints
        final TcpIpConfig tcpCfg = joinCfg.getTcpIpConfig();
        // Each discovered IP becomes a TCP/IP join member; enabling TCP/IP replaces the multicast
        // discovery switched off above.
        nodes.forEach(tcpCfg::addMember);
        tcpCfg.setEnabled(true);

        joinCfg.setTcpIpConfig(tcpCfg);
        joinCfg.setMulticastConfig(mcCfg);
        netCfg.setJoin(joinCfg);

        SSLConfig sslConfig = netCfg.getSSLConfig();
        if (sslConfig == null) {
            sslConfig = new SSLConfig();
        }
        sslConfig.setEnabled(false);
        netCfg.setSSLConfig(sslConfig);

        cfg.setNetworkConfig(netCfg);
    }

    /**
     * One entry of an endpoints subset; hostname may be absent, and isHostInPartition then keeps
     * the address.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Address {
        private String ip;
        private String hostname;

        public String getIp() {
            return ip;
        }

        public void setIp(String ip) {
            this.ip = ip;
        }

        public String getHostname() {
            return hostname;
        }

        public void setHostname(String hostname) {
            this.hostname = hostname;
        }

    }

    /**
     * Ready and not-ready address groups; Jackson leaves a list null when the JSON omits it, which
     * is why findEndpoints checks for null.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Subset {
        private List<Address> addresses;
        private List<Address> notReadyAddresses;

        public List<Address> getAddresses() {
            return addresses;
        }

        public void setAddresses(List<Address> addresses) {
            this.addresses = addresses;
        }

        public List<Address> getNotReadyAddresses() {
            return notReadyAddresses;
        }

        public void setNotReadyAddresses(List<Address> notReadyAddresses) {
            this.notReadyAddresses = notReadyAddresses;
        }
    }

    /**
     * Root of the endpoints response; only its subsets are read.
     */
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class Endpoints {
        private List<Subset> subsets;

        public List<Subset> getSubsets() {
            return subsets;
        }

        public void setSubsets(List<Subset> subsets) {
            this.subsets = subsets;
        }
    }
}
