/*
 * Runs the provider's TCP listener: each accepted connection gets a pipeline that encodes outgoing
 * objects with Java serialization, decodes incoming ones and hands them to ServerChannelHandler,
 * and is recorded in ServerChannelFactory. start blocks until the bind completes and reports
 * whether it worked; stop shuts the group down and waits.
 */
package cn.belvanex.air.transport;

import cn.belvanex.air.server.ServerChannelFactory;
import cn.belvanex.air.server.ServerChannelHandler;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TcpServerTransport implements ServerTransport {
    private static final Logger LOGGER = LoggerFactory.getLogger(TcpServerTransport.class);

    private final String host;
    private final int port;
    private EventLoopGroup workGroup;

    public TcpServerTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public Boolean start() {
        this.workGroup = new NioEventLoopGroup();
        ServerBootstrap bootstrap = new ServerBootstrap();
        // One group both accepts connections and serves their I/O.
        bootstrap.group(workGroup);
        bootstrap.channel(NioServerSocketChannel.class);
        // Set as a child option, so keep-alive applies to each accepted socket, not the listener.
        bootstrap.childOption(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.childHandler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                socketChannel.pipeline().addLast(new ObjectEncoder());
                // No class cache and a null loader, so Netty picks its default class loader.
                socketChannel.pipeline().addLast(new ObjectDecoder(ClassResolvers.cacheDisabled(null)));
                socketChannel.pipeline().addLast(new ServerChannelHandler());
                ServerChannelFactory.add(socketChannel);
            }
        });
        // Uninterruptible wait, so start returns only once the bind has succeeded or failed.
        ChannelFuture future = bootstrap.bind(host, port).awaitUninterruptibly();
        if (future.isSuccess()) {
            LOGGER.info("Provider listening on {}:{}", host, port);
            return true;
        }
        LOGGER.error("Provider failed to bind {}:{}", host, port, future.cause());
        // A failed bind shuts the group down at once; calling start again creates a new one.
        stop();
        return false;
    }

    @Override
    public void stop() {
        workGroup.shutdownGracefully().syncUninterruptibly();
    }
}
