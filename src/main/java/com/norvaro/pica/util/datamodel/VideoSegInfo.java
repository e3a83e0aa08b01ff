/*
 * Mutable record pairing a file path with an isFace flag.
 */
package com.norvaro.pica.util.datamodel;

public class VideoSegInfo 
{
	public String path = "";
	public boolean isFace = false;
	
	public VideoSegInfo()
	{
		
	}
}
