/*
 * Server lifecycle: start reports success as a Boolean, stop ends it.
 */
package cn.belvanex.air.transport;

public interface ServerTransport {
    Boolean start();

    void stop();
}
