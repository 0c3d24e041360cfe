/*
 * Stand-in for the platform's transaction handle. It keeps the stand-in's store file (stub.data)
 * as it was when the transaction began and puts it back on close if the transaction was marked
 * for rollback; SQL through DB is not part of it.
 */
package kd.bos.db.tx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class TXHandle implements AutoCloseable {
    private final String store = System.getProperty("stub.data");
    private final String before;
    private boolean rollback;

    TXHandle() {
        try {
            before = store != null && Files.exists(Path.of(store)) ? Files.readString(Path.of(store)) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void markRollback() {
        rollback = true;
    }

    @Override
    public void close() {
        if (!rollback || store == null) {
            return;
        }
        try {
            if (before == null) {
                Files.deleteIfExists(Path.of(store));
            } else {
                Files.writeString(Path.of(store), before);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
