/*
 * Returns an untyped Object, so each caller must know the type it receives.
 */
package function;

/**
 * Supplies a value on request; Lazy runs one once and keeps its result.
 */
public interface ValueSupplier {
    Object get();
}
