/*
 * Unchecked error for a reply that did not arrive within its timeout.
 */
package cn.belvanex.air.exception;

public class ClientTimeoutException extends RuntimeException {
    public ClientTimeoutException(String message) {
        super(message);
    }
}
