/*
 * Marker type for the Guice modules that the startup code collects.
 */
package com.clarkparsia.stardog;

import com.google.inject.Module;

public interface StardogModule extends Module {

}
