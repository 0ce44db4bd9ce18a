/*
 * Robolectric tests for AudioplayerActivity, covering its track list, the info dialog that opens
 * when a track is selected, and the span count that ColumnGridLayoutManager settles on. setUp
 * calls AppHost.reset and clears the current playlist before building the activity, so each test
 * starts with no playlist set. The select helper clicks a row, requires dialog 3 to show and then
 * to go away, and returns the message of dialog 2 if it is showing, or null otherwise.
 */
package com.rallarex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AudioplayerActivityTest {
  private AudioplayerActivity activity;
  private RecyclerView list;

  @Before
  public void setUp() throws Exception {
    AppHost.reset();
    PlaylistManager.setCurrentPlaylist(null);
    activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    list = activity.findViewById(R.id.track_list);
  }

  @Test
  public void firstStartListsTheExpandedPlaylistAndSavesIt() {
    // Expanding and saving the first playlist finish asynchronously, so the test waits for both
    // the three rows and the SAVED status.
    AppHost.await(() -> list.getChildCount() == 3
        && PlaylistManager.getStatus(activity) == PlaylistStatus.SAVED);
    String[] titles = new String[3];
    for (int i = 0; i < 3; i++) {
      titles[i] = ((TextView) list.getChildAt(i)).getText().toString();
    }
    // Each row's text is the title at the same position in the playlist_titles resource.
    assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.playlist_titles)), Arrays.asList(titles));
    assertTrue(activity.getFileStreamPath(AudioplayerActivity.PLAYLIST_FILE).exists());
  }

  /**
   * Robolectric's removeDialog drops a managed dialog without dismissing it, and its showDialog
   * prepares a dialog only when it creates it: dialog 2 is dropped first, so that it is prepared
   * for each selection as a device prepares it.
   */
  private String select(int position) {
    activity.removeDialog(2);
    list.getChildAt(position).performClick();
    // Dialog 3 must be showing right after the click. Dialog 2 is read only once dialog 3 has been
    // removed.
    assertTrue(shadowOf(activity).getDialogById(3).isShowing());
    AppHost.await(() -> shadowOf(activity).getDialogById(3) == null);
    Dialog info = shadowOf(activity).getDialogById(2);
    // Returns null when no info dialog is showing, which is what the empty location below leads
    // to.
    return info != null && info.isShowing() ? ((TextView) info.findViewById(android.R.id.message)).getText().toString() : null;
  }

  @Test
  public void selectingATrackShowsItsInfo() throws Exception {
    shadowOf(activity.getApplication()).clearStartedServices();
    File song = new File(activity.getFilesDir(), "song.mp3");
    assertTrue(song.createNewFile());
    // Only artist and genre are registered for the local file, so the other metadata fields come
    // out as empty strings.
    ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
    ShadowMediaMetadataRetriever.addMetadata(song.getPath(), MediaMetadataRetriever.METADATA_KEY_GENRE, "Genre C");
    String missing = new File(activity.getFilesDir(), "gone.mp3").getPath();
    // The four tracks cover a local file with metadata, a web URL, a local path with no file, and
    // an empty location.
    PlaylistManager.setCurrentPlaylist(new Playlist.PlaylistExpander("t", "T")
        .setTracks(new String[] {song.getPath(), "http://example.com/web.mp3", missing, ""},
            new String[] {"Song", "Web", "Gone", "Nowhere"}, null, null).build());
    // The PLAYLIST_LOADED broadcast makes the activity list the new playlist.
    LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent(
        PlaylistManager.PLAYLIST_LOADED_BROADCAST).addCategory(Intent.CATEGORY_DEFAULT));
    AppHost.await(() -> list.getChildCount() == 4);

    assertEquals(activity.getString(R.string.track_info_text, "Song", "Artist A", "", "Genre C", "", song.getPath()),
        select(0));
    assertEquals("Artist A", ((TextView) activity.findViewById(R.id.track_artist)).getText().toString());
    // For the web URL the info is followed by a blank line and the not-downloaded note.
    assertEquals(activity.getString(R.string.track_info_text, "Web", "", "", "", "", "http://example.com/web.mp3")
        + "\n\n" + activity.getString(R.string.track_not_downloaded), select(1));
    // The missing local file's info ends with the file-not-found note.
    assertTrue(select(2).endsWith(activity.getString(R.string.track_file_not_found)));
    assertEquals(missing, ((TextView) activity.findViewById(R.id.track_location)).getText().toString());

    int toasts = ShadowToast.shownToastCount();
    select(3);
    // The empty location produces exactly one new toast, with the unable_to_get_track_info text.
    assertEquals(toasts + 1, ShadowToast.shownToastCount());
    assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
  }

  @Test
  @Config(qualifiers = "w1200dp-h800dp-large-mdpi")
  public void largeScreenSpanCountFollowsTheColumnRule() {
    // At mdpi one pixel is one dp, so the list is 1800dp wide. On this large configuration the
    // requested 3 columns become 5.
    list.layout(0, 0, 1800, 600);
    list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
    assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    android.view.ViewGroup parent = (android.view.ViewGroup) list.getParent();
    // The list is detached and attached again, and the span count must still be 5 afterwards.
    parent.removeView(list);
    parent.addView(list);
    assertEquals(5, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
  }

  @Test
  public void normalScreenKeepsTheRequestedSpanCount() {
    // With the same width on the default configuration, the screen is not large and the requested
    // 3 spans stay.
    list.layout(0, 0, 1800, 600);
    list.setLayoutManager(new ColumnGridLayoutManager(activity, 3));
    assertEquals(3, ((GridLayoutManager) list.getLayoutManager()).getSpanCount());
    assertFalse(ScreenUtils.isLargeScreen(activity));
  }
}
