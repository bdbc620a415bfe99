/*
 * Lets an operator report the integer ids of the variables it binds.
 */
package com.clarkparsia.stardog.plan.eval.operator;

import java.util.Collection;

public interface  BindsVariables {
	
	public Collection<Integer> getVars();

}
