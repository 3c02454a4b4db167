package app.brimevia.model;

/**
 * The bigdata log output a manager writes to; BigdataLogger is the implementation, and callers
 * cast to it for its logging methods.
 */
public interface BigdataSink {
}
