/*
 * An unchecked exception that carries only a message, so callers need not declare it.
 */
package common;

/**
 * Thrown by an operation that has no implementation.
 */
public final class NotImplementedException extends RuntimeException {
    public NotImplementedException(String message) {
        super(message);
    }
}
