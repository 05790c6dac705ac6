/*
 * Holds the statistics for one query: a row count, a row size in bytes, a confidence level and
 * elapsed time in seconds. The constructor sets every field through its setter, and the class
 * implements Serializable so instances can be passed in serialized form.
 */
package com.pribedex.fnc.runtime;

import java.io.Serializable;

/**
 * QrwStatsT class represents the data
 * of Query Execution Statistics
 */

public class QrwStatsT implements Serializable{
    private double rowCount; // row count
    private double rowSize; // row size in bytes
    private short cnfLvl; // Confidence level
    private double elapsedSecs; // Elapsed times in seconds

    /**
     * Because each argument goes through its setter, any check later added to a setter also
     * applies to values given at construction.
     */
    public QrwStatsT(double theRowCount, double theRowSize, short theCnfLvl, double theElapsedSecs) {
        setRowCount(theRowCount);
        setRowSize(theRowSize);
        setCnfLvl(theCnfLvl);
        setElapsedSecs(theElapsedSecs);
    }

    public void setRowCount(double rowCount) {
        this.rowCount = rowCount;
    }

    public void setRowSize(double rowSize) {
        this.rowSize = rowSize;
    }

    public void setCnfLvl(short cnfLvl) {
        this.cnfLvl = cnfLvl;
    }

    public void setElapsedSecs(double elapsedSecs) {
        this.elapsedSecs = elapsedSecs;
    }

    public double getRowCount() {
        return this.rowCount;
    }

    public double getRowSize() {
        return this.rowSize;
    }

    public short getCnfLvl() {
        return this.cnfLvl;
    }

    public double getElapsedSecs() {
        return this.elapsedSecs;
    }


}
