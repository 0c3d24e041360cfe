/*
 * Plain stand-in for the platform's transaction handle: there is no transaction to close.
 */
package kd.bos.db.tx;

public class TXHandle implements AutoCloseable {
    @Override
    public void close() {
    }
}
