/*
 * Base for messages that ask for work; it adds nothing to BaseMessage.
 */
package cn.belvanex.air.msg;

public class RequestMessage extends BaseMessage {
}
