/*
 * Exposes one permission name string as a compile-time constant for app code.
 */
package com.brideno.DaveSammelLearnToPlayTennis;

public final class Manifest {
	public static final class permission {
		public static final String C2D_MESSAGE = "com.brideno.SampleCoachLearnToPlayTennis.permission.C2D_MESSAGE";
	}
}
