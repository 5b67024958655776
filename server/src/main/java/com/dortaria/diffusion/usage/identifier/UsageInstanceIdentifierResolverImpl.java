package com.dortaria.diffusion.usage.identifier;

import com.dortaria.diffusion.usage.UsageType;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.ThreadSafe;

/**
 * Form for usage to uniquely identify instances without
 * sharing sensitive details outside the server.
 *
 */
@ThreadSafe
public final class UsageInstanceIdentifierResolverImpl implements UsageInstanceIdentifierResolver {

    /**
     * Each prefix keeps its hash input apart from the others, so the same text used as a hostname
     * and as an address gives different hashes.
     */
    private static final String HOSTNAME_ARBITRARY_PREFIX = "HN";
    private static final String HOST_ADDRESS_ARBITRARY_PREFIX = "HA";
    private static final String SERVER_NAME_ARBITRARY_PREFIX = "SN";

    private final UsageType usageType;
    private final String hostnameShortHash;
    private final String hostAddressShortHash;
    private final String macAddressesShortHash;

    /**
     * Create the identifier.
     * @param usageType to resolve for.
     * @param hostDetailsSupplier supplies host details for hashing
     */
    public UsageInstanceIdentifierResolverImpl(
        UsageType usageType,
        HostDetailsSupplier hostDetailsSupplier) {
        // The supplier is read once here; later changes to the host are not picked up.
        this(
            Objects.requireNonNull(usageType),
            Objects.requireNonNull(hostDetailsSupplier.get())
        );
    }

    /**
     * Create the identifier from the given host details.
     */
    UsageInstanceIdentifierResolverImpl(
            UsageType usageType,
            HostDetails hostDetails) {
        this.usageType = Objects.requireNonNull(usageType);

        Objects.requireNonNull(hostDetails);
        // A single digest is used for each hash in turn; digest() resets it after each call.
        MessageDigest messageDigest = messageDigest();

        hostnameShortHash =
            shortHash(messageDigest, HOSTNAME_ARBITRARY_PREFIX + hostDetails.getHostname());
        hostAddressShortHash =
            shortHash(messageDigest, HOST_ADDRESS_ARBITRARY_PREFIX + hostDetails.getHostAddress());

        // sort to give consistent hash no matter what order came from supplier.
        List<String> sortedMacAddresses = new ArrayList<>(hostDetails.getMacAddresses());
        Collections.sort(sortedMacAddresses);
        macAddressesShortHash =
            shortHash(messageDigest, sortedMacAddresses.toString());
    }

    @Override
    public String apply(String serverName, Integer port) {
        Objects.requireNonNull(serverName);
        // The null check comes before unboxing, so a null port fails here with a clear error.
        int portNumber = Objects.requireNonNull(port);

        // A fresh digest for each call, because MessageDigest instances must not be shared between
        // threads.
        MessageDigest messageDigest = messageDigest();

        String usageTypeCodeAndPortNumberShortHash = shortHash(messageDigest, usageType.name() + portNumber);
        String serverNameShortHash = shortHash(messageDigest, SERVER_NAME_ARBITRARY_PREFIX + serverName);

        //format of identifier is
        // - hash of hostname
        // - hash of IP address of host
        // - hash of usage type code and port number
        // - hash of server name
        // - hash of MAC addresses of host
        return hostnameShortHash + '-' +
            hostAddressShortHash + '-' +
            usageTypeCodeAndPortNumberShortHash + '-' +
            serverNameShortHash + '-' +
            macAddressesShortHash;
    }

    static String shortHash(MessageDigest messageDigest, String string) {
        // Keeps the first 8 hex characters, which are the first 4 of the 32 SHA-256 bytes.
        return stringToHashedHexString(messageDigest, string).substring(0, 8);
    }

    static String stringToHashedHexString(MessageDigest messageDigest, String stringToHash) {
        byte[] bytes = messageDigest.digest(stringToHash.getBytes(StandardCharsets.UTF_8));
        return bytesToHexString(bytes);
    }


    static String bytesToHexString(byte[] hash){
        StringBuilder sb = new StringBuilder(2 * hash.length);
        for(byte b : hash){
            // Masking stops sign extension, so byte -1 becomes "ff" rather than "ffffffff".
            String hex = Integer.toHexString(0xff & b);
            // Single digits are padded, so 0x0a becomes "0a" and every byte gives exactly two
            // characters.
            if(hex.length() == 1){
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    private static MessageDigest messageDigest() {
        try {
            return MessageDigest.getInstance("SHA-256");
        }
        catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("SHA-256 algorithm not available", e);
        }
    }
}
