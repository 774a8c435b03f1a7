/*
 * Adds to BaseTransport the remote address and a count of current requests.
 */
package cn.belvanex.air.transport;

public interface ClientTransport extends BaseTransport{
    String getRemoteAddress();

    long currentRequests();
}
