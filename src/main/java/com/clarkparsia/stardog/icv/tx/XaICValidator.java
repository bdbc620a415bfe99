package com.clarkparsia.stardog.icv.tx;

import com.clarkparsia.stardog.StardogException;
import com.clarkparsia.stardog.index.IndexConnection;
import com.clarkparsia.stardog.tx.xa.XaConnection;
import com.google.common.base.Charsets;

/**
 * Perform integrity constraint validation at the end of a Stardog transaction.
 *
 */
public interface XaICValidator extends XaConnection<IndexConnection> {

	/**
	 * Encoded as UTF-8 so these identifier bytes are the same on every platform, whatever the
	 * default charset.
	 */
	byte[] ID = "icv".getBytes(Charsets.UTF_8);

	/**
	 * Validates a Stardog transaction against a set of documents.
	 *
	 * @throws com.clarkparsia.stardog.StardogException if there is a problem causing an invalid transaction, or performing the validation
	 */
	public void validate() throws StardogException;
}
