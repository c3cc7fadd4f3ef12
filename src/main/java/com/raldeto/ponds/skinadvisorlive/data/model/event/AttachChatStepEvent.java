/*
 * Wraps one chatbot flow step in a public, mutable field for delivery to a receiver.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

import com.raldeto.ponds.skinadvisorlive.data.model.chat.ChatbotFlowStep;

public class AttachChatStepEvent {

    public ChatbotFlowStep step;

    public AttachChatStepEvent(ChatbotFlowStep step){
        this.step = step;
    }
}
