package com.clarkparsia.stardog.snarl.shared;

import com.clarkparsia.common.iterations.AbstractIteration;
import com.clarkparsia.stardog.snarl.shared.message.MessageStream;
import com.google.common.collect.ImmutableList;

import org.openrdf.model.Namespace;

/**
 * Base class for implementing an Iteration over a stream of complete packets of data from a SNARL payload.
 *
 */
public abstract class StreamIteration<T, E extends Exception> extends AbstractIteration<T, E> {
   protected final MessageStream mStream;

   protected StreamIteration(final MessageStream theStream) {
       mStream = theStream;
   }

   /**
    * Always empty. Subclasses that carry namespaces must override it.
    */
   public Iterable<Namespace> namespaces() {
       return ImmutableList.of();
   }

   @Override
   public void close() throws E {

       try {
           super.close();
       }
       finally {
           mStream.close();
       }
   }
}
