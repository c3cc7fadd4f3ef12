/*
 * Holds app-specific permission and service name strings as constants in a nested permission
 * class; the constructor does nothing.
 */
package com.raldeto.ponds.skinadvisorlive;

public final class Manifest {

	public static final class permission {
          public static final String C2D_MESSAGE = "com.raldeto.ponds.skinadvisorlive.permission.C2D_MESSAGE";
          public static final String SYNC_ADAPTER = "com.raldeto.ponds.skinadvisorlive.SYNC_ADAPTER"; //sync
          public static final String AuthenticatorService = "com.raldeto.ponds.skinadvisorlive.AuthenticatorService";
          public static final String PushReceiverService = "com.raldeto.ponds.skinadvisorlive.services.PushReceiverService";

	}

	public Manifest() {

	}
	
}
