/*
 * Holds one process-wide client transport; build replaces it, and refer returns null before any
 * build.
 */
package cn.belvanex.air.transport;

public final class ClientTransportFactory {
    private static volatile TcpClientTransport transport;

    private ClientTransportFactory() {
    }

    public static void build(TcpClientTransport clientTransport) {
        transport = clientTransport;
    }

    public static TcpClientTransport refer() {
        return transport;
    }
}
