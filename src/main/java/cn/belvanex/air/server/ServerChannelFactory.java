/*
 * Static set of accepted server socket channels; the server adds each during channel setup, and
 * the concurrent key set allows changes from several event-loop threads.
 */
package cn.belvanex.air.server;

import io.netty.channel.socket.SocketChannel;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class ServerChannelFactory {
    private static final Set<SocketChannel> CHANNELS = ConcurrentHashMap.newKeySet();

    private ServerChannelFactory() {
    }

    public static void add(SocketChannel channel) {
        CHANNELS.add(channel);
    }

    public static void remove(SocketChannel channel) {
        CHANNELS.remove(channel);
    }
}
