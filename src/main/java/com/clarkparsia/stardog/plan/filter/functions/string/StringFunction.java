package com.clarkparsia.stardog.plan.filter.functions.string;

import com.clarkparsia.stardog.plan.filter.functions.Function;

/**
 * <p>Base interface for SPARQL String Functions</p>
 *
 */
public interface StringFunction extends Function {
}
