/*
 * Turns a tuple query result stream into an iteration of binding sets by parsing on a background
 * service thread and handing each solution over a queue bounded at 1000. The first computeNext
 * starts the parser; after that the consumer blocks on the queue until a solution, the end marker
 * or a recorded parse error arrives. State shared by the two threads sits in atomics or volatile
 * fields: closed makes the handler abort, finished stops end-marker puts once the consumer is
 * done, and bindingNames is filled when the parser reports the result header. close stops the
 * service, which closes the stream.
 */
package com.clarkparsia.stardog.rdf.io;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.common.iterations.PeekingIteration;
import com.clarkparsia.stardog.rdf.BindingSetIteration;
import com.google.common.collect.Lists;
import com.google.common.util.concurrent.AbstractExecutionThreadService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.openrdf.query.BindingSet;
import org.openrdf.query.TupleQueryResultHandlerBase;
import org.openrdf.query.TupleQueryResultHandlerException;
import org.openrdf.query.impl.MapBindingSet;
import org.openrdf.query.resultio.TupleQueryResultFormat;
import org.openrdf.query.resultio.TupleQueryResultParser;
import org.openrdf.query.resultio.TupleQueryResultParserFactory;
import org.openrdf.query.resultio.TupleQueryResultParserRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IOBindingSetIteration extends AbstractIteration<BindingSet, IOException> implements PeekingIteration<BindingSet, IOException>, BindingSetIteration<IOException> {

	private static final Logger log = LoggerFactory.getLogger(IOBindingSetIteration.class);

	private final AtomicBoolean closed = new AtomicBoolean(false);
	
	/**
	 * Bounds memory: the parser thread blocks in put while 1000 unread solutions are waiting.
	 */
	private ArrayBlockingQueue<BindingSet> queue = new ArrayBlockingQueue<BindingSet>(1000);
	
	private BindingSetParseService parseService;
	private volatile Exception parseError;
	
	/**
	 * Compared by identity, so an empty solution from the parser is never mistaken for the end.
	 */
	private static final BindingSet endMarker = new MapBindingSet();
	
	private AtomicBoolean finished = new AtomicBoolean(false);

	private AtomicReference<List<String>> bindingNames = new AtomicReference<List<String>>();
	
	public IOBindingSetIteration(InputStream stream) {
		this(stream, TupleQueryResultFormat.SPARQL);
	}
	
	public IOBindingSetIteration(InputStream stream, TupleQueryResultFormat theFormat) {
		parseService = new BindingSetParseService(stream, theFormat);
		
		// Stays empty until the parser reaches the result header, which can only happen after the
		// first computeNext starts the service.
		bindingNames.set(Lists.<String>newArrayList());
	}
	
	@Override
	protected BindingSet computeNext() throws IOException {
		if (closed.get()) {
			finished.set(true);
			
			return endOfData();
		}
		
		// Starting lazily means no parser thread runs for an iteration that is never advanced.
		if (!parseService.isRunning()) {
			parseService.start();
		}
		
		try {
			BindingSet set = queue.take();
			
			// Checked after take because a failing parse records parseError before putting the end
			// marker, so the consumer sees the error instead of a normal end.
			if (parseError != null) {
				finished.set(true);
				throw new IOException(parseError);
			}
			
			if (set != endMarker) {
				return set;
			}
			else {
				finished.set(true);			
				return endOfData();
			}
		}
		catch (InterruptedException e) {
			finished.set(true);
			throw new IOException(e);
		}
	}
	
	@Override
	public void close() throws IOException {
		finished.set(true);
		// stop triggers triggerShutdown, which sets closed and closes the stream so the parser
		// aborts at its next solution or read.
		parseService.stop();
		// Frees room in the queue so a parser blocked on a full queue can proceed and stop.
		queue.clear();
	}

	@Override
	public List<String> getBindingNames() {
		return bindingNames.get();
	}

	private class BindingSetHandler extends TupleQueryResultHandlerBase {
		@Override
		public void handleSolution(BindingSet set) throws TupleQueryResultHandlerException {
			if (closed.get()) {
				signalEnd();
				
				// Throwing aborts the parse once closed; the end marker is offered first so a
				// consumer still waiting on take is released.
				throw new TupleQueryResultHandlerException("Closed");
			}
			
			try {
				queue.put(set);
			}
			catch (InterruptedException e) {
				signalEnd();
				throw new TupleQueryResultHandlerException(e);
			}
		}

		@Override
		public void startQueryResult(List<String> theBindingNames) throws TupleQueryResultHandlerException {
			bindingNames.set(theBindingNames);
		}

		@Override
		public void endQueryResult() throws TupleQueryResultHandlerException {
			signalEnd();
		}
	}
	
	private void signalEnd() {
		try {
			// Once the consumer has finished nobody takes from the queue, so skipping the put
			// keeps the parser thread from blocking on a full queue.
			if (finished.get()) {
				return;
			}
			
			queue.put(endMarker);							
		}
		catch (InterruptedException e) {
			throw new RuntimeException(e);
		}		
	}
	
	private class BindingSetParseService extends AbstractExecutionThreadService {
		
		private InputStream stream;
		private TupleQueryResultFormat format;
		
		private BindingSetParseService(InputStream theStream, TupleQueryResultFormat theFormat) {
			stream = theStream;
			format = theFormat;
		}
	
		@Override
    protected String serviceName() {
	    return "Stardog.IOBindingSetIteration.ParseService";
    }
    
		@Override
    protected void run() throws Exception {
			TupleQueryResultParserFactory parserFactory = TupleQueryResultParserRegistry.getInstance().get(format);						
			TupleQueryResultParser parser = parserFactory.getParser();
			
			parser.setTupleQueryResultHandler(new BindingSetHandler());

			try {
				parser.parse(stream);
	    }
	    catch (Exception e) {
	    	// Recorded before signalEnd so the consumer's check right after take sees it.
	    	parseError = e;
	    	signalEnd();
	    }
    }
		
		@Override
    protected void triggerShutdown() {
			closed.set(true);
			
			try {
				stream.close();
			} catch (Exception e) {
				log.warn("Failed to close input stream from binding set iteration: {}", e.getMessage());
			}
		}
	}
}
