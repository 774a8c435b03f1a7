/*
 * Reply to a callback: either the call's result in the body or the Throwable it raised; isError is
 * true once an exception is set.
 */
package cn.belvanex.air.msg;

public class CallbackResponseMessage extends ResponseMessage {
    private Throwable exception;

    public CallbackResponseMessage() {
        this.setMessageType(MessageType.CALLBACK_RESPONSE_MSG);
    }

    public boolean isError() {
        return exception != null;
    }

    public Throwable getException() {
        return exception;
    }

    public void setException(Throwable exception) {
        this.exception = exception;
    }
}
