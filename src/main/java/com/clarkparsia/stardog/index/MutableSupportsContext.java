/*
 * A SupportsContext whose context id can be set after construction.
 */
package com.clarkparsia.stardog.index;

public interface MutableSupportsContext extends SupportsContext {
    void setContext(long context);

}
