/*
 * Error for a call whose class has no provider; it keeps the class and method names both as fields
 * and in the text, e.g. No provider for a.B.run.
 */
package cn.belvanex.air.exception;

public class NoProviderException extends MessageException {
    private final String clazzName;
    private final String methodName;

    public NoProviderException(String clazzName, String methodName) {
        super("No provider for " + clazzName + "." + methodName);
        this.clazzName = clazzName;
        this.methodName = methodName;
    }

    public String getClazzName() {
        return clazzName;
    }

    public String getMethodName() {
        return methodName;
    }
}
