/*
 * Extends the recorder with 128 single-byte fields that nothing in this class reads or writes, so
 * the only change from the parent is a larger object. Construction passes the reporter and time
 * threshold to the parent unchanged, and all recording behaviour comes from the parent. The class
 * is final and package-private, so only code in this package can create instances, and nothing can
 * subclass it.
 */
package com.dortaria.diffusion.multiplexer.server;

import com.dortaria.diffusion.multiplexer.impl.MultiplexerRecorder;
import com.dortaria.diffusion.multiplexer.impl.MultiplexerReporter;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * MultiplexerRecorder with filler to reduce misses.
 */
final class MultiplexerRecorderPadded extends MultiplexerRecorder {
    /**
     * Takes the same two arguments as the parent and does no work of its own. Nothing is checked
     * here, so a null reporter or a zero or negative threshold is handled however the parent
     * constructor handles it.
     */
    MultiplexerRecorderPadded(
        MultiplexerReporter reporter,
        long timeThreshold) {
        
        // Must be the first statement, as the language requires. The pad fields need no setting
        // up, because Java gives every byte field the default value 0 before any constructor code
        // runs.
        super(reporter, timeThreshold);
    }
    
    /**
     * Each pad field carries its own suppression because the static-analysis check flags every
     * never-used field separately. Removing one annotation brings that warning back without
     * changing runtime behaviour.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad00;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad01;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad02;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad03;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad04;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad05;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad06;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad07;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad08;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad09;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad0a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad0b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad0c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad0d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad0e;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad0f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad10;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad11;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad12;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad13;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad14;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad15;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad16;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad17;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad18;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad19;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad1a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad1b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad1c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad1d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad1e;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad1f;
    /**
     * The names count in hexadecimal, so the suffix is the field's zero-based index. pad20 is
     * index 0x20 = 32, which makes it easy to check that no index in the run has been skipped.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad20;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad21;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad22;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad23;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad24;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad25;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad26;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad27;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad28;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad29;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad2a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad2b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad2c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad2d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad2e;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad2f;
    /**
     * Each field is a byte, so each adds one byte of field data and the padding in bytes equals
     * the field count. The JVM may still round the whole object size up for alignment.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad30;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad31;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad32;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad33;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad34;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad35;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad36;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad37;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad38;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad39;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad3a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad3b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad3c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad3d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad3e;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad3f;
    /**
     * pad40 is index 0x40 = 64. pad00 through pad3f account for the first 64 bytes, and this field
     * starts the second 64.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad40;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad41;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad42;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad43;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad44;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad45;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad46;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad47;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad48;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad49;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad4a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad4b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad4c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad4d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad4e;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad4f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad50;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad51;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad52;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad53;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad54;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad55;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad56;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad57;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad58;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad59;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad5a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad5b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad5c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad5d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad5e;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad5f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad60;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad61;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad62;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad63;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad64;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad65;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad66;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad67;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad68;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad69;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad6a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad6b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad6c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad6d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad6e;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad6f;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad70;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad71;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad72;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad73;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad74;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad75;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad76;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad77;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad78;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad79;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad7a;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad7b;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad7c;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad7d;
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad7e;
    /**
     * The last field, index 0x7f = 127, brings the total to 128 bytes. The language fixes no field
     * layout, so where the JVM places these relative to the parent's fields is up to the runtime.
     * Adding or removing pad fields changes the object's size but not what the program computes.
     */
    @SuppressFBWarnings("UUF_UNUSED_FIELD")
    byte pad7f;
}
