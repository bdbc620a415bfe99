/*
 * An in-memory characteristic set. Besides the property counts and distinct count held by its
 * superclass, it keeps an occurrence count per object id in a long-to-int hash map. Merging
 * another in-memory set folds both the superclass data and the object counts into this one and
 * returns this set.
 */
package com.clarkparsia.stardog.index.statistics;

import com.carrotsearch.hppc.LongIntOpenHashMap;
import com.clarkparsia.common.hppc.CarrotUtil;

public class MemCharacteristicSet extends AbstractCharacteristicSet {
    private LongIntOpenHashMap objectCounts;

    public MemCharacteristicSet(LongIntOpenHashMap propertyCounts, long distinct) {
        super(propertyCounts, distinct);
        this.objectCounts = new LongIntOpenHashMap();
    }

    public MemCharacteristicSet(LongIntOpenHashMap propertyCounts, LongIntOpenHashMap objectCounts, long distinct) {
        super(propertyCounts, distinct);
        this.objectCounts = objectCounts;
    }

    protected void addObjectCounts(LongIntOpenHashMap distinctObjects) {
        // Applies CarrotUtil.addAllProcedure to every entry of the given map, folding it into this
        // set's object counts.
        distinctObjects.forEach(CarrotUtil.addAllProcedure(objectCounts));
    }

    // Returns the previous count, or 1 for an object not seen before
    @Override
    public int incrementObjectCount(long object) {
        int prevCount = 1;
        if (objectCounts.containsKey(object)) {
            // lget returns the value located by the preceding containsKey call, so no other map
            // access may come between the two.
            prevCount = objectCounts.lget();
            objectCounts.put(object, prevCount + 1);
        } else {
            objectCounts.put(object, 1);
        }
        return prevCount;
    }

    @Override
    public String toString() {
        StringBuilder u = new StringBuilder();
        u.append("Distinct => ").append(getDistinct());
        u.append(", ").append(this.getPropertyMap().toString());
        u.append(", ").append(this.objectCounts.toString());
        return u.toString();
    }

    public LongIntOpenHashMap getObjectCounts() {
        return objectCounts;
    }

    @Override
    public int getObjectCount(long object) {
        // An object never counted yields the map's default value, 0, rather than an error.
        return objectCounts.get(object);
    }

    /**
     * Overloads rather than overrides the superclass add, so the object counts are merged only
     * when the argument's static type is MemCharacteristicSet.
     */
    public AbstractCharacteristicSet add(MemCharacteristicSet other) {
        super.add(other);

        addObjectCounts(other.getObjectCounts());

        return this;
    }

    @Override
    protected void setObjectCounts(LongIntOpenHashMap objectCounts) {
        this.objectCounts = objectCounts;
    }

}
