/*
 * Request message whose type is set to register request when constructed.
 */
package cn.belvanex.air.msg;

import java.io.Serializable;

public class RegisterRequestMessage extends RequestMessage implements Serializable {
    public RegisterRequestMessage() {
        this.setMessageType(MessageType.REGISTER_REQUEST_MSG);
    }
}
