/*
 * Reads two of a quad's three positions in a fixed order, and getSelector picks the pair that fits
 * an index order.
 */
package com.clarkparsia.stardog.index;

/**
 * Selector for pairs of longs in a {@link Quad}.
 */
public enum PairSelector {
    /**
     * Returns X then Y.
     */
    SP() {
        @Override
        public long first(Quad quad) {
            return quad.getX();
        }

        @Override
        public long second(final Quad quad) {
            return quad.getY();
        }
    },
    /**
     * Returns Z then X.
     */
    OS() {
        @Override
        public long first(final Quad quad) {
            return quad.getZ();
        }

        @Override
        public long second(final Quad quad) {
            return quad.getX();
        }
    },
    /**
     * Returns Y then Z.
     */
    PO() {
        @Override
        public long first(final Quad quad) {
            return quad.getY();
        }

        @Override
        public long second(final Quad quad) {
            return quad.getZ();
        }
    };

    public abstract long first(Quad quad);

    public abstract long second(Quad quad);

    /**
     * Orders are grouped by the pair of positions they use, whatever their order within the name,
     * with or without context: SP, PS, SPC and PSC all give SP. Single-position orders go to S→SP,
     * O→OS and P→PO, and the context-only order C also gives SP. Any order not listed, for example
     * the three-position SPO, throws IllegalArgumentException.
     */
    public static PairSelector getSelector(IndexOrder order) {
        switch (order) {
            case SP:
            case PS:
            case S:
            case SPC:
            case PSC:
            case SC:
            case C:
                return SP;
            case SO:
            case OS:
            case O:
            case SOC:
            case OSC:
            case OC:
                return OS;
            case PO:
            case OP:
            case P:
            case POC:
            case OPC:
            case PC:
                return PO;
            default:
                throw new IllegalArgumentException("Illegal order: " + order);
        }
    }
}
