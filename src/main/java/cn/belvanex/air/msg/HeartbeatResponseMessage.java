/*
 * Response message whose type is set to heartbeat response when constructed.
 */
package cn.belvanex.air.msg;

import java.io.Serializable;

public class HeartbeatResponseMessage extends ResponseMessage implements Serializable {
    public HeartbeatResponseMessage() {
        this.setMessageType(MessageType.HEARTBEAT_RESPONSE_MSG);
    }
}
