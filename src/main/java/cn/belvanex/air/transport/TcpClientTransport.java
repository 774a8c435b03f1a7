/*
 * Client transport over one Netty TCP channel that matches responses to callers by message id.
 * send assigns an id and registers a MessageFuture in futureMap before writing. It then blocks
 * until the future completes or times out, while receiveResponse, called from the channel
 * handlers, completes and removes the matching future. start0 builds the bootstrap and pipeline
 * and makes the first connect; doConnect retries every 10 seconds on failure and does nothing once
 * shutdown has set closed. The channel field is replaced on each successful connect.
 */
package cn.belvanex.air.transport;

import cn.belvanex.air.client.ClientChannelHandler;
import cn.belvanex.air.client.MessageFuture;
import cn.belvanex.air.exception.ClientTimeoutException;
import cn.belvanex.air.exception.MessageException;
import cn.belvanex.air.msg.BaseMessage;
import cn.belvanex.air.msg.CallbackRequestMessage;
import cn.belvanex.air.msg.MessageType;
import cn.belvanex.air.msg.RequestMessage;
import cn.belvanex.air.msg.ResponseMessage;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.serialization.ClassResolvers;
import io.netty.handler.codec.serialization.ObjectDecoder;
import io.netty.handler.codec.serialization.ObjectEncoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

public class TcpClientTransport extends AbstractClientTransport {
    /**
     * Pending futures keyed by message id; an entry leaves on response or on timeout, after which
     * a late response finds nothing and is only logged.
     */
    private final ConcurrentHashMap<Long, MessageFuture> futureMap = new ConcurrentHashMap<>();
    /**
     * Shared by all sending threads; ids start at 0 and rise by one per send.
     */
    private AtomicLong requestId = new AtomicLong(0);
    /**
     * Set by shutdown; volatile because doConnect also runs on the event loop thread and must see
     * the change.
     */
    private volatile boolean closed;

    public TcpClientTransport(String host, int port) {
        super(host, port);
    }

    /**
     * The request counts as current for its whole duration; the finally block lowers the count on
     * every path. Example: with timeout 3000, future.get waits up to 3000 ms; on
     * ClientTimeoutException the entry for that id is removed from futureMap and the exception is
     * rethrown to the caller.
     */
    @Override
    protected ResponseMessage send(RequestMessage msg, int timeout) {
        long msgId = generateRequestId();

        try {
            currentRequests.incrementAndGet();

            // The id has to be set before doSendFuture, because the future is registered under the
            // message's id.
            msg.setMessageId(msgId);
            //do sendFuture
            MessageFuture<ResponseMessage> future = doSendFuture(msg, timeout);
            //get response
            return future.get(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            throw new MessageException("Client request thread interrupted");
        } catch (ClientTimeoutException e) {
            try {
                //remove future
                futureMap.remove(msgId);
            } catch (Exception e1){
                LOGGER.error(e1.getMessage(), e1);
            }
            throw e;
        } finally {
            currentRequests.decrementAndGet();
        }
    }

    /**
     * Finds the future by the response's message id, completes it with the response, then removes
     * it from the map.
     */
    public void receiveResponse(ResponseMessage msg) {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("receiveResponse..{}", msg);
        }

        Long msgId = msg.getMessageId();
        MessageFuture future = futureMap.get(msgId);
        if (future == null) {
            LOGGER.warn("Not found future which msgId is {} when receive response. May be this future have been removed because of timeout", msgId);
        } else {
            future.setSuccess(msg);
            futureMap.remove(msgId);
        }
    }

    /**
     * Configures NIO socket channels with keep-alive on the work group, sets the pipeline for each
     * new channel, then makes the first connect.
     */
    @Override
    void start0() {
        this.bootstrap = new Bootstrap();
        this.bootstrap.channel(NioSocketChannel.class);
        this.bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        this.bootstrap.group(workGroup);
        this.bootstrap.remoteAddress(host, port);
        this.bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel socketChannel) throws Exception {
                // Reader idle after 20 s, writer idle after 10 s, all-idle check off; the
                // writer-idle event makes ClientChannelHandler send a heartbeat.
                socketChannel.pipeline().addLast(new IdleStateHandler(20, 10, 0));
                socketChannel.pipeline().addLast(new ObjectEncoder());
                // Messages travel as serialized Java objects; the decoder resolves classes without
                // caching them.
                socketChannel.pipeline().addLast(new ObjectDecoder(ClassResolvers.cacheDisabled(null)));
                socketChannel.pipeline().addLast(new ClientChannelHandler());
                // Registering this transport on each channel init is how ClientChannelHandler
                // reaches it through ClientTransportFactory.refer().
                ClientTransportFactory.build(TcpClientTransport.this);
            }
        });
        doConnect();
    }

    /**
     * Returns at once when closed or when the current channel is active, so triggers from the
     * handler while a channel is up do nothing. On failure a retry is scheduled on the failed
     * channel's event loop after 10 seconds, and that retry checks the same conditions again.
     */
    @Override
    public void doConnect() {
        if (closed || (Objects.nonNull(this.channel) && this.channel.isActive())) {
            return;
        }

        ChannelFuture future = bootstrap.connect(host, port);
        future.addListener((ChannelFutureListener) channelFuture -> {
            if (channelFuture.isSuccess()) {
                // The channel is stored only once the connect succeeds; until then send and isOpen
                // see the previous value, which is null before the first success.
                channel = future.channel();
                LOGGER.info("Connect to provider:{} success! The connection is {} -> {}", getRemoteAddress(), channel.localAddress(), getRemoteAddress());
            } else {
                //retry to connect after 10s
                LOGGER.info("连接到服务器失败，10秒后尝试重连");
                channelFuture.channel().eventLoop().schedule(this::doConnect, 10, TimeUnit.SECONDS);
            }
        });
    }

    @Override
    public void shutdown() {
        //the group closes the channel too; once closed, doConnect does not reconnect
        closed = true;
        // syncUninterruptibly blocks until the group has finished shutting down.
        workGroup.shutdownGracefully().syncUninterruptibly();
    }

    @Override
    public String getRemoteAddress() {
        return host + ":" + port;
    }

    @Override
    public boolean isOpen() {
        return Objects.nonNull(channel) && channel.isActive();
    }

    /**
     * Only callback, register and heartbeat requests get a pending future; for other types the
     * error is logged and nothing is registered, so no response can be matched to them.
     */
    private void addFuture(BaseMessage msg, MessageFuture msgFuture) {
        MessageType msgType = msg.getMessageType();
        Long msgId = msg.getMessageId();
        if (msgType == MessageType.CALLBACK_REQUEST_MSG
                || msgType == MessageType.REGISTER_REQUEST_MSG
                || msgType == MessageType.HEARTBEAT_REQUEST_MSG) {
            futureMap.put(msgId, msgFuture);
        } else {
            LOGGER.error("cannot handle Future for this Msg:{}", msg);
        }
    }

    private MessageFuture<ResponseMessage> doSendFuture(RequestMessage msg, int timeout) {
        // The future holds the header, the timeout and the channel current at this moment;
        // callback requests also keep their invocation body.
        MessageFuture<ResponseMessage> future = new MessageFuture<>(msg.getHeader(), timeout, channel);
        if (msg instanceof CallbackRequestMessage) {
            future.setInvocationBody(((CallbackRequestMessage) msg).getInvocationBody());
        }

        //register future before the write, so that a fast response finds it
        addFuture(msg, future);

        channel.writeAndFlush(msg); //送給EventLoopGroup execute異步任務

        // The sent time is taken after writeAndFlush returns, which means the write was queued,
        // not necessarily completed.
        future.setSentTime(System.currentTimeMillis());

        return future;
    }

    /**
     * getAndIncrement returns the value before the increment, so the first id is 0, the next 1.
     */
    private long generateRequestId() {
        return requestId.getAndIncrement();
    }
}
