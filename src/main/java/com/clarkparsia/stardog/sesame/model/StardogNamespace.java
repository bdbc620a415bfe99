/*
 * Immutable pair of a prefix and a name. The constructor rejects nulls, which lets equals,
 * hashCode and toString use both fields without null checks. It equals any Namespace whose prefix
 * and name are both equal. The hash mixes name then prefix with the usual multiplier 31.
 */
package com.clarkparsia.stardog.sesame.model;

import com.google.common.base.Preconditions;

import org.openrdf.model.Namespace;

/**
 * <p>The implementation of the {@link org.openrdf.model.Namespace} interface for Stardog.</p>
 *
 *
 */
final class StardogNamespace implements Namespace {

    /**
     * The prefix of the namespace
     */
    private final String mPrefix;

    /**
     * The name of the namespace 
     */
    private final String mName;

    StardogNamespace(String prefix, String name) {
        // A null argument throws NullPointerException carrying the given message.
        Preconditions.checkNotNull(prefix, "Prefix cannot be null");
        Preconditions.checkNotNull(name, "Name cannot be null");

        mPrefix = prefix;
        mName = name;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return mName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getPrefix() {
        return mPrefix;
    }

    @Override
    public int hashCode() {
        int result = 1;
        // The hash is 31 * (31 + name.hashCode()) + prefix.hashCode(); changing the order changes
        // every hash value.
        result = 31 * result + mName.hashCode();
        result = 31 * result + mPrefix.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj instanceof Namespace) {
            Namespace other = (Namespace) obj;
            return  (mPrefix.equals(other.getPrefix()) && mName.equals(other.getName()));
        }
        return false;
    }

    @Override
    public String toString() {
        // A prefix ex renders as "ex :: " followed by the name.
        return mPrefix + " :: " + mName;
    }    
}
