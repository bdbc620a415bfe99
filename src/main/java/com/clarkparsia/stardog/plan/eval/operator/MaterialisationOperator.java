/*
 * Unary operator tagged with one of two modes, materialisation or reuse.
 */
package com.clarkparsia.stardog.plan.eval.operator;

public interface MaterialisationOperator extends UnaryOperator {

	public enum MODE {
		MATERIALISATION, REUSE
	}
	
	public MODE getMode();
}
