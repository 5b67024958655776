package com.dortaria.diffusion.io.ssl;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Makes SSL contexts from key stores.
 */
public final class SSLUtils {

    private SSLUtils() {
    }

    /**
     * Loads a key store file, of the default key store type, and makes a TLS context that
     * presents its keys and trusts the default trust store.
     *
     * @param keyStoreFile the key store file
     * @param password the password of the key store and of its keys, or null
     * @return the context
     * @throws IOException if the file cannot be read or the key store is not valid
     */
    public static SSLContext loadSSLContext(String keyStoreFile, String password) throws IOException {
        final char[] pass = password == null ? null : password.toCharArray();
        try (InputStream in = Files.newInputStream(Paths.get(keyStoreFile))) {
            final KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStore.load(in, pass);
            final KeyManagerFactory keyManagers =
                KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keyManagers.init(keyStore, pass);
            final TrustManagerFactory trustManagers =
                TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagers.init((KeyStore) null);
            final SSLContext context = SSLContext.getInstance("TLS");
            context.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
            return context;
        }
        catch (GeneralSecurityException e) {
            throw new IOException("Invalid key store " + keyStoreFile, e);
        }
    }
}
