package com.dortaria.diffusion.security;

import com.dortaria.diffusion.api.config.VirtualHostConfig;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.jcip.annotations.ThreadSafe;

/**
 * HTTP digest authentication (RFC 2617, MD5, qop "auth") for a virtual host.
 * The users are the realm's users; the virtual host configuration of this
 * server names none, so a host has no realm and every request is served
 * without authentication. Nonces expire after {@value #NONCE_LIFETIME_SECONDS}
 * seconds.
 */
@ThreadSafe
public final class DigestAuthentication {

    private static final long NONCE_LIFETIME_SECONDS = 300;

    private final String realm;
    private final Map<String, String> userPasswords;
    private final Map<String, Long> nonces = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();

    /**
     * Constructor.
     *
     * @param config the virtual host configuration
     * @param backgroundThreadPool removes expired nonces
     */
    public DigestAuthentication(VirtualHostConfig config, ScheduledExecutorService backgroundThreadPool) {
        realm = config.getName();
        userPasswords = Collections.emptyMap();
        if (!userPasswords.isEmpty()) {
            backgroundThreadPool.scheduleWithFixedDelay(
                this::expireNonces, NONCE_LIFETIME_SECONDS, NONCE_LIFETIME_SECONDS, TimeUnit.SECONDS);
        }
    }

    /**
     * @return whether the host has no users, so needs no authentication
     */
    public boolean isEmpty() {
        return userPasswords.isEmpty();
    }

    /**
     * @param parameters the digest parameters of a request
     * @return whether they prove a user's password for a current nonce
     */
    public boolean isAccessAllow(HTTPDigestParameters parameters) {
        if (!parameters.isPresent() || !realm.equals(parameters.get("realm"))) {
            return false;
        }
        final String nonce = parameters.get("nonce");
        if (nonce == null || !nonces.containsKey(nonce)) {
            return false;
        }
        final String password = userPasswords.get(parameters.get("username"));
        if (password == null) {
            return false;
        }
        final String ha1 = md5(parameters.get("username") + ':' + realm + ':' + password);
        final String ha2 = md5(parameters.getMethod() + ':' + parameters.get("uri"));
        final String expected = "auth".equals(parameters.get("qop")) ?
            md5(ha1 + ':' + nonce + ':' + parameters.get("nc") + ':' + parameters.get("cnonce") + ":auth:" + ha2) :
            md5(ha1 + ':' + nonce + ':' + ha2);
        return MessageDigest.isEqual(
            expected.getBytes(StandardCharsets.US_ASCII),
            String.valueOf(parameters.get("response")).getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * @param requestPath the requested path
     * @return the value of the {@code WWW-Authenticate} header of a challenge
     */
    public String getUnauthorisedHeaders(String requestPath) {
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        final String nonce = HexFormat.of().formatHex(bytes);
        nonces.put(nonce, System.currentTimeMillis());
        return "Digest realm=\"" + realm + "\", qop=\"auth\", nonce=\"" + nonce + "\"";
    }

    private void expireNonces() {
        final long oldest = System.currentTimeMillis() - TimeUnit.SECONDS.toMillis(NONCE_LIFETIME_SECONDS);
        nonces.values().removeIf(issued -> issued < oldest);
    }

    private static String md5(String text) {
        try {
            return HexFormat.of().formatHex(
                MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8)));
        }
        catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
