/*
 * Holds the pending reply to one request: a caller blocks in get while another thread hands over
 * the result through setSuccess, which opens a one-shot latch. Header, channel, invocation body
 * and sent time serve only to build the timeout text.
 */
package cn.belvanex.air.client;

import cn.belvanex.air.exception.ClientTimeoutException;
import cn.belvanex.air.msg.MessageHeader;

import io.netty.channel.Channel;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class MessageFuture<V> {
    /**
     * Count of one: the first setSuccess releases every waiter, and later calls only overwrite
     * result.
     */
    private final CountDownLatch latch = new CountDownLatch(1);
    private final MessageHeader header;
    private final int timeout;
    private final Channel channel;
    private volatile Object invocationBody;
    private volatile long sentTime;
    private volatile V result;

    public MessageFuture(MessageHeader header, int timeout, Channel channel) {
        this.header = header;
        this.timeout = timeout;
        this.channel = channel;
    }

    public void setInvocationBody(Object invocationBody) {
        this.invocationBody = invocationBody;
    }

    public void setSentTime(long sentTime) {
        this.sentTime = sentTime;
    }

    public void setSuccess(V result) {
        this.result = result;
        latch.countDown();
    }

    public V get(long timeout, TimeUnit unit) throws InterruptedException {
        // The argument bounds the wait, but the ms figure in the message is the constructor's
        // timeout.
        if (!latch.await(timeout, unit)) {
            throw new ClientTimeoutException("Waiting response of " + invocationBody + " (msgId " + header.getMessageId()
                    + ") from " + channel.remoteAddress() + " timed out after " + this.timeout + "ms, sent at " + sentTime);
        }
        return result;
    }
}
