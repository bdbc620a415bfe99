/*
 * Writes each event accepted by the filter predicate to the writer and silently drops the rest.
 * Closing the log closes the writer, and write failures reach the caller as IOException.
 */
package com.clarkparsia.stardog.logging;

import com.clarkparsia.stardog.KernelEvent;
import com.google.common.base.Preconditions;
import com.google.common.base.Predicate;

import java.io.IOException;

public class BaseLog implements Log {

	private final Predicate<KernelEvent> mEventFilter;
	private final LogWriter mLogWriter;

	public BaseLog(final Predicate<KernelEvent> theFilter, final LogWriter theWriter) {
		Preconditions.checkNotNull(theFilter);
		Preconditions.checkNotNull(theWriter);

		mEventFilter = theFilter;
		mLogWriter = theWriter;
	}

	@Override
	public final void log(KernelEvent theEvent) throws IOException {
		if (mEventFilter.apply(theEvent)) {
			mLogWriter.write(theEvent);
		}
	}

	@Override
	public final void close() throws IOException {
		mLogWriter.close();
	}
}
