/*
 * Unchecked base for errors about a message, able to report a message header besides its text.
 */
package cn.belvanex.air.exception;

import cn.belvanex.air.msg.MessageHeader;

public class MessageException extends RuntimeException {
    private MessageHeader header;

    public MessageException(String message) {
        super(message);
    }

    public MessageHeader getHeader() {
        return header;
    }
}
