/*
 * Serialises ApplyRemoveSelectionFromAllScopes as nothing but its selector's expression string.
 * Reading parses that string back into a selector with the server's parser and wraps it in a new
 * processor, so the selector object itself never crosses the wire and is rebuilt on the receiving
 * side.
 */
package com.dortaria.diffusion.replication.hazelcast.serialisers;

import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.replication.hazelcast.sessions.ApplyRemoveSelectionFromAllScopes;
import com.dortaria.diffusion.topics.selectors.ServerTopicSelectorParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * Serialiser for {@link ApplyRemoveSelectionFromAllScopes}: the selector
 * expression.
 */
@Immutable
public final class ApplyRemoveSelectionFromAllScopesSerialiser
        extends AbstractSerialiser<ApplyRemoveSelectionFromAllScopes> {

    /**
     * Needed only when reading; writing uses the expression already held by the selector.
     */
    private final ServerTopicSelectorParser parser;

    /**
     * Constructor.
     *
     * @param parser parses the selector expressions
     */
    public ApplyRemoveSelectionFromAllScopesSerialiser(ServerTopicSelectorParser parser) {
        this.parser = parser;
    }

    @Override
    public void write(OutputStream out, ApplyRemoveSelectionFromAllScopes value) throws IOException {
        // Only the expression is written, so whatever the selector holds beyond it must be
        // recoverable by parsing.
        EncodedDataCodec.writeString(out, value.getSelector().getExpression());
    }

    @Override
    protected ApplyRemoveSelectionFromAllScopes readUnchecked(InputStream in) throws IOException {
        // The processor's constructor rejects a null selector, so a null result from parse throws
        // NullPointerException here.
        return new ApplyRemoveSelectionFromAllScopes(parser.parse(EncodedDataCodec.readString(in)));
    }
}
