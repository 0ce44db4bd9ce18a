/*
 * Tests PlaylistManager's EXPAND, LOAD, SAVE and CANCEL actions by starting it with intents and
 * reading the broadcasts gathered for them. The run helper starts one intent, waits until at least
 * one more broadcast has arrived, and returns the newest one. setUp calls AppHost.reset and clears
 * the current playlist, so every test starts with none. The status, max-age and playlist-id extras
 * are referred to by literal names, while the actions come from getActionPrefix.
 */
package com.rallarex.app;

import static com.rallarex.app.PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import java.io.FileOutputStream;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
  private static final String ERROR = getActionPrefix() + "broadcast.ERROR";
  private static final String SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
  private static final String MAX_AGE = "com.example.app.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private static final String STATUS_EXTRA = "com.example.app.PlaylistManager.extra.STATUS";
  private static final String PLAYLIST_ID_EXTRA = "com.example.app.PlaylistManager.extra.PLAYLIST_ID";

  private final Application app = RuntimeEnvironment.getApplication();
  private List<Intent> received;

  @Before
  public void setUp() throws Exception {
    AppHost.reset();
    setCurrentPlaylist(null);
    received = AppHost.collect(PLAYLIST_LOADED_BROADCAST, PLAYLIST_NOT_LOADED_BROADCAST,
        PLAYLIST_EXPANDED_BROADCAST, SAVED, ERROR);
  }

  /**
   * The list size is taken before the start so that only a broadcast arriving afterwards ends the
   * wait. If several arrive, the newest one is returned.
   */
  private Intent run(Intent intent) {
    int before = received.size();
    app.startService(intent);
    AppHost.await(() -> received.size() > before);
    return received.get(received.size() - 1);
  }

  private Intent action(String name) {
    return new Intent(getActionPrefix() + "action." + name, null, app,
        PlaylistManager.class);
  }

  private Intent expand(String fileName) {
    // A current playlist "mix" with no tracks is set first, and EXPAND fills it from the four
    // resource arrays.
    setCurrentPlaylist(new Playlist.PlaylistExpander("mix", "Mix").build());
    return action("EXPAND")
        .putExtra(FILES_RES_ID_EXTRA, R.array.playlist_files)
        .putExtra(TITLES_RES_ID_EXTRA, R.array.playlist_titles)
        .putExtra(DESCRIPTIONS_RES_ID_EXTRA, R.array.playlist_descriptions)
        .putExtra(TRACK_TYPES_RES_ID_EXTRA, R.array.playlist_track_types)
        .putExtra(FILENAME_EXTRA, fileName)
        .putExtra(SAVE_AFTER_EXPANDING_EXTRA, true);
  }

  @Test
  public void expandSavesThenLoadsTheSamePlaylist() {
    assertEquals(PLAYLIST_EXPANDED_BROADCAST, run(expand("mix")).getAction());
    Playlist expanded = getCurrentPlaylist();
    AudioItem second = expanded.tracks.get(1);
    assertEquals(app.getResources().getStringArray(R.array.playlist_files).length, expanded.tracks.size());
    // The second track's title, description and type come from entry 1 of the corresponding
    // resource arrays.
    assertEquals("River", second.title);
    assertEquals("Water and birds", second.description);
    assertEquals("nature", second.trackType);
    // SAVED arrives after EXPANDED, as the second broadcast.
    AppHost.await(() -> received.size() == 2);
    assertEquals(SAVED, received.get(1).getAction());
    assertEquals(PlaylistStatus.SAVED, getStatus(app));

    // Clearing the current playlist forces the load below to read the "mix" file.
    setCurrentPlaylist(null);
    Intent loaded = run(createLoadIntent(app, "mix"));
    assertEquals(PLAYLIST_LOADED_BROADCAST, loaded.getAction());
    assertEquals("mix", loaded.getStringExtra(PLAYLIST_ID_EXTRA));
    // A playlist loaded right after it was saved has FRESH status.
    assertEquals(PlaylistStatus.FRESH, getStatus(app));
    assertEquals(second.location, getCurrentPlaylist().tracks.get(1).location);
    assertEquals(second.trackType, getCurrentPlaylist().tracks.get(1).trackType);

    // With a maximum age of 1 millisecond the saved file is already too old, so it is not loaded
    // and the status is STALE.
    Intent stale = run(createLoadIntent(app, "mix").putExtra(MAX_AGE, 1L));
    assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, stale.getAction());
    assertEquals("STALE", stale.getStringExtra(STATUS_EXTRA));
  }

  @Test
  public void loadsThatFindNoPlaylist() throws Exception {
    // A name with no file gives NOT_LOADED with NOT_FOUND rather than an error.
    Intent missing = run(createLoadIntent(app, "none"));
    assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, missing.getAction());
    assertEquals("NOT_FOUND", missing.getStringExtra(STATUS_EXTRA));

    // An empty file name gives an ERROR broadcast and the ERROR_LOADING status.
    assertEquals(ERROR, run(createLoadIntent(app, "")).getAction());
    assertEquals(PlaylistStatus.ERROR_LOADING, getStatus(app));

    // A file whose contents are not a playlist gives NOT_LOADED with ERROR_LOADING.
    try (FileOutputStream out = app.openFileOutput("other", 0)) {
      out.write("something else\n".getBytes("UTF-8"));
    }
    Intent unreadable = run(createLoadIntent(app, "other"));
    assertEquals(PLAYLIST_NOT_LOADED_BROADCAST, unreadable.getAction());
    assertEquals("ERROR_LOADING", unreadable.getStringExtra(STATUS_EXTRA));
  }

  @Test
  public void saveWritesTheCurrentPlaylistOrFails() {
    // SAVE with no current playlist fails with ERROR and ERROR_SAVING.
    assertEquals(ERROR, run(action("SAVE").putExtra(FILENAME_EXTRA, "saved")).getAction());
    assertEquals(PlaylistStatus.ERROR_SAVING, getStatus(app));

    // Once a playlist is set, even one with no tracks, the same SAVE writes the file.
    setCurrentPlaylist(new Playlist.PlaylistExpander("one", "One").build());
    assertEquals(SAVED, run(action("SAVE").putExtra(FILENAME_EXTRA, "saved")).getAction());
    assertTrue(app.getFileStreamPath("saved").exists());
  }

  @Test
  public void cancelEndsTheNextLoadAsCancelled() {
    // CANCEL is started while nothing is running, and the next load is still expected to end as
    // CANCELLED_LOADING, with every busy check false afterwards.
    app.startService(action("CANCEL"));
    Intent cancelled = run(createLoadIntent(app, "none"));
    assertEquals(ERROR, cancelled.getAction());
    assertEquals("CANCELLED_LOADING", cancelled.getStringExtra(STATUS_EXTRA));
    assertFalse(isLoadingOrExpanding(app));
    assertFalse(isExpanding(app));
    assertFalse(isSavingOrExpanding(app));

    // The expand and the load are queued back to back. Exactly three broadcasts are expected: the
    // earlier cancelled load, CANCELLED_EXPANDING, and then CANCELLED_LOADING, with no SAVED among
    // them.
    app.startService(expand("mix"));
    app.startService(createLoadIntent(app, "none"));
    AppHost.await(() -> received.size() > 2
        && "CANCELLED_LOADING".equals(received.get(received.size() - 1).getStringExtra(STATUS_EXTRA)));
    assertEquals(3, received.size());
    assertEquals("CANCELLED_EXPANDING", received.get(1).getStringExtra(STATUS_EXTRA));
  }
}
