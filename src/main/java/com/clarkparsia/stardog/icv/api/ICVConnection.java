package com.clarkparsia.stardog.icv.api;

import com.clarkparsia.stardog.api.Connection;
import com.clarkparsia.stardog.icv.ICValidator;

/**
 * A connection which also supports integrity constraint validation.
 */
public interface ICVConnection extends Connection, ICValidator {
}
