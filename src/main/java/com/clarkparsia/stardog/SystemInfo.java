/*
 * The registry of databases by name. It resolves a name to its Index or IndexInfo, adds or
 * replaces entries, deletes and lists them, and reads or sets metadata properties per database.
 * read, save and close load, persist and shut down the whole registry.
 */
package com.clarkparsia.stardog;

import com.clarkparsia.stardog.index.Index;
import com.clarkparsia.stardog.metadata.MetaProperty;
import com.clarkparsia.stardog.metadata.Metadata;

import java.util.Collection;
import java.util.Set;

public interface SystemInfo {
	public void close() throws StardogException;
	
	public void read() throws StardogException;

	public Index get(String theDBName) throws StardogException;
	
	public void save() throws StardogException;
	
	public void add(IndexInfo theInfo) throws StardogException;

	public void put(IndexInfo theInfo, Index theIndex) throws StardogException;
	
	public boolean delete(String theDBName) throws StardogException;
	
	public Collection<String> list() throws StardogException;
    
    public int size();
	
	public IndexInfo getInfo(String theDBName) throws StardogException;

    public IndexInfo getExistingInfo(String theDBName) throws StardogException;
	
	public <T> boolean set(String theDBName, MetaProperty<T> theProperty, T theValue) throws StardogException;
	
	public Metadata get(String theDBName, Set<MetaProperty<?>> theProperties) throws StardogException;
}
