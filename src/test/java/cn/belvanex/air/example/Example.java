/*
 * Runs provider and client in one process over loopback: registers a squaring IntUnaryOperator,
 * starts both ends on port 20880, polls every 50 ms until the client channel is open, then sends
 * each argument and prints the reply body, e.g. 3 -> 9, before shutting both down.
 */
package cn.belvanex.air.example;

import cn.belvanex.air.config.ProviderConfig;
import cn.belvanex.air.config.ProviderFactory;
import cn.belvanex.air.msg.CallbackRequestMessage;
import cn.belvanex.air.transport.TcpClientTransport;
import cn.belvanex.air.transport.TcpServerTransport;

import java.util.function.IntUnaryOperator;

/**
 * Squares each command-line argument on a provider over loopback, e.g. {@code 3 7}.
 */
public class Example {
    public static void main(String[] args) throws InterruptedException {
        ProviderFactory.register(new ProviderConfig(IntUnaryOperator.class, (IntUnaryOperator) x -> x * x));
        TcpServerTransport server = new TcpServerTransport("127.0.0.1", 20880);
        TcpClientTransport client = new TcpClientTransport("127.0.0.1", 20880);
        server.start();
        client.start();
        while (!client.isOpen()) {
            Thread.sleep(50);
        }
        for (String arg : args) {
            // Each argument must parse as an int, or Integer.valueOf throws before anything is
            // sent.
            CallbackRequestMessage request = new CallbackRequestMessage(IntUnaryOperator.class.getName(), "applyAsInt",
                    Integer.valueOf(arg));
            System.out.println(arg + " -> " + client.send0(request, 3000).getBody());
        }
        client.shutdown();
        server.stop();
    }
}
