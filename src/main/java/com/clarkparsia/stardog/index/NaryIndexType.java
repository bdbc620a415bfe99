/*
 * Names three index kinds: BASE, DIFF_ADD and DIFF_REM.
 */
package com.clarkparsia.stardog.index;

public enum NaryIndexType {
    BASE,
    DIFF_ADD,
    DIFF_REM
}
