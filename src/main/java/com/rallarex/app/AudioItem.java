package com.rallarex.app;

/**
 * One track of a playlist. The location is a file path or a URI.
 */
public class AudioItem
{
	public final String title;
	public final String location;
	public final String description;
	public final String trackType;

	public AudioItem( String title, String location, String description, String trackType )
	{
		this.title       = title;
		this.location    = location;
		this.description = description;
		this.trackType   = trackType;
	}
}
