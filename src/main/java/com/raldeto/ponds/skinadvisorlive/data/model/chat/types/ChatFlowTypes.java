/*
 * Names chat flows as string constants, giving code one shared spelling for each flow.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat.types;

public class ChatFlowTypes {

    public static final String MAIN = "Mainflow";
    public static final String NEW_SCAN = "New Scan";
    public static final String NEW_PROGRAM = "New Program Selection";
    public static final String PROGRAM_TRACKING = "Program Tracking";
    public static final String MOTIVATIONAL_FLOWS = "Motivational Flows";
    public static final String REGISTRATION = "Registration";
    public static final String HELP = "Help";
    /**
     * Unlike most values here, this one has no space between its words.
     */
    public static final String END_LOOP = "EndLoop";

}
