/*
 * Request to invoke methodName on the provider registered as clazzName with the given varargs; the
 * constructor fixes the type to CALLBACK_REQUEST_MSG.
 */
package cn.belvanex.air.msg;

public class CallbackRequestMessage extends RequestMessage {
    private final String clazzName;
    private final String methodName;
    private final Object[] args;

    public CallbackRequestMessage(String clazzName, String methodName, Object... args) {
        this.setMessageType(MessageType.CALLBACK_REQUEST_MSG);
        this.clazzName = clazzName;
        this.methodName = methodName;
        this.args = args;
    }

    public String getClazzName() {
        return clazzName;
    }

    public String getMethodName() {
        return methodName;
    }

    public Object[] getArgs() {
        return args;
    }

    /**
     * Readable label without arguments, e.g. java.util.function.IntUnaryOperator.applyAsInt.
     */
    public String getInvocationBody() {
        return clazzName + "." + methodName;
    }
}
