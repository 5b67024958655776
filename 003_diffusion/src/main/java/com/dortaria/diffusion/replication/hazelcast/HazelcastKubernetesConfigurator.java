/*
 * Builds a pod's Hazelcast join settings from the endpoints of a named Kubernetes service. It
 * authenticates with the mounted service account token and trusts only the mounted cluster CA
 * certificate. configureNode calls findEndpoints and repeats the call after a fixed delay while
 * the list is empty. It then writes the found IPs into the member list, pins the port and turns
 * network SSL off. findEndpoints keeps only addresses whose hostname ordinal falls in the same
 * partition as this host's ordinal; an ordinal is the number after the last hyphen of a name. The
 * nested classes are Jackson targets for the endpoints JSON and ignore any field they do not
 * declare.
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
 * This {@link HazelcastConfigurator} is intended for deployments on a
 * Kubernetes cluster. It detects the hazelcast nodes by querying the
 * Kubernetes API for the endpoints of a service.
 * <p>
 * The discovered nodes are joined over TCP/IP, with multicast disabled.
 */
public class HazelcastKubernetesConfigurator implements HazelcastConfigurator {
    /**
     * Bootstrap properties, read on each findEndpoints call for the service name, partition size
     * and cluster domain.
     */
    private final Properties properties;
    private static final Logger LOG = I18nLogger.getLogger(HazelcastKubernetesConfigurator.class);
    /**
     * Number of extra lookups configureNode makes after the first one comes back empty; with the
     * default of 5 a node makes at most 6 lookups. It is read from a system property when the
     * class loads.
     */
    private static final int K8S_RETRY_COUNT = Integer.getInteger("diffusion.replication.k8s.retry-count", 5);
    /**
     * Pause in milliseconds before each retry, so with the defaults the node waits about 5 seconds
     * in total before giving up.
     */
    private static final int K8S_RETRY_DELAY = Integer.getInteger("diffusion.replication.k8s.retry-delay", 1_000);

    /**
     * Reads the whole token file as UTF-8 without trimming, so the text, including any trailing
     * newline, goes into the Bearer header as it is.
     */
    private static String getServiceAccountToken() throws IOException {
        final String file = "/var/run/secrets/kubernetes.io/serviceaccount/token";
        return CharsetUtils.bytesUTF8ToString(Files.readAllBytes(Paths.get(file)));
    }

    /**
     * As with the token, the namespace text goes into the request path untrimmed.
     */
    private static String getNamespace() throws IOException {
        final String file = "/var/run/secrets/kubernetes.io/serviceaccount/namespace";
        return CharsetUtils.bytesUTF8ToString(Files.readAllBytes(Paths.get(file)));
    }

    /**
     * Builds trust managers whose only anchor is the single CA certificate in the mounted ca.crt.
     * The API server's chain is therefore checked against that certificate instead of the JVM's
     * default trust store.
     */
    private static TrustManager[] getCATrustManagers() throws
            IOException,
            CertificateException,
            NoSuchAlgorithmException,
            KeyStoreException {
        try (InputStream is = Files.newInputStream(Paths.get("/var/run/secrets/kubernetes.io/serviceaccount/ca.crt"))) {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final X509Certificate caCert = (X509Certificate) cf.generateCertificate(is);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
            // Loading with a null stream creates an empty in-memory key store, which then holds
            // only the CA entry.
            ks.load(null);
            ks.setCertificateEntry("caCert", caCert);

            tmf.init(ks);
            return tmf.getTrustManagers();
        }
    }

    public HazelcastKubernetesConfigurator(BootstrapConfig config) {
        properties = config.getProperties();
    }

    /**
     * Performs one lookup and returns the matching IPs, which may be none. Any failure is logged
     * and turned into a ConfigException: reading the service account files, building the TLS
     * context, parsing the partition size, or calling and parsing the API. configureNode does not
     * retry that exception.
     */
    List<String> findEndpoints() throws ConfigException {
        final String serviceName =
            properties.getProperty("diffusion.replication.k8s.servicename", "diffusion");
        final String servicePartitionSize =
            properties.getProperty("diffusion.replication.k8s.service-partition-size", "1024");
        final String domain =
            properties.getProperty("diffusion.replication.k8s.domain", "cluster.local");
        // The API server host name is formed by appending the configured domain to its in-cluster
        // service name.
        final String host = "https://kubernetes.default.svc.".concat(domain);

        LOG.info("K8S_FINDING_ENDPOINTS", host);

        final List<String> hazelcastEndpoints = new CopyOnWriteArrayList<>();

        try {
            final String namespace = getNamespace();
            final String path = String.format("/api/v1/namespaces/%s/endpoints/", namespace);
            // Parsed inside the try, so a non-numeric value surfaces as the ConfigException below.
            // A value of zero parses, but then the division in isHostInPartition throws
            // ArithmeticException, which no catch here handles.
            final int partitionSize = Integer.parseInt(servicePartitionSize);
            final int localOrdinal = getLocalOrdinal();

            LOG.debug("Local k8s ordinal is {}", localOrdinal);

            final String token = getServiceAccountToken();
            final SSLContext ctx = SSLContext.getInstance("SSL");
            // Null key managers mean no client certificate is sent; the request is authenticated
            // by the bearer token alone.
            ctx.init(null, getCATrustManagers(), new SecureRandom());

            // The request path is /api/v1/namespaces/<namespace>/endpoints/<serviceName>, which
            // addresses the single Endpoints object named after the service.
            final URL url = new URL(host + path + serviceName);
            final HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(ctx.getSocketFactory());

            conn.addRequestProperty("Authorization", "Bearer " + token);

            final ObjectMapper mapper = new ObjectMapper();
            // getInputStream sends the GET; an HTTP error status surfaces as an IOException and so
            // as a ConfigException.
            final Endpoints endpoints = mapper.readValue(conn.getInputStream(), Endpoints.class);

            // A missing or empty subsets list gives an empty result without a warning, which makes
            // configureNode retry.
            if (endpoints != null && endpoints.getSubsets() != null && !endpoints.getSubsets().isEmpty()) {
                endpoints.getSubsets().forEach(subset -> {
                    // Not-ready addresses are used only for a subset that has no ready addresses;
                    // once a subset has one ready address, its not-ready addresses are left out.
                    if (subset.getAddresses() != null && !subset.getAddresses().isEmpty()) {
                        subset.getAddresses().forEach(addr -> {
                            // Only the IP is kept; the hostname serves only to choose the
                            // partition.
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
                        LOG.warn("Could not find any hazelcast nodes.");
                    }
                });
            }
        } catch (IOException | NoSuchAlgorithmException | KeyManagementException | CertificateException |
                KeyStoreException | NumberFormatException ex) {
            if (LOG.isWarnEnabled()) {
                LOG.warn("K8S_API_FAILURE", ex);
            }
            throw new ConfigException(I18nUtils.formatMessage("K8S_API_FAILURE").getText());
        }

        if (LOG.isInfoEnabled()) {
            LOG.info("K8S_FOUND_ENDPOINTS", hazelcastEndpoints.size(), hazelcastEndpoints);
        }

        return hazelcastEndpoints;
    }

    /**
     * Compares partition numbers by integer division. With partitionSize 1024 and a local ordinal
     * of 5, host diffusion-3 gives 0 == 0 and is kept, while diffusion-1030 gives 1 != 0 and is
     * dropped.
     */
    private static boolean isHostInPartition(int partitionSize, int localHostNumber, String hostName) {
        if (hostName == null) {
            // Addresses without a hostname are always kept.
            return true;
        }

        try {
            // With no hyphen, lastIndexOf gives -1 and the whole name is parsed. A name ending in
            // a hyphen gives an empty string. Either parse failure keeps the host.
            final int hostNumber = Integer.parseInt(hostName.substring(hostName.lastIndexOf('-') + 1));
            return (hostNumber / partitionSize) == (localHostNumber / partitionSize);
        } catch (IndexOutOfBoundsException | NumberFormatException e) {
            return true;
        }
    }

    /**
     * Takes this machine's host name apart the same way as isHostInPartition, so diffusion-2 gives
     * 2. Any lookup or parse failure falls back to 0, which puts this host in the first partition.
     */
    private static int getLocalOrdinal() {
        try {
            final String hostname = InetAddress.getLocalHost().getHostName();
            return Integer.parseInt(hostname.substring(hostname.lastIndexOf('-') + 1));
        } catch (UnknownHostException | IndexOutOfBoundsException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Runs the lookup once, then up to K8S_RETRY_COUNT more times while the result stays empty.
     * Only an empty result is retried; a ConfigException from findEndpoints propagates straight
     * out.
     */
    @Override
    public void configureNode(Config cfg) throws ConfigException {
        List<String> nodes = findEndpoints();
        for (int retryCount = K8S_RETRY_COUNT; nodes.isEmpty() && retryCount > 0; retryCount--) {
            try {
                LOG.info("K8S_FOUND_NO_ENDPOINTS", K8S_RETRY_DELAY);
                Thread.sleep(K8S_RETRY_DELAY);
            } catch (InterruptedException e) {
                // Restores the interrupt flag and stops retrying, so an interrupted wait with no
                // nodes found ends in the ConfigException below.
                Thread.currentThread().interrupt();
                break;
            }
            nodes = findEndpoints();
        }

        if (nodes.isEmpty()) {
            // Uses the message key itself as the exception text, whereas findEndpoints formats its
            // message.
            throw new ConfigException("K8S_FOUND_NO_ENDPOINTS");
        }

        final NetworkConfig netCfg = cfg.getNetworkConfig();
        // With auto-increment off, this member uses only port 5701 instead of trying the following
        // ports.
        netCfg.setPortAutoIncrement(false);
        netCfg.setPort(5701);

        final JoinConfig joinCfg = netCfg.getJoin();
        final MulticastConfig mcCfg = joinCfg.getMulticastConfig();
        mcCfg.setEnabled(false);
        final TcpIpConfig tcpCfg = joinCfg.getTcpIpConfig();
        // Each discovered IP is added as a member without a port, including this pod's own address
        // if the service lists it.
        nodes.forEach(tcpCfg::addMember);
        tcpCfg.setEnabled(true);
        joinCfg.setTcpIpConfig(tcpCfg);
        joinCfg.setMulticastConfig(mcCfg);
        netCfg.setJoin(joinCfg);

        SSLConfig sslConfig = netCfg.getSSLConfig();
        // A new SSLConfig is created when none is present, so the disabled flag has somewhere to
        // be stored.
        if (sslConfig == null) {
            sslConfig = new SSLConfig();
        }
        sslConfig.setEnabled(false);
        netCfg.setSSLConfig(sslConfig);

        cfg.setNetworkConfig(netCfg);
    }

    /**
     * Jackson binding for one entry of a subset's address list. Only ip and hostname are read, and
     * hostname stays null when the JSON omits it.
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
     * Binds one subset. Either list is null when the JSON omits it, which findEndpoints checks
     * before iterating.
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
     * Top-level target of the endpoints response; subsets is null when the field is missing.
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
