package com.selrobex.stardog.reasoning;

import com.selrobex.stardog.metadata.Metadata;

import java.util.function.Supplier;

/**
 * ConnectableReasoner calls create at most once per instance and passes its options supplier
 * unchanged.
 */
public interface ReasonerFactory {

	
	/**
	 * @param theOptions the configuration options for the reasoner to be created.
	 * @return a reasoner created using the given options
	 */
	Reasoner create(Supplier<Metadata> theOptions);
}
