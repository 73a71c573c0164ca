/*
 * Holds two untyped values that callers cast when reading them.
 */
package com.zalnolin.fmslib;

public class FMSPair {
    public Object first;
    public Object second;

    public FMSPair(Object value1, Object value2) {
        this.first = value1;
        this.second = value2;
    }
}
