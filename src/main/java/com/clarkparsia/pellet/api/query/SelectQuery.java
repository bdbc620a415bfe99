package com.clarkparsia.pellet.api.query;

import com.clarkparsia.pellet.api.term.entity.Variable;

import java.util.List;

/**
 * <p>A select query.</p>
 */
public interface SelectQuery {

	/**
	 * @return the variables selected, in order
	 */
	List<Variable> getSelectVariables();
}
