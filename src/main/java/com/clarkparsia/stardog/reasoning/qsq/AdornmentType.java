/*
 * Two binding kinds, each with a one-letter symbol.
 */
package com.clarkparsia.stardog.reasoning.qsq;

enum AdornmentType {
    BOUND, FREE;

    public char symbol() {
        // toString is not overridden, so BOUND gives 'B' and FREE gives 'F'.
        return toString().charAt(0);
    }
}
