/*
 * Records one location update attempt as an ORMLite table row, stamping the current time through
 * DBAdapter.dbDateTimeFormat whenever it is built with a result.
 */
package com.raldeto.ponds.skinadvisorlive.data.model.sync;

import com.j256.ormlite.table.DatabaseTable;
import com.raldeto.ponds.skinadvisorlive.data.DBAdapter;

import java.util.Date;

@DatabaseTable
public class UpdateLocationLog extends UpdateLog {

    /**
     * ORMLite needs this no-argument constructor to build rows read back from the table.
     */
    public UpdateLocationLog() {

    }

    public UpdateLocationLog(boolean success) {
        this.success = success;
        this.timestamp = DBAdapter.dbDateTimeFormat.format(new Date());
    }

    public UpdateLocationLog(String errorDetail) {
        this.success = false;
        this.errorDetail = errorDetail;
        this.timestamp = DBAdapter.dbDateTimeFormat.format(new Date());
    }

}
