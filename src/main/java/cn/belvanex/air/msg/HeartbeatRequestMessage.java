/*
 * Request message whose type is set to heartbeat request when constructed.
 */
package cn.belvanex.air.msg;

import java.io.Serializable;

public class HeartbeatRequestMessage extends RequestMessage implements Serializable {
    public HeartbeatRequestMessage() {
        this.setMessageType(MessageType.HEARTBEAT_REQUEST_MSG);
    }
}
