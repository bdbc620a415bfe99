package com.clarkparsia.stardog.index;

import com.carrotsearch.hppc.IntObjectMap;
import com.carrotsearch.hppc.IntObjectOpenHashMap;

/**
 * Each constant lists its fields in sort order. The first fifteen put the context first and the
 * rest put it last; C alone is both. getOrder finds each constant again from its field array.
 */
public enum IndexOrder {
    SPO(Field.C, Field.S, Field.P, Field.O),
    SOP(Field.C, Field.S, Field.O, Field.P),
    PSO(Field.C, Field.P, Field.S, Field.O),
    POS(Field.C, Field.P, Field.O, Field.S),
    OSP(Field.C, Field.O, Field.S, Field.P),
    OPS(Field.C, Field.O, Field.P, Field.S),
    SP(Field.C, Field.S, Field.P),
    SO(Field.C, Field.S, Field.O),
    PS(Field.C, Field.P, Field.S),
    PO(Field.C, Field.P, Field.O),
    OS(Field.C, Field.O, Field.S),
    OP(Field.C, Field.O, Field.P),
    S(Field.C, Field.S),
    P(Field.C, Field.P),
    O(Field.C, Field.O),

    SPOC(Field.S, Field.P, Field.O, Field.C),
    SOPC(Field.S, Field.O, Field.P, Field.C),
    PSOC(Field.P, Field.S, Field.O, Field.C),
    POSC(Field.P, Field.O, Field.S, Field.C),
    OSPC(Field.O, Field.S, Field.P, Field.C),
    OPSC(Field.O, Field.P, Field.S, Field.C),
    SPC(Field.S, Field.P, Field.C),
    SOC(Field.S, Field.O, Field.C),
    PSC(Field.P, Field.S, Field.C),
    POC(Field.P, Field.O, Field.C),
    OSC(Field.O, Field.S, Field.C),
    OPC(Field.O, Field.P, Field.C),
    SC(Field.S, Field.C),
    PC(Field.P, Field.C),
    OC(Field.O, Field.C),
    C(Field.C);

    /**
     * Filled by the static block below, which must stay after this declaration so the map exists
     * when it runs.
     */
    private static IntObjectMap<IndexOrder> ordersByKey = new IntObjectOpenHashMap<IndexOrder>();

    static {
        for (final IndexOrder order : values()) {
            ordersByKey.put(computeKey(order.getFields()), order);
        }
    }

    // packs the field ordinals, two bits each, followed by the field count in three bits
    private static int computeKey(Field[] fields) {
        // Ordinals are S=0, P=1, O=2, C=3. [P] gives (1<<3)|1 = 9, [S,P] gives (1<<3)|2 = 10, and
        // [S,C] gives (3<<3)|2 = 26. Without the count, a leading S adds nothing and [S,P] would
        // match [P].
        int key = 0;
        for (Field field : fields) {
            key = (key << 2) | field.ordinal();
        }
        return (key << 3) | fields.length;
    }

    /**
     * Returns the order for the fields.
     * <p/>
     * The valid field subsequences are: SPO, SPOC, SOP, SOPC, PSO, PSOC, POS, POSC, OSP, OSPC, OPS, OPSC, SP, SPC, SO,
     * SOC, PS, PSC, OS, OSC, OP, OPC, S, SC, P, PC, O, OC, C
     *
     * @param fields an array of Field values that represents the ordering to be returned
     * @return the IndexOrder specified by fields, or null if the sequence is not a valid one
     */
    public static IndexOrder getOrder(Field[] fields) {
        return ordersByKey.get(computeKey(fields));
    }

    public enum Field {
        S,
        P,
        O,
        C
    }

    IndexOrder(Field... fields) {
        this.fields = fields;
    }

    private Field[] fields;

    /**
     * Returns the internal array itself; callers must not modify it, or the order would no longer
     * match its key in ordersByKey.
     */
    public Field[] getFields() {
        return fields;
    }

    /**
     * True for the first fifteen constants and for C.
     */
    public boolean isContextFirst() {
        return fields[0] == Field.C;
    }

    /**
     * Four fields, meaning three data fields plus the context; SPO and SPOC are both tertiary.
     */
    public boolean isTertiary() {
        return fields.length == 4;
    }

    public boolean isBinary() {
        return fields.length == 3;
    }

    public boolean isUnary() {
        return fields.length == 2;
    }

    /**
     * True only for C, for which isContextFirst is also true.
     */
    public boolean isContext() {
        return fields.length == 1 && fields[0] == Field.C;
    }

    /**
     * Counts the fields other than the context: SPO gives 3, SC gives 1, C gives 0.
     */
    public int getArity() {
        return fields.length - 1;
    }

    /**
     * Moves the context between the front and the back while keeping the other fields in order,
     * e.g. POS to POSC. C maps to itself, and applying this twice returns the original order.
     */
    public IndexOrder flipContext() {
        switch (this) {
            case SPO:
                return SPOC;
            case SPOC:
                return SPO;
            case SOP:
                return SOPC;
            case SOPC:
                return SOP;
            case POS:
                return POSC;
            case POSC:
                return POS;
            case PSO:
                return PSOC;
            case PSOC:
                return PSO;
            case OPS:
                return OPSC;
            case OPSC:
                return OPS;
            case OSP:
                return OSPC;
            case OSPC:
                return OSP;
            case SP:
                return SPC;
            case SPC:
                return SP;
            case PO:
                return POC;
            case POC:
                return PO;
            case OS:
                return OSC;
            case OSC:
                return OS;
            case PS:
                return PSC;
            case OP:
                return OPC;
            case SO:
                return SOC;
            case PSC:
                return PS;
            case OPC:
                return OP;
            case SOC:
                return SO;
            case S:
                return SC;
            case P:
                return PC;
            case O:
                return OC;
            case SC:
                return S;
            case PC:
                return P;
            case OC:
                return O;
            case C:
                return C;
            default:
                throw new AssertionError();
        }
    }

    /**
     * Swaps the two non-context fields and leaves the context where it was, e.g. SPC to PSC. Only
     * orders with exactly two data fields are accepted; all others throw.
     */
    public IndexOrder flipBinary() throws IllegalArgumentException {
        switch (this) {
            case SP:
                return PS;
            case SPC:
                return PSC;
            case PO:
                return OP;
            case POC:
                return OPC;
            case OS:
                return SO;
            case OSC:
                return SOC;
            case PS:
                return SP;
            case OP:
                return PO;
            case SO:
                return OS;
            case PSC:
                return SPC;
            case OPC:
                return POC;
            case SOC:
                return OSC;
            default:
                throw new IllegalArgumentException("Not a binary order" + this);
        }
    }
}
