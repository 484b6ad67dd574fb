/*
 * Plain mutable holder of public fields with no behaviour, plus two public integer constants named
 * as naive defaults.
 */
package com.startapp.smtrail.model;

public class Attitude {

    public static final int NAIVE_NODE_ID = 0xFE;
    public static final int NAIVE_FREQUENCY = 0;

    public String lid;
    public int nid;
    public int fr;
    public int bt;

    public float lt;
    public float ln;
    public int al;
    public int hd;
    public long t;

}
