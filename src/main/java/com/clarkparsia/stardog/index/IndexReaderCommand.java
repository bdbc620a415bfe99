package com.clarkparsia.stardog.index;

/**
 * {@link IndexCommand} that executes against an {@link IndexReader} and may return a value.
 * <p/>
 * <p>
 * The command may read the value from the index directly or return an Iterator over the result set.  The result of
 * applying this command can go out of scope and invalid once the {@link #apply(IndexReader)} method has ended though,
 * so the caller should process any results immediately and/or fully consume any {@link Iterator}s return immediately.
 * </p>
 * <p/>
 */
public interface IndexReaderCommand<T> extends IndexCommand<IndexReader, T> {
}
