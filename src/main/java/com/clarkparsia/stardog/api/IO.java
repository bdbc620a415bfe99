package com.clarkparsia.stardog.api;

import com.clarkparsia.stardog.StardogException;

import java.io.File;
import java.io.InputStream;

import org.openrdf.model.Resource;
import org.openrdf.rio.RDFFormat;

/**
 * <p>Reads RDF from files and streams for an {@link Adder} or a {@link Remover}.</p>
 *
 */
public interface IO {

	/**
	 * @param theFormat the RDF format of the data read after this call
	 * @return this object
	 * @throws StardogException if the connection is closed
	 */
	public IO format(RDFFormat theFormat) throws StardogException;

	/**
	 * @param theContext the context of the data read after this call
	 * @return this object
	 * @throws StardogException if the context cannot be set
	 */
	public IO context(Resource theContext) throws StardogException;

	/**
	 * Read RDF from a stream, in the format set by {@link #format(RDFFormat)}.
	 *
	 * @return this object
	 * @throws StardogException if no format was set or the data cannot be read
	 */
	public IO stream(InputStream theStream) throws StardogException;

	/**
	 * Read RDF from a file, in the format set by {@link #format(RDFFormat)} or else the one its name suggests.
	 *
	 * @return this object
	 * @throws StardogException if the data cannot be read
	 */
	public IO file(File theFile) throws StardogException;
}
