/*
 * Pluggable strategy that runs the configured query tests and returns their results.
 */
package com.clarkparsia.stardog.profiler;

import com.clarkparsia.common.util.EnhancedProperties;

import java.util.List;

public interface QueryProfilerRunner {
	List<QueryTest> runTests(EnhancedProperties config) throws Exception;
}
