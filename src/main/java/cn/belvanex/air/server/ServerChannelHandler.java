/*
 * Runs the provider side of a connection: it answers heartbeats, executes callback requests by
 * reflection against a registered provider object, and hands callback responses to the client
 * transport. A request naming a class without a registered provider gets a no-provider response
 * instead of an invocation. Each answer is written to the channel the message came in on. Closed
 * channels are removed from ServerChannelFactory.
 */
package cn.belvanex.air.server;

import cn.belvanex.air.config.ProviderConfig;
import cn.belvanex.air.config.ProviderFactory;
import cn.belvanex.air.msg.BaseMessage;
import cn.belvanex.air.msg.CallbackRequestMessage;
import cn.belvanex.air.msg.CallbackResponseMessage;
import cn.belvanex.air.msg.HeartbeatResponseMessage;
import cn.belvanex.air.msg.MessageBuilder;
import cn.belvanex.air.msg.MessageType;
import cn.belvanex.air.msg.ResponseMessage;
import cn.belvanex.air.transport.ClientTransportFactory;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.SocketChannel;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerChannelHandler extends SimpleChannelInboundHandler<BaseMessage> {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerChannelHandler.class);

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        // The channel is logged, then removed from ServerChannelFactory; the cast assumes every
        // server channel is a SocketChannel.
        LOGGER.error("Channel " + ctx.channel().remoteAddress().toString() + " has been closed");
        ServerChannelFactory.remove((SocketChannel)ctx.channel());
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        System.err.println("---" + ctx.channel().remoteAddress() + "正在活跃---");
    }


    /**
     * A callback request goes through route, method lookup, invocation and reply. The response is
     * built from the request before the call, so a failed invocation is answered with that same
     * message carrying the exception.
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
            case CALLBACK_REQUEST_MSG:
                CallbackRequestMessage callbackRequestMessage = (CallbackRequestMessage) baseMessage;
                //1. route
                String clazzName = callbackRequestMessage.getClazzName();
                //check service provider
                if (!ProviderFactory.contains(clazzName)) {
                    // Unknown class: reply at once with a no-provider response and skip the
                    // invocation; the break only leaves the switch, so the message is still
                    // released below.
                    CallbackResponseMessage responseMessage = MessageBuilder.buildNoProviderCallbackResponse(
                            callbackRequestMessage);
                    channelHandlerContext.channel().writeAndFlush(responseMessage);
                    break;
                }

                CallbackResponseMessage responseMessage = MessageBuilder.buildCallbackResponse(baseMessage);
                ProviderConfig providerConfig = ProviderFactory.getProvider(clazzName);
                // Lookup and invocation failures are caught here, so a failed call still produces
                // a response to write.
                try {
                    //2. method lookup
                    Method method = providerConfig.getMethod(callbackRequestMessage.getMethodName());
                    //3. reflect
                    Object result = method.invoke(providerConfig.refer(), callbackRequestMessage.getArgs());
                    //4.callback response
                    responseMessage.setBody(result);
                } catch (Exception e) {
                    //a failed call is answered with what the method threw, or why it could not be called
                    responseMessage.setException(e instanceof InvocationTargetException ? e.getCause() : e);
                }
                channelHandlerContext.channel().writeAndFlush(responseMessage);
                break;
            case CALLBACK_RESPONSE_MSG:
                // A callback response that reaches the server side goes to the client transport,
                // which completes the waiting future by message id.
                ClientTransportFactory.refer().receiveResponse((ResponseMessage) baseMessage);
                break;
            default:
                break;
        }
        ReferenceCountUtil.release(baseMessage);
    }
}
