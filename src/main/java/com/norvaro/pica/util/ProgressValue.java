/*
 * Pairs a message id with its progress value, both starting at zero.
 */
package com.norvaro.pica.util;

public class ProgressValue
{
	public int msgId = 0;
	public int progressValue = 0;
	
	public ProgressValue()
	{
	}
}
