/*
 * Holds a playlist's fields and tracks and provides two ways to build one. PlaylistStore
 * round-trips a playlist through a private properties file with keys such as "timestamp", "tracks"
 * and "track.N.title". PlaylistExpander assembles one from parallel resource arrays. Both keep a
 * volatile state that another thread may set to CANCELLED; each checks it while working and never
 * overwrites it.
 */
package com.rallarex.app;

import android.content.Context;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * A playlist and its tracks. It is built by a PlaylistExpander or from a loaded PlaylistStore.
 */
public class Playlist
{
	public String id;
	public String title;
	public String description;
	public String artwork;
	public String author;
	public String category;
	/**
	 * Defaults to an immutable empty list. Built or loaded playlists replace it with an ArrayList.
	 */
	public List<AudioItem> tracks = Collections.emptyList();

	private Playlist() {}

	/**
	 * The playlist that the store loaded. The context and the source byte are not used here.
	 */
	public Playlist( PlaylistStore store, Context context, byte source )
	{
		// store.playlist is set only by a successful load or by the saving constructor; otherwise
		// this line throws NullPointerException. The track list is shared with the store, not
		// copied.
		this.id          = store.playlist.id;
		this.title       = store.playlist.title;
		this.description = store.playlist.description;
		this.artwork     = store.playlist.artwork;
		this.author      = store.playlist.author;
		this.category    = store.playlist.category;
		this.tracks      = store.playlist.tracks;
	}

	/**
	 * Loads a playlist from, or saves one to, the app's private files as a properties file.
	 */
	public static class PlaylistStore
	{
		public enum PlaylistStoreState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

		/**
		 * Another thread cancels by assigning CANCELLED here. start and finish never replace
		 * CANCELLED.
		 */
		public volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
		/** When the stored playlist was saved, in milliseconds since the epoch. */
		public long timestamp;
		private Playlist playlist;

		/** A store to load into. */
		public PlaylistStore() {}

		/** A store that saves the given playlist. */
		public PlaylistStore( Playlist playlist )
		   { this.playlist = playlist; }

		public boolean isCancelled()
		   { return state == PlaylistStoreState.CANCELLED; }

		/**
		 * Throws FileNotFoundException when there is no such file. Content that cannot be read
		 * leaves the state FAILED; a cancel leaves it CANCELLED.
		 */
		public void load( Context context, String fileName ) throws IOException
		{
			// If the store was cancelled before starting, nothing is read and the state stays
			// CANCELLED.
			if (!start()) return;
			Properties stored = new Properties();
			try (InputStream in = context.openFileInput( fileName ))
			{
				stored.load( in );
			}
			catch( FileNotFoundException e )
			{
				state = PlaylistStoreState.FAILED;
				// Rethrown after FAILED so callers can tell a missing file from bad content. Other
				// read IOExceptions propagate with the state left RUNNING.
				throw e;
			}
			catch( IllegalArgumentException e )
			{
				state = PlaylistStoreState.FAILED;
				return;
			}
			try
			{
				Playlist loaded = new Playlist();
				// A missing "timestamp" or "tracks" key gives parseLong(null) or parseInt(null),
				// whose NumberFormatException ends up as FAILED. Missing text keys just load as
				// null.
				timestamp = Long.parseLong( stored.getProperty( "timestamp" ) );
				loaded.id          = stored.getProperty( "id" );
				loaded.title       = stored.getProperty( "title" );
				loaded.description = stored.getProperty( "description" );
				loaded.artwork     = stored.getProperty( "artwork" );
				loaded.author      = stored.getProperty( "author" );
				loaded.category    = stored.getProperty( "category" );
				int count = Integer.parseInt( stored.getProperty( "tracks" ) );
				// A negative count makes the ArrayList constructor throw IllegalArgumentException,
				// which also yields FAILED.
				loaded.tracks = new ArrayList<>( count );
				for (int i = 0; i < count; ++i)
				{
					// Returning here leaves the previous playlist in place and the state
					// CANCELLED.
					if (isCancelled()) return;
					String track = "track." + i + ".";
					loaded.tracks.add( new AudioItem( stored.getProperty( track + "title" ),
					                                  stored.getProperty( track + "location" ),
					                                  stored.getProperty( track + "description" ),
					                                  stored.getProperty( track + "type" ) ) );
				}
				playlist = loaded;
				finish();
			}
			catch( IllegalArgumentException e )
			{
				state = PlaylistStoreState.FAILED;
			}
		}

		public void save( Context context, String fileName ) throws IOException
		{
			if (!start()) return;
			Properties stored = new Properties();
			// The timestamp is updated even if the write below then fails.
			timestamp = System.currentTimeMillis();
			stored.setProperty( "timestamp", Long.toString( timestamp ) );
			// put skips nulls, so a null field is stored as an absent key and loads back as null.
			put( stored, "id",          playlist.id );
			put( stored, "title",       playlist.title );
			put( stored, "description", playlist.description );
			put( stored, "artwork",     playlist.artwork );
			put( stored, "author",      playlist.author );
			put( stored, "category",    playlist.category );
			stored.setProperty( "tracks", Integer.toString( playlist.tracks.size() ) );
			for (int i = 0; i < playlist.tracks.size(); ++i)
			{
				AudioItem item  = playlist.tracks.get( i );
				String    track = "track." + i + ".";
				put( stored, track + "title",       item.title );
				put( stored, track + "location",    item.location );
				put( stored, track + "description", item.description );
				put( stored, track + "type",        item.trackType );
			}
			try (OutputStream out = context.openFileOutput( fileName, Context.MODE_PRIVATE ))
			{
				stored.store( out, null );
			}
			catch( IOException e )
			{
				state = PlaylistStoreState.FAILED;
				throw e;
			}
			// If a cancel arrives during the write, the file is still written but the state ends
			// CANCELLED.
			finish();
		}

		private boolean start()
		{
			if (isCancelled()) return false;
			state = PlaylistStoreState.RUNNING;
			return true;
		}

		private void finish()
		{
			if (!isCancelled()) state = PlaylistStoreState.DONE;
		}

		private static void put( Properties stored, String key, String value )
		{
			if (value != null) stored.setProperty( key, value );
		}
	}

	/**
	 * Builds a playlist with one track per file; titles, descriptions and track types are matched
	 * to the files by index.
	 */
	public static class PlaylistExpander
	{
		public enum PlaylistExpanderState { PENDING, RUNNING, DONE, CANCELLED }

		public volatile PlaylistExpanderState state = PlaylistExpanderState.PENDING;
		public String description;
		public String artwork;
		public String author;
		public String category;
		private final String id;
		private final String title;
		private String[] files        = new String[0];
		private String[] titles       = new String[0];
		private String[] descriptions = new String[0];
		private String[] trackTypes   = new String[0];

		public PlaylistExpander( String id, String title )
		{
			this.id    = id;
			this.title = title;
		}

		public void cancel()
		   { state = PlaylistExpanderState.CANCELLED; }

		public boolean isCancelled()
		   { return state == PlaylistExpanderState.CANCELLED; }

		/**
		 * files must be non-null, because build reads files.length. The other arrays may be null
		 * or shorter: with three files and two titles, the third track's title is null.
		 */
		public PlaylistExpander setTracks( String[] files, String[] titles, String[] descriptions, String[] trackTypes )
		{
			this.files        = files;
			this.titles       = titles;
			this.descriptions = descriptions;
			this.trackTypes   = trackTypes;
			return this;
		}

		/**
		 * Returns null when cancelled.
		 */
		public Playlist build()
		{
			// Without setTracks, all arrays are empty and build returns a playlist with no tracks.
			if (isCancelled()) return null;
			state = PlaylistExpanderState.RUNNING;
			Playlist playlist = new Playlist();
			playlist.id          = id;
			playlist.title       = title;
			playlist.description = description;
			playlist.artwork     = artwork;
			playlist.author      = author;
			playlist.category    = category;
			playlist.tracks      = new ArrayList<>( files.length );
			for (int i = 0; i < files.length; ++i)
			{
				if (isCancelled()) return null;
				playlist.tracks.add( new AudioItem( at( titles, i ), files[i], at( descriptions, i ), at( trackTypes, i ) ) );
			}
			// Checked once more so that a cancel after the last track returns null instead of
			// ending in DONE.
			if (isCancelled()) return null;
			state = PlaylistExpanderState.DONE;
			return playlist;
		}

		private static String at( String[] values, int i )
		   { return values != null && i < values.length ? values[i] : null; }
	}
}
