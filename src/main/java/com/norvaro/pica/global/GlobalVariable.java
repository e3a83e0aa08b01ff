/*
 * Mutable process-wide flags and screen sizes, all starting at false or zero.
 */
package com.norvaro.pica.global;

public class GlobalVariable {

	public static boolean needSynchronization 								= false;

	public static int titlebar_height 										= 0;
	public static int screen_width 											= 0;
	public static int screen_height 										= 0;

}
