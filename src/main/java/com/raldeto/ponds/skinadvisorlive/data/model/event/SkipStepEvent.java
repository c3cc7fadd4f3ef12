/*
 * Event holding the current step's type as a public, mutable string field.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

public class SkipStepEvent {

    public String currentStepType;

    public SkipStepEvent(String currentStepType){
        this.currentStepType = currentStepType;
    }
}
