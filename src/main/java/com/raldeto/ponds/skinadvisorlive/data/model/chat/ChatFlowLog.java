/*
 * Records, as an ORMLite row with a generated id, that the flow with id flowId was logged, with
 * the current time stored as a string in JSONService.apiDateTimeFormat.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.chat;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.api.JSONService;

import java.text.ParseException;
import java.util.Date;

@DatabaseTable
public class ChatFlowLog {
    @DatabaseField(generatedId = true)
    public int id;

    @DatabaseField
    public int flowId;
    @DatabaseField
    public String timestamp;

    /**
     * No-arg constructor that ORMLite uses when reading rows; used directly, it leaves timestamp
     * null.
     */
    public ChatFlowLog() {

    }

    public ChatFlowLog(int flowId) {
        this.flowId = flowId;
        this.timestamp = JSONService.apiDateTimeFormat.format(new Date());
    }

    public Date getTimestamp() {
        Date date = null;
        try {
            // If the shared format cannot parse the stored string, the stack trace is printed and
            // null is returned instead of an exception.
            date = JSONService.apiDateTimeFormat.parse(timestamp);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return date;
    }
}
