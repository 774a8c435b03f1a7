/*
 * Runs a real server and client on loopback port 28731, with two tests using Netty's
 * EmbeddedChannel instead. Three providers are registered once per class: squaring, integer
 * division and a one-second sleep. JUnit builds fresh transports for each test.
 */
package cn.belvanex.air.transport;

import cn.belvanex.air.client.ClientChannelHandler;
import cn.belvanex.air.config.ProviderConfig;
import cn.belvanex.air.config.ProviderFactory;
import cn.belvanex.air.exception.ClientTimeoutException;
import cn.belvanex.air.exception.NoProviderException;
import cn.belvanex.air.msg.BaseMessage;
import cn.belvanex.air.msg.CallbackRequestMessage;
import cn.belvanex.air.msg.CallbackResponseMessage;
import cn.belvanex.air.msg.HeartbeatRequestMessage;
import cn.belvanex.air.msg.MessageBuilder;
import cn.belvanex.air.msg.MessageType;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOutboundHandlerAdapter;
import io.netty.channel.ChannelPromise;
import io.netty.channel.embedded.EmbeddedChannel;
import io.netty.handler.timeout.IdleStateEvent;

import java.util.function.BooleanSupplier;
import java.util.function.IntBinaryOperator;
import java.util.function.IntUnaryOperator;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class TcpTransportTest {
    private static final int PORT = 28731;

    private final TcpServerTransport server = new TcpServerTransport("127.0.0.1", PORT);
    private final TcpClientTransport client = new TcpClientTransport("127.0.0.1", PORT);

    @BeforeClass
    public static void registerProviders() {
        ProviderFactory.register(new ProviderConfig(IntUnaryOperator.class, (IntUnaryOperator) x -> x * x));
        // Lets a call fail on the provider side: 1 / 0 throws ArithmeticException.
        ProviderFactory.register(new ProviderConfig(IntBinaryOperator.class, (IntBinaryOperator) (a, b) -> a / b));
        // Sleeps 1 s, longer than the 200 ms timeout used below.
        ProviderFactory.register(new ProviderConfig(Runnable.class, (Runnable) () -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
    }

    @After
    public void shutdown() {
        // Tests that never start the client leave workGroup null and have nothing to shut down.
        if (client.workGroup != null) {
            client.shutdown();
            server.stop();
        }
    }

    /**
     * Polls every 20 ms and fails once more than millis have passed.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long deadline = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("condition not met in " + millis + "ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * The server binds first; client.start can return before the channel is open, so this waits up
     * to 5 s.
     */
    private void connect() throws InterruptedException {
        assertTrue(server.start());
        client.start();
        await(client::isOpen, 5000);
    }

    private Object square(int x) {
        // Returns the raw boxed body with a 3 s timeout, so 3 yields Integer 9.
        return client.send0(new CallbackRequestMessage(IntUnaryOperator.class.getName(), "applyAsInt", x), 3000).getBody();
    }

    @Test
    public void callReturnsWhatProviderComputed() throws Exception {
        connect();
        assertEquals(9, square(3));
        assertEquals(49, square(7));
        // Both calls have returned, so none may still count as in flight.
        assertEquals(0, client.currentRequests());
    }

    /**
     * Expects an error reply; a reply of another type fails here with ClassCastException.
     */
    private Throwable failure(CallbackRequestMessage request) {
        CallbackResponseMessage response = (CallbackResponseMessage) client.send0(request, 3000);
        assertTrue(response.isError());
        return response.getException();
    }

    @Test
    public void failedCallIsAnsweredWithItsException() throws Exception {
        connect();
        // An unknown class gives NoProviderException; a registered one reports the provider's own
        // exception.
        assertTrue(failure(new CallbackRequestMessage("no.such.Service", "call")) instanceof NoProviderException);
        assertTrue(failure(new CallbackRequestMessage(IntBinaryOperator.class.getName(), "applyAsInt", 1, 0))
                instanceof ArithmeticException);
    }

    /**
     * The outbound handler turns each write straight into a reply read on the same channel, so the
     * reply reaches ClientChannelHandler before send0's write returns; a non-null result shows the
     * pending call could already be found then.
     */
    @Test
    public void responseArrivingDuringTheWriteFindsItsFuture() {
        ClientTransportFactory.build(client);
        client.channel = new EmbeddedChannel(new ChannelOutboundHandlerAdapter() {
            @Override
            public void write(ChannelHandlerContext ctx, Object msg, ChannelPromise promise) {
                ctx.fireChannelRead(MessageBuilder.buildCallbackResponse((BaseMessage) msg));
            }
        }, new ClientChannelHandler());
        assertNotNull(client.send0(new CallbackRequestMessage("any.Service", "call"), 500));
    }

    @Test
    public void unansweredCallTimesOutAndIsNoLongerCounted() throws Exception {
        connect();
        try {
            // The provider sleeps 1 s, so the 200 ms wait expires first.
            client.send0(new CallbackRequestMessage(Runnable.class.getName(), "run"), 200);
            fail("expected a timeout");
        } catch (ClientTimeoutException expected) {
            // A timed-out call must be taken out of the in-flight count.
            assertEquals(0, client.currentRequests());
        }
    }

    @Test
    public void answeredHeartbeatStartsTheFailureCountAgain() throws Exception {
        connect();
        // Thirty unanswered heartbeats are allowed; the 31st is refused.
        for (int i = 0; i < 30; i++) {
            assertTrue(client.tryHeartbeat());
        }
        assertFalse(client.tryHeartbeat());
        // A writer-idle event should make the client send a heartbeat; each poll of tryHeartbeat
        // adds a failure, so only an answer that resets the count turns it true.
        client.channel.pipeline().fireUserEventTriggered(IdleStateEvent.WRITER_IDLE_STATE_EVENT);
        await(client::tryHeartbeat, 3000);
        assertTrue(client.isOpen());
    }

    @Test
    public void clientAnswersHeartbeatRequestWithSameMessageId() {
        // No network: the handler reads the request inbound and its reply is taken from the
        // outbound side, keeping id 42.
        HeartbeatRequestMessage request = new HeartbeatRequestMessage();
        request.setMessageId(42);
        EmbeddedChannel channel = new EmbeddedChannel(new ClientChannelHandler());
        channel.writeInbound(request);
        BaseMessage response = channel.readOutbound();
        assertEquals(MessageType.HEARTBEAT_RESPONSE_MSG, response.getMessageType());
        assertEquals(42, response.getMessageId());
    }

    @Test
    public void clientConnectsOnceProviderIsUpAndReconnectsAfterRestart() throws Exception {
        // Started with no server; it must stay closed, then connect on its own once the server
        // binds.
        client.start();
        Thread.sleep(500);
        assertFalse(client.isOpen());
        assertTrue(server.start());
        await(client::isOpen, 12000);
        // Stopping the server must close the client channel, and a second bind must reconnect it
        // without another client.start.
        server.stop();
        await(() -> !client.isOpen(), 3000);
        assertTrue(server.start());
        await(client::isOpen, 12000);
    }
}
