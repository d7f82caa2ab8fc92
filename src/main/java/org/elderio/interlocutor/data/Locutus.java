/*
 * Bundles an annotation string with one query bit vector and an array of control bit vectors. The
 * constructor stores the given references unchanged, and the getters return them; getName returns
 * the annotation.
 */
package org.elderio.interlocutor.data;

import cern.colt.bitvector.BitVector;

import java.io.Serializable;

public class Locutus implements Serializable {
    private String anno;
    private BitVector queryBits;
    private BitVector [] controlBits;

    public Locutus(String anno, BitVector query,  BitVector [] controls){
        this.anno = anno;
        this.queryBits = query;
        this.controlBits = controls;
    }

    public String getName(){
        return anno;
    }

    public BitVector getQueryBits(){
        return queryBits;
    }

    /**
     * Returns the stored array itself, not a copy, so writing into its slots changes what this
     * object holds.
     */
    public BitVector [] getControlBits(){
        return controlBits;
    }
}
