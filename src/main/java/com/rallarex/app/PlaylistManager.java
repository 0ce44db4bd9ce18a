/*
 * Runs playlist work on an IntentService worker thread, one intent at a time. Load reads a stored
 * playlist through Playlist.PlaylistStore and rejects it if it is too old. Expand builds a new
 * playlist from four string-array resources plus the metadata of the current playlist. Save writes
 * a playlist to a named store. Results go into the static currentPlaylist before the success
 * broadcast is sent, and each step's status is written both to a field and to shared preferences
 * so other components can query it with getStatus. Cancel intents act in onStartCommand on the
 * main thread, so they reach work that is already running.
 */
package com.rallarex.app;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaylistManager extends IntentService
{
	/**
	 * These are volatile because the worker thread creates them while onStartCommand and onDestroy
	 * read and cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistStore      loader;
	private volatile Playlist.PlaylistExpander   expander;
	/**
	 * This is set only by a cancel intent and is read by the worker between steps.
	 */
	private volatile boolean            cancelled;
	private volatile PlaylistStatus     status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it is shared across service instances and with other classes through the
	 * accessors below.
	 */
	private static Playlist currentPlaylist = null;

	public PlaylistManager()
	{
		super( "PlaylistManager" );
	}

	static void setCurrentPlaylist( Playlist playlist )
	   { currentPlaylist = playlist; }

	static Playlist getCurrentPlaylist()   { return currentPlaylist; }

	@Override
	public void onCreate()
	{
		super.onCreate();

		broadcastManager = LocalBroadcastManager.getInstance( this );
	}

	@Override
	public void onDestroy()
	{
		// The loader is left alone while saving, so a save in progress is not marked cancelled. A
		// pending or running expansion is cancelled.
		if (status != PlaylistStatus.SAVING &&
			loader != null &&
			(loader.state == Playlist.PlaylistStore.PlaylistStoreState.PENDING ||
			 loader.state == Playlist.PlaylistStore.PlaylistStoreState.RUNNING))
		{
			loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
		}
		if (expander != null &&(expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.PENDING ||
                                expander.state == Playlist.PlaylistExpander.PlaylistExpanderState.RUNNING))
		{
		    expander.cancel();
		}

		super.onDestroy();
	}

	@Override

	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if (intent != null)
		{
			String action = intent.getAction();
			// onStartCommand runs at once on the main thread, whereas onHandleIntent would only
			// see the cancel after the current work ends. The intent is still queued by super,
			// where its branch does nothing.
			if (CANCEL_ACTION.equals( action ))
			{
				cancelled = true;

				if (loader != null)
				{
					loader.state = Playlist.PlaylistStore.PlaylistStoreState.CANCELLED;
				}
				if (expander != null)
				{
				    expander.cancel();
				}

				stopSelf();
			}
		}

		return super.onStartCommand( intent, flags, startId );
	}

    @Override
    protected void onHandleIntent( Intent intent )
    {
        if (intent != null)
        {
            String       action = intent.getAction();

            if (LOAD_ACTION.equals( action ))
            {
                Playlist playlist;

                setStatus( PlaylistStatus.LOADING );

                String fileName    = intent.getStringExtra( FILENAME_EXTRA );
                // Without the extra the age limit is one day. createLoadIntent passes 0, and
                // loadPlaylist skips the age check when the limit is not positive.
                long   maxAgeMilli = intent.getLongExtra( MAX_AGE_MILLISECS_EXTRA,
                                                          DateUtils.DAY_IN_MILLIS );
                // A missing or empty name ends the load with ERROR_LOADING, and the error
                // broadcast carries no file name.
                if (fileName == null || "".equals( fileName ))
                {
                    setStatus( PlaylistStatus.ERROR_LOADING );

                    broadcastError( fileName, null );
                    return;
                }
                playlist = loadPlaylist( fileName, maxAgeMilli );

                // Cancellation is checked after loading returns, so a cancelled load reports
                // CANCELLED_LOADING even if a playlist was built.
                if (cancelled ||
                    loader != null && loader.isCancelled() ||
                    expander != null && expander.isCancelled())
                {
                    setStatus( PlaylistStatus.CANCELLED_LOADING );

                    broadcastError( fileName, null );
                    return;
                }
                // A null result leaves the reason in status (NOT_FOUND, STALE or ERROR_LOADING
                // from loadPlaylist), which is sent in STATUS_EXTRA.
                if (playlist != null)
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction( PLAYLIST_LOADED_BROADCAST );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                    // Сохраняем её в глобальный объект до отправки сообщения.
                    currentPlaylist = playlist;

                    broadcast.putExtra( FILENAME_EXTRA, fileName );
                    broadcast.putExtra( PLAYLIST_ID_EXTRA, playlist.id );

                    broadcastManager.sendBroadcast( broadcast );
                }
                else
                {
                    Intent broadcast = new Intent();
                    broadcast.setAction( PLAYLIST_NOT_LOADED_BROADCAST );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                    broadcast.putExtra( STATUS_EXTRA,   status.name() );
                    broadcast.putExtra( FILENAME_EXTRA, fileName      );

                    broadcastManager.sendBroadcast( broadcast );
                }
            }
            else if (EXPAND_ACTION.equals( action ))
            {
                setStatus( PlaylistStatus.EXPANDING );

                final Playlist    current = getCurrentPlaylist();
                Playlist          playlist = null;

                if (current == null)
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, null );
                    return;
                }

                final String      playlistId = current.id;

                // All four ids are needed in practice: 0 is never a valid resource id, and
                // Resources.getStringArray throws NotFoundException for an id it cannot find.
                int       filesResId               = intent.getIntExtra( FILES_RES_ID_EXTRA,        0 );
                int       titlesResId              = intent.getIntExtra( TITLES_RES_ID_EXTRA,       0 );
                int       descriptionsResId        = intent.getIntExtra( DESCRIPTIONS_RES_ID_EXTRA, 0 );
                int       trackTypesResId          = intent.getIntExtra( TRACK_TYPES_RES_ID_EXTRA,  0 );
                String    expandedTransientFileName   = intent.getStringExtra( FILENAME_EXTRA );
                // A missing file name still passes this test, because null is not equal to an
                // empty string. savePlaylist then rejects null and reports ERROR_SAVING.
                boolean   save                        = (!"".equals( expandedTransientFileName ) &&
                                                        intent.getBooleanExtra( SAVE_AFTER_EXPANDING_EXTRA, false ));

                if (cancelled)
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                    broadcastError( null, current.id );
                    return;
                }
                else if (current != null)
                {
                    final Resources res = getResources();

                    if (res != null)
                    {
                        // The expander is kept in a field so a cancel intent or onDestroy can stop
                        // the build.
                        expander = new Playlist.PlaylistExpander( current.id, current.title );
                        String[] files        = res.getStringArray( filesResId );
                        String[] titles       = res.getStringArray( titlesResId );
                        String[] descriptions = res.getStringArray( descriptionsResId );
                        String[] trackTypes   = res.getStringArray( trackTypesResId );

                        expander.description = current.description;
                        expander.artwork = current.artwork;
                        expander.author = current.author;
                        expander.category = current.category;

                        playlist = expander.setTracks( files, titles, descriptions, trackTypes )
                                           .build();
                    }
                }
                // A cancel that arrives during build is seen only once build returns.
                if (expander != null && expander.isCancelled())
                {
                    setStatus( PlaylistStatus.CANCELLED_EXPANDING );

                    broadcastError( null, playlistId );
                    return;
                }
                if (playlist != null)
                {
                    setStatus( PlaylistStatus.EXPANDED );

                    AudioService.playlistExpanded( playlist );

                    // Лишь после этого генерируем широковещательное сообщение о том, что плейлист готов
                    Intent broadcast = new Intent();
                    broadcast.setAction( PLAYLIST_EXPANDED_BROADCAST );
                    broadcast.addCategory( Intent.CATEGORY_DEFAULT );

                    // Сохраняем её в глобальный объект до отправки сообщения.
                    currentPlaylist = playlist;

                    broadcast.putExtra( PLAYLIST_ID_EXTRA, playlist.id );

                    broadcastManager.sendBroadcast(broadcast);

                    // Saving runs after the broadcast on this same thread, so status moves from
                    // EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
                    if (save)
                    {
                        savePlaylist( playlist, expandedTransientFileName );
                    }
                }
                else
                {
                    setStatus( PlaylistStatus.ERROR_EXPANDING );

                    broadcastError( null, playlistId );
                    return;
                }
            }
            else if (SAVE_ACTION.equals( action ))
            {
                setStatus( PlaylistStatus.SAVING );
                savePlaylist( getCurrentPlaylist(), intent.getStringExtra( FILENAME_EXTRA ) );
            }
            else if (CANCEL_ACTION.equals( action ))
            {
                // обрабатывается в onStartCommand()
            }
        }
    }

    /**
     * Creates a fresh store on each call and takes the time before reading, so slow reads do not
     * count toward age. Example: with a limit of 86,400,000 ms and a stored timestamp two days
     * old, age is 172,800,000, so the status is STALE and the result is null. A timestamp in the
     * future gives a negative age and is also stale.
     */
    private Playlist loadPlaylist( String fileName, long maxAgeMilli )
    {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistStore();

        try
        {
            long now = System.currentTimeMillis();

            this.loader.load( this, fileName );

            if (!this.loader.isCancelled() &&
                this.loader.state != Playlist.PlaylistStore.PlaylistStoreState.FAILED)
            {
                long age = now - this.loader.timestamp;

                if (maxAgeMilli > 0 && (age < 0 || age > maxAgeMilli))
                {
                    setStatus( PlaylistStatus.STALE );
                }
                else
                {
                    playlist = new Playlist( this.loader, this, (byte) 0 );

                    setStatus( PlaylistStatus.FRESH );

                    // The audio service is told about the new playlist before it is returned and
                    // broadcast.
                    AudioService.playlistLoaded(playlist);
                }
            }
            else if (this.loader.state == Playlist.PlaylistStore.PlaylistStoreState.FAILED)
            {
                setStatus( PlaylistStatus.ERROR_LOADING );
            }
        }
        catch( FileNotFoundException e )
        {
            setStatus( PlaylistStatus.NOT_FOUND );
        }
        catch( IOException e )
        {
            e.printStackTrace();

            setStatus( PlaylistStatus.ERROR_LOADING );
        }
        return playlist;
    }

	/**
	 * Reports ERROR_SAVING with an error broadcast when the playlist is null, the name is null or
	 * empty, or the write throws. The loader field is replaced by a store wrapping the playlist,
	 * and onDestroy leaves it alone while status is SAVING.
	 */
	private void savePlaylist( Playlist playlist, String fileName )
	{
		if (playlist != null && fileName != null && !"".equals( fileName ))
		{
		    setStatus( PlaylistStatus.SAVING );

		    loader = new Playlist.PlaylistStore( playlist );
			try
			{
                loader.save( this, fileName );

                setStatus( PlaylistStatus.SAVED );

                broadcastSaved( fileName );
                return;
			}
			catch( IOException e )
			{
				e.printStackTrace();
			}
		}
	    setStatus( PlaylistStatus.ERROR_SAVING );

		broadcastError( fileName, null );
	}

	/**
	 * Updates both the in-memory status used in broadcasts and the persisted copy read by
	 * getStatus.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;

		saveStatus( STATUS_PREF, status );
	}

	private void saveStatus( String name, PlaylistStatus status )
	{
	   SharedPreferences prefs =
	       getSharedPreferences( "com.example.app.Audioplayer_1607311867_ee5c4fd590.PlaylistManager",
	                             Context.MODE_PRIVATE );

	   if (prefs != null)
	   {
	       SharedPreferences.Editor editor = prefs.edit();

	       if (editor != null)
	       {
	           editor.putString( name, status.name() );
	           // commit writes synchronously on the worker thread, so getStatus in another
	           // component sees the new value as soon as setStatus returns.
	           editor.commit();
	       }
	   }
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. Stored values are enum names written by
	 * saveStatus, which valueOf turns back into constants.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
	   PlaylistStatus		 status = PlaylistStatus.UNKNOWN;
	   SharedPreferences prefs  = context.getSharedPreferences( "com.example.app.Audioplayer_1607311867_ee5c4fd590.PlaylistManager",
	                                                            Context.MODE_PRIVATE );

	   if (prefs != null && prefs.contains( STATUS_PREF ))
	   {
	       status = PlaylistStatus.valueOf( prefs.getString( STATUS_PREF, PlaylistStatus.UNKNOWN.name() ) );
	   }

	   return status;
	}

	static boolean isExpanding( ContextWrapper context )
	   { return getStatus( context ) == PlaylistStatus.EXPANDING; }

	/**
	 * These read the persisted status, so they reflect the last step recorded even after the
	 * service has stopped.
	 */
	static boolean isLoadingOrExpanding( ContextWrapper context )
	   { PlaylistStatus status = getStatus( context );
	     return (status == PlaylistStatus.LOADING ||
	             status == PlaylistStatus.EXPANDING);
	   }

	static boolean isSavingOrExpanding( ContextWrapper context )
	   { PlaylistStatus status = getStatus( context );
	     return (status == PlaylistStatus.SAVING ||
	             status == PlaylistStatus.EXPANDING);
	   }

	/**
	 * A max age of 0 turns off the staleness check, so any readable stored playlist is accepted.
	 */
	static Intent createLoadIntent( Context context, String filePrefName )
	{
	    Intent i = new Intent( LOAD_ACTION, null, context, PlaylistManager.class );

	    i.putExtra( FILENAME_EXTRA, filePrefName );
	    i.putExtra( MAX_AGE_MILLISECS_EXTRA, 0L );

	    return i;
	}


	private void broadcastSaved( String fileName )
	{
		Intent broadcast = new Intent();

		broadcast.setAction( PLAYLIST_SAVED_BROADCAST );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );

		broadcast.putExtra( FILENAME_EXTRA, fileName );

		broadcastManager.sendBroadcast(broadcast);
	}

	/**
	 * The status is always included; the file name and playlist id are added only when known, so
	 * receivers must allow either to be absent.
	 */
	private void broadcastError( String fileName, String playlistId )
	{
		Intent broadcast = new Intent();

		broadcast.setAction( PLAYLIST_ERROR_BROADCAST );
		broadcast.addCategory( Intent.CATEGORY_DEFAULT );

		broadcast.putExtra( STATUS_EXTRA,   status.name() );
		if (fileName != null)
		   { broadcast.putExtra( FILENAME_EXTRA,   fileName   ); }
		if (playlistId != null)
		   { broadcast.putExtra( PLAYLIST_ID_EXTRA, playlistId ); }

		broadcastManager.sendBroadcast(broadcast);
	}

    private static final String STATUS_PREF       = "STATUS";
    /**
     * Actions and broadcasts share ACTION_PREFIX, while extras use a separate prefix. The
     * package-private constants are the ones other classes use to build intents or filter
     * broadcasts.
     */
    private static final String ACTION_PREFIX     = "com.example.app.Audioplayer_1607311867_ee5c4fd590.PlaylistManager.";
    private static final String EXTRA_PREFIX      = "com.example.app.PlaylistManager.";

	private static final String LOAD_ACTION   = ACTION_PREFIX + "action.LOAD";
	static final String EXPAND_ACTION = ACTION_PREFIX + "action.EXPAND";
    private static final String SAVE_ACTION   = ACTION_PREFIX + "action.SAVE";
    private static final String CANCEL_ACTION = ACTION_PREFIX + "action.CANCEL";

    static final String PLAYLIST_LOADED_BROADCAST       = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    static final String PLAYLIST_NOT_LOADED_BROADCAST   = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	static final String PLAYLIST_EXPANDED_BROADCAST 	= ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String PLAYLIST_SAVED_BROADCAST        = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String PLAYLIST_ERROR_BROADCAST        = ACTION_PREFIX + "broadcast.ERROR";

    static final String FILES_RES_ID_EXTRA              = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String TITLES_RES_ID_EXTRA             = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String DESCRIPTIONS_RES_ID_EXTRA       = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String TRACK_TYPES_RES_ID_EXTRA        = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String FILENAME_EXTRA                  = EXTRA_PREFIX + "extra.FILENAME";
    private static final String MAX_AGE_MILLISECS_EXTRA         = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    static final String SAVE_AFTER_EXPANDING_EXTRA      = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String PLAYLIST_ID_EXTRA               = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String STATUS_EXTRA                    = EXTRA_PREFIX + "extra.STATUS";

    /**
     * This exposes the shared prefix of all action and broadcast strings, for example for
     * receivers that match on it.
     */
    public static String getActionPrefix() { return ACTION_PREFIX; }
}
