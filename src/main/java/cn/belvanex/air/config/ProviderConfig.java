/*
 * Pairs a class with the object that implements it, so calls can be routed by class name and
 * method name.
 */
package cn.belvanex.air.config;

import java.lang.reflect.Method;

public class ProviderConfig {
    private final Class<?> clazz;
    private final Object ref;

    public ProviderConfig(Class<?> clazz, Object ref) {
        this.clazz = clazz;
        this.ref = ref;
    }

    public String getClazzName() {
        return clazz.getName();
    }

    public Method getMethod(String methodName) {
        // Takes the first public method whose name matches, ignoring parameter types, and returns
        // null if none does.
        for (Method method : clazz.getMethods()) {
            if (method.getName().equals(methodName)) {
                return method;
            }
        }
        return null;
    }

    public Object refer() {
        return ref;
    }
}
