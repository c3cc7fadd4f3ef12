/*
 * Event pairing a task card with a raw Class object passed as caller; both are set only by the
 * constructor and read through getters, with nothing checked for null.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.event;

import com.raldeto.ponds.skinadvisorlive.data.model.taskcards.TaskCard;

public class TaskDoneEvent {

    private TaskCard taskCard;
    private Class caller;

    public TaskDoneEvent(TaskCard taskCard, Class caller) {
        this.taskCard = taskCard;
        this.caller = caller;
    }

    public Class getCaller() {
        return caller;
    }

    public TaskCard getTaskCard() {
        return taskCard;
    }
}
