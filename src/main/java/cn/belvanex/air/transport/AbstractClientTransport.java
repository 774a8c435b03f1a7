/*
 * Shared base for a client of one host and port: start creates the event loop group before handing
 * over to start0, and send0 delegates to send. It keeps state that subclasses and handlers update:
 * the count of requests in flight, a heartbeat failure counter and a handshake flag.
 */
package cn.belvanex.air.transport;

import cn.belvanex.air.msg.RequestMessage;
import cn.belvanex.air.msg.ResponseMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractClientTransport implements ClientTransport {
    protected static final Logger LOGGER = LoggerFactory.getLogger(AbstractClientTransport.class);
    private static final int MAX_HEARTBEAT_FAILURES = 30;

    protected final String host;
    protected final int port;
    protected final AtomicLong currentRequests = new AtomicLong(0);
    protected Bootstrap bootstrap;
    protected EventLoopGroup workGroup;
    protected volatile Channel channel;
    private final AtomicInteger heartbeatFailures = new AtomicInteger(0);
    private volatile boolean shakeHanded;

    protected AbstractClientTransport(String host, int port) {
        this.host = host;
        this.port = port;
    }

    @Override
    public void start() {
        this.workGroup = new NioEventLoopGroup();
        start0();
    }

    /**
     * Runs after workGroup exists, so the subclass can build its bootstrap on it.
     */
    abstract void start0();

    protected abstract ResponseMessage send(RequestMessage msg, int timeout);

    @Override
    public ResponseMessage send0(RequestMessage msg, int timeout) {
        return send(msg, timeout);
    }

    @Override
    public long currentRequests() {
        return currentRequests.get();
    }

    public boolean tryHeartbeat() {
        // Each call counts one more unanswered heartbeat: calls 1 to 30 return true, and the 31st
        // and later return false until heartbeatSuccess resets the count to 0.
        return heartbeatFailures.incrementAndGet() <= MAX_HEARTBEAT_FAILURES;
    }

    public void heartbeatSuccess() {
        heartbeatFailures.set(0);
    }

    public void shakeHandedSuccess() {
        // Logs only the first successful handshake; later calls change nothing.
        if (!shakeHanded) {
            shakeHanded = true;
            LOGGER.info("Shake hands with provider:{} success", getRemoteAddress());
        }
    }
}
