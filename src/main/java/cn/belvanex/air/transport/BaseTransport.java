/*
 * Lifecycle of a transport: start, connect, shut down, report whether open, and send a request
 * awaiting its response within a timeout.
 */
package cn.belvanex.air.transport;

import cn.belvanex.air.msg.RequestMessage;
import cn.belvanex.air.msg.ResponseMessage;

public interface BaseTransport {
    void start();

    void doConnect();

    void shutdown();

    boolean isOpen();

    ResponseMessage send0(RequestMessage msg, int timeout);
}
