/*
 * Root of all messages: each instance owns its own header, and the id and type accessors read and
 * write through it, so both are serialized with the message.
 */
package cn.belvanex.air.msg;

import java.io.Serializable;

public class BaseMessage implements Serializable {
    private final MessageHeader header = new MessageHeader();

    public MessageHeader getHeader() {
        return header;
    }

    public MessageType getMessageType() {
        return header.getMessageType();
    }

    public void setMessageType(MessageType messageType) {
        header.setMessageType(messageType);
    }

    public long getMessageId() {
        return header.getMessageId();
    }

    public void setMessageId(long messageId) {
        header.setMessageId(messageId);
    }
}
