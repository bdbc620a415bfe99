/*
 * Reports the maximum schema size reasoning may use; KEY stores a limit in metadata, and UNLIMITED
 * reports the largest int.
 */
package com.clarkparsia.stardog.reasoning;

import com.clarkparsia.stardog.metadata.InfoProperty;
import com.clarkparsia.stardog.metadata.MetaProperty;

public interface ReasoningLimit {
	public static InfoProperty<ReasoningLimit> KEY = MetaProperty.info("reasoning.limit", ReasoningLimit.class).build();

	public static ReasoningLimit UNLIMITED = new ReasoningLimit() {
		@Override
		public int getSchemaSizeLimit() {
			return Integer.MAX_VALUE;
		}
	};

	public int getSchemaSizeLimit();
}
