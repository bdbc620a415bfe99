/*
 * Bridges HPPC primitive collections to plain Java iteration, and builds, copies and merges HPPC
 * maps. Cursor iterators are unwrapped lazily through Guava. Maps are copied by a forEach
 * procedure that puts each entry into a fresh open hash map. The varargs factories fill maps from
 * alternating key and value arguments.
 */
package com.clarkparsia.common.hppc;

import com.carrotsearch.hppc.IntIntMap;
import com.carrotsearch.hppc.IntIntOpenHashMap;
import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;
import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.carrotsearch.hppc.LongLongOpenHashMap;
import com.carrotsearch.hppc.ObjectContainer;
import com.carrotsearch.hppc.cursors.ObjectCursor;
import com.carrotsearch.hppc.procedures.IntIntProcedure;
import com.carrotsearch.hppc.procedures.LongIntProcedure;
import com.google.common.base.Function;
import com.google.common.collect.Iterators;

import java.util.Iterator;

/**
 * Miscellaneous utility functions for dealing with Carrotsearch.
 *
 */
public final class CarrotUtil {
	private CarrotUtil() {}
	
    public static <T> Iterator<T> iterator(Iterator<ObjectCursor<T>> theIt) {
        // Lazy: each next() pulls one cursor and returns its value field.
        return Iterators.transform(theIt, new Function<ObjectCursor<T>,T>() {
            public T apply(ObjectCursor<T> theCursor) {
                return theCursor.value;
            }
        });
    }

    public static <T> Iterable<T> iterable(final ObjectContainer<T> theColl) {
        // Each call to iterator() asks the container for a new cursor iterator, so the returned
        // Iterable can be looped over more than once.
        return new Iterable<T>() {
            public Iterator<T> iterator() {
                return CarrotUtil.iterator(theColl.iterator());
            }
        };
    }
	
	public static IntIntMap copy(final IntIntMap theMap) {
	    final IntIntOpenHashMap aMap = new IntIntOpenHashMap();
	    
	    theMap.forEach(new IntIntMapCopier(aMap));
	    
	    return aMap;
    }
	
	public static IntIntMap[] copy(final IntIntMap[] theMaps) {
		final IntIntMap[] aCopies = new IntIntMap[theMaps.length];
		
		for (int i = 0; i < theMaps.length; i++) {
	    	aCopies[i] = copy(theMaps[i]);
	    }
	
		return aCopies;
    }
	
	public static IntIntOpenHashMap newIntIntOpenHashMap(int... theXs) {
		IntIntOpenHashMap aMap = new IntIntOpenHashMap();
		
		// Arguments are read as key, value pairs, so (1, 10, 2, 20) gives {1=10, 2=20}; a repeated
		// key keeps the later value, and an odd count throws ArrayIndexOutOfBoundsException on the
		// last read.
		for (int i = 0; i < theXs.length; i+=2) {
			aMap.put(theXs[i], theXs[i+1]);
		}
		
		return aMap;
	}
	
	public static LongLongOpenHashMap newLongLongOpenHashMap(long... theXs) {
		LongLongOpenHashMap aMap = new LongLongOpenHashMap();

		for (int i = 0; i < theXs.length; i+=2) {
			aMap.put(theXs[i], theXs[i+1]);
		}

		return aMap;
	}
	
	public static LongIntOpenHashMap newLongIntOpenHashMap(long... theXs) {
		LongIntOpenHashMap aMap = new LongIntOpenHashMap();

		for (int i = 0; i < theXs.length; i+=2) {
			// The value is cast to int, keeping only its low 32 bits, so 4294967297L is stored as
			// 1.
			aMap.put(theXs[i], (int) theXs[i+1]);
		}

		return aMap;
	}
	
	public static <T> IntObjectMap<T> newIntObjectMap(int theKey, T theObj) {
		IntObjectOpenHashMap<T> aMap = new IntObjectOpenHashMap<T>();
		aMap.put(theKey, theObj);
		
		return aMap;
	}
	
	public static LongIntProcedure addAllProcedure(final LongIntOpenHashMap theMap) {
		return new LongIntProcedure() {
			public void apply(long theKey, int theValue) {
				// lget() returns the value found by the preceding containsKey, so existing values
				// are summed: with {5=3}, apply(5, 4) stores 7, while an absent key just stores
				// theValue.
				int aNewValue = theMap.containsKey(theKey) ? theMap.lget() + theValue : theValue;
	
				theMap.put(theKey, aNewValue);
			}
		};
	}

	
	private static class IntIntMapCopier implements IntIntProcedure {

	    private final IntIntOpenHashMap mTarget;

	    public IntIntMapCopier(IntIntOpenHashMap theMap) {
	    	mTarget = theMap;
        }

	    public void apply(int theKey, int theValue) {
	    	mTarget.put(theKey, theValue);
        }
    }
}
