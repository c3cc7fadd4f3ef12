package com.raldeto.ponds.skinadvisorlive.syncadapter;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;

import com.raldeto.ponds.skinadvisorlive.services.LocationJob;

/**
 * Static helper methods for working with the account-based data syncing framework.
 * Collected together in one place to help keep things DRY.
 */
public class SyncUtils {

    /**
     * An id for a fake account
     */
    public static final String ACCOUNT = "syncaccount";

    /**
     * The account type used to identify the sync adapter inside the sync manager.
     */
    public static final String ACCOUNT_TYPE =  "com.raldeto.ponds.skinadvisorlive";

    /**
     * The authority for the sync adapter's content provider
     */
    public static final String AUTHORITY = "com.raldeto.ponds.skinadvisorlive.provider";

    /**
     * Singleton instance of the SyncUtils object
     */
    private static SyncUtils instance = null;

    private Context ctx;

    private ContentResolver mResolver;
    private Account account;

    /**
     * Private constructor to ensure this object is only constructed via getInstance(Context)
     * @param ctx the application context
     */
    private SyncUtils(Context ctx)
    {
        this.ctx = ctx;
        mResolver = ctx.getContentResolver();
        account = createSyncAccount(ctx);
    }

    /**
     * Return a singleton instance of this object
     * @param ctx a {@link android.content.Context} object with which to work.
     * @return an instance
     */
    public static SyncUtils getInstance(Context ctx)
    {
        if(instance == null)
            instance = new SyncUtils(ctx);

        return instance;
    }

    /**
     * Create an account for the sync adapter
     * @param context {@link Context}
     * @return the {@link android.accounts.Account} object, whether newly added or already existing
     */
    public Account createSyncAccount(Context context) {
        // Create the account type and default account
        Account newAccount = new Account(
                ACCOUNT, ACCOUNT_TYPE);
        // Get an instance of the Android account manager
        AccountManager accountManager =
                (AccountManager) context.getSystemService(
                        Context.ACCOUNT_SERVICE);
        /*
         * Add the account and account type, no password or user data.
         * The result is ignored: the account is returned in any case.
         */
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {
        }

        return newAccount;
    }

    /**
     * Configure the periodic sync - call prior to syncing
     */
    public void configurePeriodicSync()
    {
        /*
         * Turn on periodic syncing, every four hours.
         */
        ContentResolver.setIsSyncable(account, AUTHORITY, 1);
        if(!ContentResolver.getSyncAutomatically(account, AUTHORITY))
            ContentResolver.setSyncAutomatically(account, AUTHORITY, true);

        ContentResolver.addPeriodicSync(
                account,
                AUTHORITY,
                Bundle.EMPTY,
                60 * 60 * 4
        );
    }

    /**
     * Check if master sync is disabled (system-wide)
     * @return true if master sync is disabled, false otherwise
     */
    public boolean isMasterSyncDisabled()
    {
        return !ContentResolver.getMasterSyncAutomatically();
    }

    /**
     * Start the manual sync
     */
    public void startManualSync()
    {
        startManualSync(false);
    }

    /**
     * Start the manual sync
     * @param logout true if the sync request is to logout the user, false if the request is for another reason (i.e. initializing the app on startup)
     */
    public void startManualSync(boolean logout) {

        if(!isSyncActive()) {
            Bundle settingsBundle = new Bundle();
            LocationJob.scheduleJob(ctx);
            settingsBundle.putBoolean("logout", logout);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_FORCE, true);
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            ContentResolver.requestSync(account, AUTHORITY, settingsBundle);      //Request a one time sync (note: settingsBundle may be empty, but MUST be specified)
        }
    }

    /**
     * Check if sync is currently in progress
     * @return true if sync in progress
     */
    public boolean isSyncActive()
    {
        return ContentResolver.isSyncActive(account, AUTHORITY);
    }

    /**
     * Check if sync is scheduled later
     * @return true if sync is pending
     */
    public boolean isSyncPeding()
    {
        return ContentResolver.isSyncPending(account, AUTHORITY);
    }
}
