/*
 * Maps user-defined-type kinds to and from the byte codes 0 through 17. valueOf turns a byte into
 * a constant, and getInt and getByte turn a constant back into its code. The three switch tables
 * must stay in step, so adding a kind means adding a case to each one. The codes happen to match
 * declaration order, but each mapping is written out case by case, so reordering the constants
 * changes ordinal() without changing any code.
 */
package com.pribedex.fnc;

/**
 * Each constant's code is fixed by the switch tables below, not by its position in this list.
 */
public enum UDTKind {
    NonUDTKind, DistinctUDTKind, StructuredUDTKind, PeriodDateKind, PeriodTimeKind, PeriodTimestampKind,
    PeriodTimeWithTimeZoneKind, PeriodTimestampWithTimeZoneKind, ArrayKind, ST_GeometryKind, MBRKind, MBBKind, XMLKind,
    JSONKind, BSONKind, UBJSONKind, DatasetAvroKind, DatasetCSVKind;


    /**
     * Decodes a code byte; for example 13 yields JSONKind. Any byte outside 0 to 17, negative
     * values included, falls through to the throw below.
     */
    public static UDTKind valueOf(byte b) {
        switch (b) {
            case 0:
                return NonUDTKind;
            case 1:
                return DistinctUDTKind;
            case 2:
                return StructuredUDTKind;
            case 3:
                return PeriodDateKind;
            case 4:
                return PeriodTimeKind;
            case 5:
                return PeriodTimestampKind;
            case 6:
                return PeriodTimeWithTimeZoneKind;
            case 7:
                return PeriodTimestampWithTimeZoneKind;
            case 8:
                return ArrayKind;
            case 9:
                return ST_GeometryKind;
            case 10:
                return MBRKind;
            case 11:
                return MBBKind;
            case 12:
                return XMLKind;
            case 13:
                return JSONKind;
            case 14:
                return BSONKind;
            case 15:
                return UBJSONKind;
            case 16:
                return DatasetAvroKind;
            case 17:
                return DatasetCSVKind;
        }
        // Reached only when no case returned, so an unknown code fails with an exception instead
        // of mapping to some default kind.
        throw new IllegalArgumentException("invalid UDT kind: " + b);
    }

    /**
     * Encodes a kind as an int code, the inverse of valueOf, so getInt(valueOf(b)) == b for every
     * b from 0 to 17. A null argument throws NullPointerException at the switch, as switching on a
     * null enum does in Java.
     */
    public static int getInt(UDTKind _This) {
        int i;
        switch (_This) {
            case NonUDTKind:
                i = 0;
                break;
            case DistinctUDTKind:
                i = 1;
                break;
            case StructuredUDTKind:
                i = 2;
                break;
            case PeriodDateKind:
                i = 3;
                break;
            case PeriodTimeKind:
                i = 4;
                break;
            case PeriodTimestampKind:
                i = 5;
                break;
            case PeriodTimeWithTimeZoneKind:
                i = 6;
                break;
            case PeriodTimestampWithTimeZoneKind:
                i = 7;
                break;
            case ArrayKind:
                i = 8;
                break;
            case ST_GeometryKind:
                i = 9;
                break;
            case MBRKind:
                i = 10;
                break;
            case MBBKind:
                i = 11;
                break;
            case XMLKind:
                i = 12;
                break;
            case JSONKind:
                i = 13;
                break;
            case BSONKind:
                i = 14;
                break;
            case UBJSONKind:
                i = 15;
                break;
            case DatasetAvroKind:
                i = 16;
                break;
            case DatasetCSVKind:
                i = 17;
                break;
            // Matches no current constant, since each one has a case above; -1 comes back only if
            // a constant is added without a matching case.
            default:
                i = -1;
        }
        return i;
    }

    /**
     * Uses the same table as getInt, narrowed to a byte; every code up to 17 fits unchanged, and
     * the -1 fallback becomes byte -1. A null argument throws NullPointerException, as in getInt.
     */
    public static byte getByte(UDTKind _This) {
        int i;
        switch (_This) {
            case NonUDTKind:
                i = 0;
                break;
            case DistinctUDTKind:
                i = 1;
                break;
            case StructuredUDTKind:
                i = 2;
                break;
            case PeriodDateKind:
                i = 3;
                break;
            case PeriodTimeKind:
                i = 4;
                break;
            case PeriodTimestampKind:
                i = 5;
                break;
            case PeriodTimeWithTimeZoneKind:
                i = 6;
                break;
            case PeriodTimestampWithTimeZoneKind:
                i = 7;
                break;
            case ArrayKind:
                i = 8;
                break;
            case ST_GeometryKind:
                i = 9;
                break;
            case MBRKind:
                i = 10;
                break;
            case MBBKind:
                i = 11;
                break;
            case XMLKind:
                i = 12;
                break;
            case JSONKind:
                i = 13;
                break;
            case BSONKind:
                i = 14;
                break;
            case UBJSONKind:
                i = 15;
                break;
            case DatasetAvroKind:
                i = 16;
                break;
            case DatasetCSVKind:
                i = 17;
                break;
            default:
                i = -1;
        }
        return (byte) i;
    }
}
