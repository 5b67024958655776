package com.dortaria.diffusion.webserver.services.clientservice;

import static com.dortaria.diffusion.io.nio.ReadControlSource.READ_CONTROL;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.comms.websocket.AbstractWebSocketFrameCodec;
import com.dortaria.diffusion.comms.websocket.AbstractWebSocketFrameDecoder.Delegate;
import com.dortaria.diffusion.io.nio.ReadControlSource.ReadControl;
import com.dortaria.diffusion.mqtt.message.MQTTMessage;
import com.dortaria.diffusion.threads.InboundThreadOnly;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.function.IntFunction;

/**
 * WebSocket frame codec for MQTT, in which incomplete MQTT message fragments in binary WebSocket frames are not
 * reported, and are instead buffered for future parsing.
 */
@InboundThreadOnly
public final class MQTTWebSocketFrameCodec
    extends AbstractWebSocketFrameCodec<ReadControl, MQTTMessage, IOException> {

    /**
     * The residue is null when no fragment is pending. Between calls it is kept ready to read,
     * with the data from position 0 up to the limit.
     */
    private ByteBuffer residue;
    private int residueOverhead;

    /**
     * initialise.
     *
     * @param delegate delegate listener
     */
    public MQTTWebSocketFrameCodec(
        Delegate<ReadControl, IOException> delegate) {

        super(delegate, Integer.MAX_VALUE, false);
    }

    /**
     * Process a buffer of bytes read from the source.
     * <P>
     * Any incomplete MQTT message fragment in one frame is buffered and prepended to the next message's payload.
     *
     * @param buffer     the buffer
     * @param closeFrameHandler close frame handler
     * @return read control
     * @throws IOException connection is malformed.
     */
    public ReadControl readFrames(
        ByteBuffer buffer,
        IntFunction<ReadControl> closeFrameHandler)
        throws IOException {

        // The loop stops at the first result other than complete, such as partial or close. The
        // caller gets that result without the remaining bytes being read.
        while (buffer.hasRemaining()) {

            ReadControl result = readFrame(buffer, closeFrameHandler);

            if (result != READ_CONTROL.complete()) {

                return result;
            }
        }

        // Need more bytes, ready to start a new frame
        return READ_CONTROL.complete();
    }

    @Override
    protected ReadControl discarded() {

        // Discarded frames count as complete, so readFrames goes on to the next frame.
        return READ_CONTROL.complete();
    }

    @Override
    protected ReadControl insufficientData() {

        return READ_CONTROL.partial();
    }

    @Override
    protected void writeMessage(ByteBuffer buffer, MQTTMessage message, ConnectionInfo connectionInfo) {

        message.mqttWrite(buffer);
    }

    @Override
    protected ReadControl callDelegate(ByteBuffer payload, int overhead) throws IOException {

        // Concatenate any residue from the previous binary WebSocket frame onto the start of the payload if present.
        ByteBuffer buffer =
            prependResidue(payload);

        ReadControl result =
            super.callDelegate(buffer, overhead + residueOverhead);

        // Insufficient data means the payload ended mid-message, so the unconsumed bytes must be
        // kept for the next frame.
        if (result == insufficientData()) {

            // Overhead adds up across merged frames, so the eventual delegate call reports the
            // overhead of all of them.
            storeResidue(buffer, overhead);

            // The frame itself was read in full, so readFrames may go on to the next frame.
            return READ_CONTROL.complete();
        }
        else {

            residue = null;
            residueOverhead = 0;
        }

        return result;
    }

    private void storeResidue(ByteBuffer delegateResult, int overhead) {

        // Flipping treats the bytes from index 0 up to the delegate's position as the unconsumed
        // fragment.
        delegateResult.flip();

        if (residue == null) {

            // Capacity is at least 512, so small fragments can take later payloads without another
            // allocation.
            residue = ByteBuffer.allocate(Math.max(delegateResult.remaining(), 512));

            residue
                .put(delegateResult)
                .flip();

            residueOverhead = overhead;
        }
        else {

            // When a residue already exists, the delegate was given the residue itself, so it is
            // refilled in place.
            assert delegateResult == residue;

            residueOverhead += overhead;
        }
    }

    private ByteBuffer prependResidue(ByteBuffer payload) {

        if (residue == null) {

            return payload;
        }

        // If the payload fits after the current limit, writing resumes there and the existing
        // bytes stay in place.
        if (residue.capacity() - residue.limit() >= payload.remaining()) {

            residue.position(residue.limit()).limit(residue.capacity());
        }
        else {

            // The new buffer at least doubles the capacity. For example, with capacity 512, 400
            // residue bytes and a 300-byte payload, max(700, 1024) = 1024.
            ByteBuffer larger =
                ByteBuffer.allocate(Math.max(residue.remaining() + payload.remaining(),
                                             residue.capacity() << 1));
            larger.put(residue);
            residue = larger;
        }

        residue.put(payload);
        // Flipping returns the buffer to read mode, with the residue followed by the new payload
        // from index 0.
        residue.flip();

        return residue;
    }
}
