/*
 * Base for replies, adding an untyped body that is null until set.
 */
package cn.belvanex.air.msg;

public class ResponseMessage extends BaseMessage {
    private Object body;

    public Object getBody() {
        return body;
    }

    public void setBody(Object body) {
        this.body = body;
    }
}
