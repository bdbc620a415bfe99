package com.clarkparsia.stardog.sesame.model;

import org.openrdf.model.Resource;

/**
 * <p>
 * A resource value.
 * </p>
 *
 *
 */
abstract class StardogResource implements StardogValue, Resource {

}
