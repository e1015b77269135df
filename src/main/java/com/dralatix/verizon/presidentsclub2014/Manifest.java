/*
 * Supplies the package-prefixed name of the C2D_MESSAGE permission as a constant.
 */
package com.dralatix.verizon.presidentsclub2014;

public final class Manifest {

	public static final class permission {
		public static final String C2D_MESSAGE = "com.dralatix.verizon.presidentsclub2014"
				+ ".permission.C2D_MESSAGE";
	}

}
