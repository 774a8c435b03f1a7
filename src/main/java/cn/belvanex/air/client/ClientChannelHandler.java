/*
 * Runs the client side of a Netty connection to a provider: it sends and tracks heartbeats, hands
 * callback responses to the client transport, reconnects when the channel goes inactive or
 * heartbeats keep failing, and logs or answers exceptions by their type. Every transport action
 * goes through ClientTransportFactory.refer(), so the handler has no transport state of its own
 * and acts on whatever transport is registered there. Idle events come from an IdleStateHandler
 * placed earlier in the pipeline, and only the writer-idle state is acted on.
 */
package cn.belvanex.air.client;

import cn.belvanex.air.exception.MessageException;
import cn.belvanex.air.exception.NoProviderException;
import cn.belvanex.air.msg.BaseMessage;
import cn.belvanex.air.msg.CallbackResponseMessage;
import cn.belvanex.air.msg.HeartbeatResponseMessage;
import cn.belvanex.air.msg.MessageBuilder;
import cn.belvanex.air.msg.MessageHeader;
import cn.belvanex.air.msg.MessageType;
import cn.belvanex.air.msg.ResponseMessage;
import cn.belvanex.air.transport.ClientTransportFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;
import io.netty.util.ReferenceCountUtil;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.FutureListener;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientChannelHandler extends SimpleChannelInboundHandler<BaseMessage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ClientChannelHandler.class);

    /**
     * Writer-idle means nothing was written for the configured period (10 seconds in the TCP
     * client pipeline), so a heartbeat request is written to keep the link busy. Events that are
     * not IdleStateEvent are not passed further down the pipeline.
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        if (evt instanceof IdleStateEvent) {
            IdleStateEvent e = (IdleStateEvent) evt;
            switch (e.state()) {
                case WRITER_IDLE:
                    ctx.writeAndFlush(MessageBuilder.buildHeartbeatRequest());
                    LOGGER.debug("Send heartbeat to provider:{} ...", ClientTransportFactory.refer().getRemoteAddress());
                    // tryHeartbeat is checked after each heartbeat is written; a false result
                    // starts doConnect, which returns at once if the current channel is still
                    // active.
                    if(!ClientTransportFactory.refer().tryHeartbeat()){
                        LOGGER.warn("Send heartbeat failed over 30 times, try reconnect {} provider", ClientTransportFactory.refer().getRemoteAddress());
                        ClientTransportFactory.refer().doConnect();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The super call passes the inactive event on to later handlers first; doConnect then
        // reconnects unless the transport was shut down or another channel is already active.
        super.channelInactive(ctx);
        LOGGER.debug("Retry connect to provider:{} ...", ClientTransportFactory.refer().getRemoteAddress());
        ClientTransportFactory.refer().doConnect();
    }


    /**
     * Dispatches on message type. A heartbeat response marks both the handshake and the heartbeat
     * as successful. An erroneous callback response is logged through exceptionCaught first and is
     * still delivered to the transport, so the caller waiting on that message id gets it.
     */
    @Override
    protected void channelRead0(ChannelHandlerContext channelHandlerContext, BaseMessage baseMessage) throws Exception {
        Channel channel = channelHandlerContext.channel();
        MessageType messageType = baseMessage.getMessageType();
        switch (messageType) {
            case HEARTBEAT_REQUEST_MSG:
                HeartbeatResponseMessage msg = MessageBuilder.buildHeartbeatResponse(baseMessage);
                channel.writeAndFlush(msg);
                break;
            case HEARTBEAT_RESPONSE_MSG:
                LOGGER.debug("Receive heartbeat from provider:{} ...", ClientTransportFactory.refer().getRemoteAddress());
                ClientTransportFactory.refer().shakeHandedSuccess();
                ClientTransportFactory.refer().heartbeatSuccess();
                break;
            case CALLBACK_RESPONSE_MSG:
                CallbackResponseMessage callbackResponseMessage = (CallbackResponseMessage)baseMessage;
                if (callbackResponseMessage.isError()){
                    exceptionCaught(channelHandlerContext, callbackResponseMessage.getException());
                }
                ClientTransportFactory.refer().receiveResponse(callbackResponseMessage);
                break;
            default:
                break;
        }
        ReferenceCountUtil.release(baseMessage);
    }

    /**
     * Picks a reaction by exception type, in this order. IOException and unknown types are logged
     * as warnings with the local->remote address pair, and NoProviderException as an error naming
     * the class and method. A MessageException whose header is a callback request is answered with
     * a callback response so the peer learns of the failure; other MessageExceptions get no
     * reaction.
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Channel channel = ctx.channel();
        if (cause instanceof IOException) {
            LOGGER.warn("catch IOException at {} : {}", channel.localAddress() + "->" + channel.remoteAddress(), cause.getMessage());
        } else if (cause instanceof NoProviderException) {
            NoProviderException e = (NoProviderException) cause;
            LOGGER.error("execute method:{}.{} -> No provider", e.getClazzName(), e.getMethodName(), cause);
        } else if (cause instanceof MessageException) {
            MessageException rpcException = (MessageException) cause;
            MessageHeader header = rpcException.getHeader();
            if (header != null && header.getMessageType() == MessageType.CALLBACK_REQUEST_MSG) {
                ResponseMessage response = new ResponseMessage();
                // The request header is copied into the response, and then only the type is
                // switched to callback response.
                response.getHeader().copyHeader(header);
                response.getHeader().setMessageType(MessageType.CALLBACK_RESPONSE_MSG);
                Future future = channel.writeAndFlush(response);
                // The write is asynchronous; the listener only logs whether it went out, and on
                // failure it also logs the original cause.
                future.addListener(new FutureListener() {
                    @Override
                    public void operationComplete(Future future) throws Exception {
                        if (future.isSuccess()) {
                            LOGGER.debug("error of callback msg has been send to serverside..{}", header);
                            return;
                        } else {
                            LOGGER.error("error of callback msg to the serverSide have failed. {}", header);
                            LOGGER.error(cause.getMessage(), cause);
                        }
                    }
                });
            }
        } else {
            LOGGER.warn("catch "+cause.getClass().getName()+" at {} : {}", channel.localAddress() + "->" + channel.remoteAddress(), cause.getMessage());
        }
    }
}
