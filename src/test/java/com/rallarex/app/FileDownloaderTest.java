/*
 * Tests downloads through AudioCacheService's DOWNLOAD action against a local HttpServer on a free
 * loopback port. The server counts requests and records the Accept header. Paths ending "missing"
 * get a 404, "page" gets text/html, and any other path gets audio/mpeg with the AUDIO bytes.
 * "slow.mp3" sends 1000 bytes and then blocks on the release latch, which tearDown also opens so
 * that no handler thread stays stuck. Tests start downloads by intent, wait on the collected
 * DOWNLOADED, ALREADY_IN_CACHE and ERROR broadcasts, and then check the cache entries, the files
 * on disk and the foreground state.
 */
package com.rallarex.app;

import static com.rallarex.app.AudioCacheService.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Environment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FileDownloaderTest {
  /**
   * setUp fills the 20000 bytes with (byte) i, so the bytes repeat every 256 positions. The
   * downloaded files are compared with this array byte for byte.
   */
  private static final byte[] AUDIO = new byte[20000];

  private final Application app = RuntimeEnvironment.getApplication();
  private final AtomicInteger requests = new AtomicInteger();
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Written on the server's handler thread and read on the test thread, hence volatile.
   */
  private volatile String accept;
  private HttpServer server;
  private AudioCacheService service;
  private List<Intent> received;

  @Before
  public void setUp() throws Exception {
    AppHost.reset();
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Port 0 lets the system choose a free port, and url reads back the port that was actually
    // bound.
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      requests.incrementAndGet();
      accept = exchange.getRequestHeaders().getFirst("Accept");
      String path = exchange.getRequestURI().getPath();
      boolean found = !path.endsWith("missing");
      exchange.getResponseHeaders().set("Content-Type", path.endsWith("page") ? "text/html" : "audio/mpeg");
      // A length of -1 tells HttpServer that there is no response body, which is what the 404 case
      // needs.
      exchange.sendResponseHeaders(found ? 200 : 404, found ? AUDIO.length : -1);
      try (OutputStream out = exchange.getResponseBody()) {
        if (!found) return;
        if (path.endsWith("slow.mp3")) {
          out.write(AUDIO, 0, 1000);
          out.flush();
          release.await();
        }
        // For slow.mp3 the rest of the body starts at offset 1000 with length 19000, and every
        // other path gets all 20000 bytes at once.
        out.write(AUDIO, path.endsWith("slow.mp3") ? 1000 : 0, path.endsWith("slow.mp3") ? AUDIO.length - 1000 : AUDIO.length);
      } catch (InterruptedException e) {
        // The interrupt flag is restored so the handler thread still sees that it was interrupted.
        Thread.currentThread().interrupt();
      }
    });
    server.start();
    service = AppHost.service(AudioCacheService.class);
    received = AppHost.collect(BROADCAST_DOWNLOADED, BROADCAST_ALREADY_IN_CACHE, BROADCAST_ERROR);
    for (int i = 0; i < AUDIO.length; i++) {
      AUDIO[i] = (byte) i;
    }
  }

  @After
  public void tearDown() {
    release.countDown();
    server.stop(0);
  }

  private String url(String name) {
    return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
  }

  private Intent download(String name) {
    return new Intent(ACTION_DOWNLOAD, null, app, AudioCacheService.class).putExtra(EXTRA_FROM_URI, url(name));
  }

  @Test
  public void downloadsIntoTheCacheAndAutoplays() throws Exception {
    // The autoplay PendingIntent is passed with a.mp3 only, and its broadcast must be the first
    // one the application records.
    PendingIntent autoplay = PendingIntent.getBroadcast(app, 0, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
    app.startService(download("a.mp3").putExtra("com.rallarex.app.extra.AUTOPLAY", true)
        .putExtra("com.rallarex.app.extra.AUTOPLAY_INTENT", autoplay));
    app.startService(download("b.mp3"));
    AppHost.await(() -> received.size() == 2);
    for (String name : new String[] {"a.mp3", "b.mp3"}) {
      String path = service.getItemPath(url(name));
      assertEquals(new File(service.getCacheDirectory(), name).getPath(), path);
      assertArrayEquals(AUDIO, Files.readAllBytes(new File(path).toPath()));
      assertTrue(service.isCached(url(name)));
      assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url(name)).status);
    }
    // The later of the two outcomes must also be DOWNLOADED, so both downloads succeeded.
    assertEquals(BROADCAST_DOWNLOADED, received.get(1).getAction());
    assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());

    // Requesting a.mp3 again gives ALREADY_IN_CACHE, and the request count stays at 2, so no new
    // HTTP request is made.
    app.startService(download("a.mp3"));
    AppHost.await(() -> received.size() == 3);
    assertEquals(BROADCAST_ALREADY_IN_CACHE, received.get(2).getAction());
    assertTrue(shadowOf(service).isForegroundStopped());
    assertEquals(2, requests.get());
    assertEquals("audio/*", accept);
  }

  @Test
  public void unacceptableTypeAndHttpErrorEndInError() {
    // A text/html reply and a 404 both end in ERROR, with the item set to ERROR and no file left
    // at its path.
    for (String name : new String[] {"page", "missing"}) {
      received.clear();
      app.startService(download(name));
      AppHost.await(() -> received.size() == 1);
      assertEquals(BROADCAST_ERROR, received.get(0).getAction());
      assertEquals(CacheItem.Status.ERROR, service.getItem(url(name)).status);
      assertFalse(new File(service.getItemPath(url(name))).exists());
    }
  }

  @Test
  public void cancelDuringADownloadLeavesNoPartialFile() {
    app.startService(download("slow.mp3"));
    NotificationManager notifications = service.getSystemService(NotificationManager.class);
    // Waits until the notification shows 1000 bytes of progress, the amount the slow handler sends
    // before it blocks, so the download is paused mid-body.
    AppHost.await(() -> {
      Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
      return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) == 1000;
    });
    // The progress maximum is 20000, the content length the server sent.
    assertEquals(AUDIO.length, shadowOf(notifications).getNotification(R.id.audio_download_notification)
        .extras.getInt(Notification.EXTRA_PROGRESS_MAX));

    // The cancel goes to FileDownloader and runs before the server is released.
    app.startService(new Intent("com.rallarex.app.FileDownloader.action.CANCEL", null, app, FileDownloader.class));
    AppHost.runStartedServices();
    release.countDown();
    // Once released, the download must end CANCELLED, with the partial file removed and the
    // foreground state stopped.
    AppHost.await(() -> service.getItem(url("slow.mp3")).status == CacheItem.Status.CANCELLED);
    assertFalse(new File(service.getItemPath(url("slow.mp3"))).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
