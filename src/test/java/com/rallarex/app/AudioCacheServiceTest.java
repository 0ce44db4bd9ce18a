/*
 * Robolectric tests that drive AudioCacheService and its saver, updater and loader services,
 * through started intents and direct calls, and then wait for the local broadcasts each step
 * sends. Before each test, setUp calls AppHost.reset, mounts external storage and binds the
 * service. It also gathers every AudioCacheService broadcast action into one list, which the await
 * helper scans by action. The load and store helpers read and write cache-map files directly, so a
 * test can check what a service saved or prepare what it should load. The Held subclasses and the
 * held latch pair stop a worker at its file access so that a test can cancel it there.
 */
package com.rallarex.app;

import static com.rallarex.app.AudioCacheService.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Cache maps are keyed by the source URL string, and every test that needs a single item uses
   * this key.
   */
  private static final String KEY = "http://example.com/a.mp3";

  private final Application app = RuntimeEnvironment.getApplication();
  private AudioCacheService service;
  private List<Intent> received;

  @Before
  @SuppressWarnings("unchecked")
  public void setUp() throws Exception {
    AppHost.reset();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // The binder from onBind is cast to ServiceBinder so the tests can call the service's methods
    // and read its cacheMap field directly. The cast is unchecked, which is why the warning is
    // suppressed.
    service = ((ServiceBinder<AudioCacheService>) AppHost.service(AudioCacheService.class)
        .onBind(new Intent())).getService();
    // Every action a test waits on must be listed here, because await only looks in this list.
    received = AppHost.collect(BROADCAST_SAVED, BROADCAST_LOADED, BROADCAST_DELETED, BROADCAST_ERROR,
        BROADCAST_DOWNLOADED, BROADCAST_STATUS_CHANGE);
  }

  /**
   * Waits until any received intent has the action and then returns the first one. A second
   * broadcast of the same action is never returned while the first is still in the list, so tests
   * clear received before waiting again.
   */
  private Intent await(String action) {
    AppHost.await(() -> received.stream().anyMatch(i -> action.equals(i.getAction())));
    return received.stream().filter(i -> action.equals(i.getAction())).findFirst().get();
  }

  /**
   * Builds an explicit intent for AudioCacheService with the given action and no data URI.
   */
  private Intent command(String action) {
    return new Intent(action, null, app, AudioCacheService.class);
  }

  /**
   * Reads the named file into a fresh map. For a file that was never written this throws
   * FileNotFoundException, as loadOfAMissingFileThrows expects.
   */
  private static AudioCacheMap load(String name) throws Exception {
    AudioCacheMap map = new AudioCacheMap();
    map.load(RuntimeEnvironment.getApplication(), name, new CancelFlag());
    return map;
  }

  /**
   * Writes a one-item map that is marked cached and DOWNLOADED, the state a finished download
   * leaves.
   */
  private static void store(String name, String key, String path) throws Exception {
    AudioCacheMap map = new AudioCacheMap();
    map.setPath(key, path);
    map.setCached(key, true);
    map.setStatus(key, CacheItem.Status.DOWNLOADED);
    map.save(RuntimeEnvironment.getApplication(), name, new CancelFlag());
  }

  @Test
  public void savesTheMapAndBroadcastsStatusChanges() throws Exception {
    service.setItemState(KEY, CacheItem.Status.QUEUED);
    // The status travels as the enum constant's name in EXTRA_STATUS.
    assertEquals("QUEUED", await(BROADCAST_STATUS_CHANGE).getStringExtra(EXTRA_STATUS));
    service.cacheMap.setPath(KEY, "/music/a.mp3");
    service.setFlag(KEY, true);
    // Progress 40 and DOWNLOADING are set together, and all four values must come back from the
    // saved file.
    service.setItemProgressState(KEY, 40, CacheItem.Status.DOWNLOADING);

    app.startService(command(ACTION_SAVE_CACHE).putExtra(EXTRA_FILENAME, "saved-cache"));
    // The SAVED broadcast carries back the file name the SAVE command was given.
    assertEquals("saved-cache", await(BROADCAST_SAVED).getStringExtra(EXTRA_FILENAME));
    CacheItem item = load("saved-cache").getItem(KEY);
    assertEquals("/music/a.mp3", item.path);
    assertTrue(item.cached);
    assertEquals(CacheItem.Status.DOWNLOADING, item.status);
    assertEquals(40, item.progress);
  }

  @Test
  public void aChangeDuringASaveIsSavedNextTime() throws Exception {
    AudioCacheService.registerCache("current", new AudioCacheMap());
    service.switchCache("current", false);
    // Starts a save of the registered "current" map. The 5 ms sleep lets the save get under way
    // before the item changes.
    service.saveFile("current");
    Thread.sleep(5);
    service.setItemState(KEY, CacheItem.Status.QUEUED);
    await(BROADCAST_SAVED);
    // Cleared so that the await below finds the second SAVED broadcast rather than the first.
    received.clear();
    // With only-if-changed set, a SAVED broadcast is still expected, so the change made while the
    // first save ran must still count as unsaved afterwards.
    app.startService(command(ACTION_SAVE_CACHE).putExtra(EXTRA_ONLY_IF_CHANGED, true));
    await(BROADCAST_SAVED);
  }

  /** The saver, updater and loader below wait at their file access until the test lets them go. */
  static final CountDownLatch[] held = new CountDownLatch[2];

  /**
   * Called on the worker's thread. An interrupt while it waits becomes an AssertionError, so the
   * worker fails instead of carrying on past the hold.
   */
  static void hold() {
    held[0].countDown();
    try {
      held[1].await();
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /**
   * The saver pauses before opening its output file, while the updater and the loader pause before
   * opening their input files.
   */
  public static class HeldSaver extends AudioCacheSaver {
    @Override public FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
      hold();
      return super.openFileOutput(name, mode);
    }
  }

  public static class HeldUpdater extends AudioCacheUpdater {
    @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
      hold();
      return super.openFileInput(name);
    }
  }

  public static class HeldLoader extends AudioCacheLoader {
    @Override public FileInputStream openFileInput(String name) throws FileNotFoundException {
      hold();
      return super.openFileInput(name);
    }
  }

  /** On a device, the stopSelf of a CANCEL ends in onDestroy while the worker is still busy. */
  private List<Intent> cancelWhileHeld(android.app.Service target, Intent request, String prefix) throws Exception {
    // New latches are made on every call because a CountDownLatch cannot be reset once it reaches
    // zero.
    held[0] = new CountDownLatch(1);
    held[1] = new CountDownLatch(1);
    // Each target broadcasts under its own class-name prefix, so results gathers only that
    // target's outcomes.
    List<Intent> results = AppHost.collect(prefix + "broadcast.SAVED", prefix + "broadcast.LOADED",
        prefix + "broadcast.CANCELLED");
    // onStartCommand is called directly, with start ids 1 and 2, so the request and the cancel
    // arrive in a fixed order.
    target.onStartCommand(request, 0, 1);
    // Blocks until the worker is parked inside hold, so the cancel below lands in the middle of
    // the file access.
    held[0].await();
    target.onStartCommand(new Intent(prefix + "action.CANCEL"), 0, 2);
    // onDestroy runs before the worker is released, in the order that the comment above describes
    // for a device.
    target.onDestroy();
    held[1].countDown();
    // Waits for the first outcome only. Callers check that it is CANCELLED and not SAVED or
    // LOADED.
    AppHost.await(() -> !results.isEmpty());
    return results;
  }

  @Test
  public void cancelDuringASaveUpdateOrLoadEndsItCancelled() throws Exception {
    AudioCacheService.registerCache("busy", new AudioCacheMap());
    assertEquals("com.rallarex.app.AudioCacheSaver.broadcast.CANCELLED", cancelWhileHeld(AppHost.service(HeldSaver.class),
        new Intent().putExtra(EXTRA_FILENAME, "busy"), "com.rallarex.app.AudioCacheSaver.").get(0).getAction());
    // A save that is cancelled before its output opens leaves no "busy" file behind.
    assertFalse(app.getFileStreamPath("busy").exists());

    // The "other" file holds only b.mp3, so KEY can appear in it only if the cancelled
    // SET_DOWNLOADED update were written.
    store("other", "http://example.com/b.mp3", "/music/b.mp3");
    assertEquals("com.rallarex.app.AudioCacheUpdater.broadcast.CANCELLED", cancelWhileHeld(AppHost.service(HeldUpdater.class),
        new Intent("com.rallarex.app.AudioCacheUpdater.action.SET_DOWNLOADED")
            .putExtra("com.rallarex.app.extra.AUDIO_CACHE_FILENAME", "other")
            .putExtra("com.rallarex.app.extra.KEY", KEY)
            .putExtra("com.rallarex.app.extra.PATH", "/music/a.mp3"), "com.rallarex.app.AudioCacheUpdater.").get(0).getAction());
    assertFalse(load("other").hasItem(KEY));

    assertEquals("com.rallarex.app.AudioCacheLoader.broadcast.CANCELLED", cancelWhileHeld(AppHost.service(HeldLoader.class),
        new Intent().putExtra(EXTRA_FILENAME, "other"), "com.rallarex.app.AudioCacheLoader.").get(0).getAction());
  }

  @Test
  public void cancelWithNoExtrasEndsTheSaverInError() {
    List<Intent> errors = AppHost.collect("com.rallarex.app.AudioCacheSaver.broadcast.ERROR");
    // The CANCEL carries no extras, and exactly one ERROR broadcast from the saver is expected.
    app.startService(new Intent("com.rallarex.app.AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));
    AppHost.await(() -> errors.size() == 1);
  }

  @Test
  public void switchCacheLoadsTheFileOrEmptiesTheMap() throws Exception {
    store("stored", KEY, "/music/a.mp3");
    // Switching to a stored file loads it, and the service then answers for KEY from the loaded
    // map.
    service.switchCache("stored", false);
    await(BROADCAST_LOADED);
    assertTrue(service.isCached(KEY));
    assertEquals("/music/a.mp3", service.getItemPath(KEY));
    assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(KEY).status);

    received.clear();
    // A LOAD_CACHE command with no file name reloads the current cache, whose name "stored" comes
    // back in the broadcast.
    app.startService(command(ACTION_LOAD_CACHE));
    assertEquals("stored", await(BROADCAST_LOADED).getStringExtra(EXTRA_FILENAME));

    // For a name with no file an ERROR is broadcast, and the item loaded from "stored" is no
    // longer flagged.
    service.switchCache("absent", false);
    await(BROADCAST_ERROR);
    assertFalse(service.isItemFlagged(KEY));
  }

  @Test
  public void mergeAndDeleteLoadKeepsBothUnderTheCurrentName() throws Exception {
    AudioCacheMap current = new AudioCacheMap();
    current.setCached("http://example.com/new.mp3", true);
    AudioCacheService.registerCache("current", current);
    service.switchCache("current", false);
    store("old", KEY, "/music/a.mp3");

    // Merge-and-delete loads "old" into the current cache, which already holds new.mp3, and then
    // removes the "old" file.
    app.startService(new Intent(app, AudioCacheLoader.class)
        .putExtra(EXTRA_FILENAME, "old").putExtra("com.rallarex.app.extra.MERGE_AND_DELETE", true));
    await(BROADCAST_LOADED);
    // The removal of the file is waited for separately, since LOADED alone does not show that
    // "old" is already gone.
    AppHost.await(() -> !app.getFileStreamPath("old").exists());
    assertTrue(service.isCached(KEY));
    assertTrue(service.isCached("http://example.com/new.mp3"));
    // The registered "current" map is replaced by another instance that holds KEY, not changed in
    // place.
    assertNotSame(current, AudioCacheService.getCache("current"));
    assertTrue(AudioCacheService.getCache("current").isCached(KEY));
    // A true value is expected in the AudioCacheService preferences under "notfound_" followed by
    // the merged file name.
    assertTrue(app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
  }

  @Test
  public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
    File file = new File(service.getCacheDirectory(), "a.mp3");
    file.getParentFile().mkdirs();
    assertTrue(file.createNewFile());
    service.cacheMap.setPath(KEY, file.getPath());
    service.setFlag(KEY, true);
    // Deleting a cached regular file removes it, broadcasts DELETED with the key, and clears the
    // cached flag.
    app.startService(command(ACTION_DELETE).putExtra(EXTRA_FROM_URI, KEY));
    assertEquals(KEY, await(BROADCAST_DELETED).getStringExtra(EXTRA_FROM_URI));
    assertFalse(file.exists());
    assertFalse(service.isCached(KEY));

    // A directory with a child cannot be removed by File.delete, so this delete must fail.
    File busy = new File(service.getCacheDirectory(), "busy");
    assertTrue(new File(busy, "inside").mkdirs());
    service.cacheMap.setPath(KEY, busy.getPath());
    service.setFlag(KEY, true);
    app.startService(command(ACTION_DELETE).putExtra(EXTRA_FROM_URI, KEY));
    // The error text is the unable_to_delete_file string formatted with the path, and the item
    // stays cached.
    assertEquals(app.getString(R.string.unable_to_delete_file, busy.getPath()),
        await(BROADCAST_ERROR).getStringExtra(EXTRA_ERROR_MESSAGE));
    assertTrue(service.isCached(KEY));
  }

  @Test
  public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
    // A DOWNLOADED broadcast that names another cache file, "elsewhere", is sent as though the
    // downloader had sent it.
    android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
        new Intent("com.rallarex.app.FileDownloader.broadcast.DOWNLOADED")
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtra(EXTRA_FROM_URI, KEY)
            .putExtra(EXTRA_TO_PATH, "/music/a.mp3")
            .putExtra("com.rallarex.app.extra.AUDIO_CACHE_FILENAME", "elsewhere"));
    assertEquals(KEY, await(BROADCAST_DOWNLOADED).getStringExtra(EXTRA_FROM_URI));
    CacheItem item = load("elsewhere").getItem(KEY);
    assertTrue(item.cached);
    assertEquals(CacheItem.Status.DOWNLOADED, item.status);
    assertEquals("/music/a.mp3", item.path);
    // The download is written into "elsewhere", and the service's own current map does not gain
    // the item.
    assertFalse(service.isItemFlagged(KEY));
  }

  @Test
  public void mapPastItsCapacityDropsTheLeastRecentlyUsed() throws Exception {
    final List<String> deleted = new ArrayList<>();
    // The map has capacity 2, and its callback records each evicted key with the callback's done
    // flag.
    AudioCacheMap map = new AudioCacheMap(2, (key, path, done) -> deleted.add(key + " " + done));
    File dir = new File(map.getDirectory());
    dir.mkdirs();
    for (String name : new String[] {"one", "two", "three"}) {
      File file = new File(dir, map.createFileName("http://example.com/" + name));
      assertTrue(file.createNewFile());
      map.setPath(name, file.getPath());
      map.setCached(name, true);
      // Reading "one" after "two" is added makes "two" the least recently used entry. Order one,
      // two becomes two, one, so adding "three" evicts "two".
      if (name.equals("two")) map.getItem("one");
    }
    // The callback runs exactly once, for "two" with done true.
    assertEquals("[two true]", deleted.toString());
    assertTrue(map.hasItem("one"));
    assertFalse(map.hasItem("two"));
    assertFalse(new File(dir, "two").exists());
  }

  @Test(expected = FileNotFoundException.class)
  public void loadOfAMissingFileThrows() throws Exception {
    load("never-saved");
  }
}
