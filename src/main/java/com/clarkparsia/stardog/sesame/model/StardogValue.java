package com.clarkparsia.stardog.sesame.model;

import java.io.Serializable;

import org.openrdf.model.Value;

/**
 * Marker interface for Stardog Sesame Model objects that support serialization.
 */
interface StardogValue extends Serializable, Value {

}
