/*
 * Declares no members of its own; every constraint must also implement Copyable<Constraint>.
 */
package com.clarkparsia.stardog.icv;

import com.clarkparsia.common.base.Copyable;

public interface Constraint extends Copyable<Constraint> {

}
