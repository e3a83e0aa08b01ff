/*
 * Holds permission name strings as constants so code can refer to each one by field name.
 */
package com.norvaro.pica;

/**
 * Manifest file
 * */
public final class Manifest {
	/**
	 * Each field value is the full permission name string.
	 */
	public static final class permission {
		public static final String IM_SERVICE="com.norvaro.pica.app.im.permission.IM_SERVICE";
		public static final String READ_ONLY="com.norvaro.pica.app.providers.imps.permission.READ_ONLY";
		public static final String WRITE_ONLY="com.norvaro.pica.app.providers.imps.permission.WRITE_ONLY";
	}
}
