/*
 * Holds a key store's file, password and mandatory flag, each changed only after failIfLocked.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.KeyStoreConfig;

/**
 * Implementation of {@link KeyStoreConfig}.
 */
public final class KeyStoreConfigImpl extends ConfigImpl implements KeyStoreConfig {

    /**
     * Null until setFile is called.
     */
    private String file;

    private String password;

    /**
     * Not mandatory by default.
     */
    private boolean mandatory = false;

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public void setFile(String file) throws ConfigException {
        failIfLocked();
        // The file name goes through checkAndTrim; the password below is stored exactly as given,
        // null included.
        this.file = checkAndTrim("Key store file", file);
    }

    @Override
    public String getPassword() {
        return password;
    }

    @Override
    public void setPassword(String password) throws ConfigException {
        failIfLocked();
        this.password = password;
    }

    @Override
    public boolean isMandatory() {
        return mandatory;
    }

    @Override
    public void setMandatory(boolean mandatory) throws ConfigException {
        failIfLocked();
        this.mandatory = mandatory;
    }
}
