/*
 * Serializable id and type carried by every message; the id is 0 and the type null until set.
 */
package cn.belvanex.air.msg;

import java.io.Serializable;

public class MessageHeader implements Serializable {
    private long messageId;
    private MessageType messageType;

    public void copyHeader(MessageHeader header) {
        // Copies both values, so later changes to either header leave the other alone.
        this.messageId = header.messageId;
        this.messageType = header.messageType;
    }

    public long getMessageId() {
        return messageId;
    }

    public void setMessageId(long messageId) {
        this.messageId = messageId;
    }

    public MessageType getMessageType() {
        return messageType;
    }

    public void setMessageType(MessageType messageType) {
        this.messageType = messageType;
    }
}
