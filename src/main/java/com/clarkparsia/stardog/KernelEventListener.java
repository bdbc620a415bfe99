/*
 * Listener for kernel events that reports whether it is currently enabled.
 */
package com.clarkparsia.stardog;

import java.util.EventListener;

public interface KernelEventListener extends EventListener {

    boolean isEnabled();
}
