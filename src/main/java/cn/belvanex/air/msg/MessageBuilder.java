/*
 * Static factories for messages; each response copies only the request's message id, while its
 * type comes from the response class's own constructor.
 */
package cn.belvanex.air.msg;

import cn.belvanex.air.exception.NoProviderException;

public final class MessageBuilder {
    private MessageBuilder() {
    }

    public static HeartbeatRequestMessage buildHeartbeatRequest() {
        return new HeartbeatRequestMessage();
    }

    public static HeartbeatResponseMessage buildHeartbeatResponse(BaseMessage request) {
        HeartbeatResponseMessage response = new HeartbeatResponseMessage();
        response.setMessageId(request.getMessageId());
        return response;
    }

    public static CallbackResponseMessage buildCallbackResponse(BaseMessage request) {
        CallbackResponseMessage response = new CallbackResponseMessage();
        response.setMessageId(request.getMessageId());
        return response;
    }

    public static CallbackResponseMessage buildNoProviderCallbackResponse(CallbackRequestMessage request) {
        // Starts from a plain callback reply so the id matches, then attaches the error naming the
        // requested class and method; the body stays null.
        CallbackResponseMessage response = buildCallbackResponse(request);
        response.setException(new NoProviderException(request.getClazzName(), request.getMethodName()));
        return response;
    }
}
