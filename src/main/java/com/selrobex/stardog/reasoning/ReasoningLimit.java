package com.selrobex.stardog.reasoning;

import com.selrobex.stardog.metadata.InfoProperty;
import com.selrobex.stardog.metadata.MetaProperty;

/**
 * 
 * interface that provides a limit-related info properties, eg upper bounds on reasoning process
 * 
 */
public interface ReasoningLimit {
	/**
	 * Info property stored under "reasoning.limit".
	 */
	InfoProperty<ReasoningLimit> KEY = MetaProperty.info("reasoning.limit", ReasoningLimit.class).build();

	/**
	 * Default with no effective bound: the schema size limit is Integer.MAX_VALUE.
	 */
	public ReasoningLimit UNLIMITED = new ReasoningLimit() {
		@Override
		public int getSchemaSizeLimit() {
			return Integer.MAX_VALUE;
		}
	};

	int getSchemaSizeLimit();
}
