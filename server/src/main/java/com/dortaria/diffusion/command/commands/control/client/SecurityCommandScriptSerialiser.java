/*
 * Encodes a security command script as one string holding the whole script text, and decodes that
 * string back into a new script.
 */
package com.dortaria.diffusion.command.commands.control.client;

import com.dortaria.diffusion.command.annotations.CommandSerialiser;
import com.dortaria.diffusion.io.encoding.EncodedDataCodec;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * The wire encoding of {@link SecurityCommandScript}.
 */
@Immutable
@CommandSerialiser(spec = "security-command-script", valueType = SecurityCommandScript.class)
public final class SecurityCommandScriptSerialiser extends AbstractSerialiser<SecurityCommandScript> {

    @Override
    public void write(OutputStream out, SecurityCommandScript value) throws IOException {
        // The script text is the only field, so the encoding is exactly the codec's string
        // encoding.
        EncodedDataCodec.writeString(out, value.getScript());
    }

    @Override
    protected SecurityCommandScript readUnchecked(InputStream in) throws IOException {
        // Reads the one string that write emits and wraps it without parsing, so the script's
        // commands are not checked here.
        final String script = EncodedDataCodec.readString(in);
        return new SecurityCommandScript(script);
    }
}
