/*
 * Pairs an old and a new value for one named condition, and orders such pairs so that sorting puts
 * the largest improvement first. A fall in value counts as improvement.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.skin;

import android.support.annotation.NonNull;

public class SkinConditionImprovement implements Comparable<SkinConditionImprovement> {

    public double oldValue;
    public double newValue;
    public String condition;

    public SkinConditionImprovement(double oldValue, double newValue, String condition) {
        this.oldValue = oldValue;
        this.newValue = newValue;
        this.condition = condition;
    }

    /**
     * For example, old 0.8 and new 0.5 give 0.3, and a rise from 0.5 to 0.8 gives -0.3.
     */
    public double getImprovement(){
        return oldValue - newValue;
    }

    /**
     * Orders by improvement, largest first: 0.3 against 0.1 gives -1. If either improvement is
     * NaN, both tests are false and the result is 0.
     */
    @Override
    public int compareTo(@NonNull SkinConditionImprovement o) {
        return getImprovement() > o.getImprovement() ? -1 : (getImprovement() < o.getImprovement() ? 1 : 0);
    }
}
