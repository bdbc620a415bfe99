package com.clarkparsia.stardog.index.statistics;

import com.google.common.primitives.Longs;

import java.io.Serializable;
import java.util.Comparator;

class CharSetCardinalityComparator implements Serializable, Comparator<AbstractCharacteristicSet> {

    @Override
    public int compare(AbstractCharacteristicSet o1, AbstractCharacteristicSet o2) {
        // Ascending by distinct count. Longs.compare avoids the overflow a subtraction could
        // cause.
        return Longs.compare(o1.getDistinct(), o2.getDistinct());
    }

}
