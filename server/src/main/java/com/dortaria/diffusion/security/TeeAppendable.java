/*
 * Duplicates every append call onto two targets in a fixed order, first then second, so one stream
 * of text is captured twice.
 */
package com.dortaria.diffusion.security;

import java.io.IOException;

import net.jcip.annotations.NotThreadSafe;

/**
 * Appends everything to two appendables.
 */
@NotThreadSafe
final class TeeAppendable implements Appendable {

    private final Appendable first;
    private final Appendable second;

    /**
     * Constructor.
     *
     * @param first receives everything appended, first
     * @param second receives everything appended, second
     */
    TeeAppendable(Appendable first, Appendable second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public Appendable append(CharSequence csq) throws IOException {
        // If the first target throws, the exception propagates before the second is called, so the
        // two targets can hold different text after a failure.
        first.append(csq);
        second.append(csq);
        // Returning the tee rather than either target keeps chained appends going to both.
        return this;
    }

    @Override
    public Appendable append(CharSequence csq, int start, int end) throws IOException {
        first.append(csq, start, end);
        second.append(csq, start, end);
        return this;
    }

    @Override
    public Appendable append(char c) throws IOException {
        first.append(c);
        second.append(c);
        return this;
    }
}
