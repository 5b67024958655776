package com.dortaria.diffusion.server.security.persistence.store;

/**
 * An appendable that discards everything, used when the store file cannot be
 * written but the store's commands must still be produced.
 */
enum NullAppendable implements Appendable {

    /** The appendable. */
    INSTANCE;

    @Override
    public Appendable append(CharSequence csq) {
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) {
        return this;
    }

    @Override
    public Appendable append(char c) {
        return this;
    }
}
