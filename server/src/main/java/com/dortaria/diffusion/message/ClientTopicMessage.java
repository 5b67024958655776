package com.dortaria.diffusion.message;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import net.jcip.annotations.Immutable;

/**
 * A topic value or delta received from a peer, naming the topic by the peer's topic id.
 */
@Immutable
public final class ClientTopicMessage implements Message {

    private final byte type;
    private final int topicId;
    private final IBytes body;

    /**
     * Constructor.
     *
     * @param type the message type byte
     * @param topicId the topic id
     * @param body the value or delta
     */
    public ClientTopicMessage(byte type, int topicId, IBytes body) {
        this.type = type;
        this.topicId = topicId;
        this.body = body;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    /**
     * @return the value or delta
     */
    public IBytes getBody() {
        return body;
    }

    @Override
    public byte getMessageType() {
        return type;
    }

    @Override
    public int bodySize() {
        return 4 + body.length();
    }

    @Override
    public void writeBody(OutputStream out) throws IOException {
        final DataOutputStream data = new DataOutputStream(out);
        data.writeInt(topicId);
        data.flush();
        body.copyTo(out);
    }

    @Override
    public String toString() {
        return "ClientTopicMessage[type=" + type + " topic=" + topicId + " " + body.length() + " bytes]";
    }
}
