package com.rallarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The app's start in its host. Robolectric stands in for the device but only records the
 * services that the app starts: this class does that part of the host, handing each started
 * intent to its service (one instance a class, created on first use), and delivering what the
 * services broadcast. The README's start command runs start(); tests use the rest.
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost {
  private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
  private static int startId;

  @Test
  public void start() throws Exception {
    reset();
    AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.track_list);
    await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println(((TextView) list.getChildAt(i)).getText());
    }
  }

  /**
   * Robolectric makes a new application for each test, but LocalBroadcastManager keeps its one
   * instance, with the receivers of earlier tests' services: a test starts with none of those.
   */
  static void reset() throws ReflectiveOperationException {
    services.clear();
    java.lang.reflect.Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  /** The running instance of a service class, created on first use. */
  @SuppressWarnings("unchecked")
  static <S extends Service> S service(Class<S> serviceClass) {
    ServiceController<? extends Service> controller = services.get(serviceClass.getName());
    if (controller == null) {
      controller = Robolectric.buildService(serviceClass).create();
      services.put(serviceClass.getName(), controller);
    }
    return (S) controller.get();
  }

  /** Hands every intent started so far to its service's onStartCommand. */
  @SuppressWarnings("unchecked")
  static void runStartedServices() {
    Intent intent;
    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
      try {
        Class<? extends Service> serviceClass =
            (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        service(serviceClass).onStartCommand(intent, 0, ++startId);
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Collects the local broadcasts of the given actions, in order. */
  static List<Intent> collect(String... actions) {
    final List<Intent> received = new ArrayList<>();
    IntentFilter filter = new IntentFilter();
    for (String action : actions) {
      filter.addAction(action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, filter);
    return received;
  }

  /** Runs started services and the main looper until done holds, for ten seconds at most. */
  static void await(BooleanSupplier done) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      runStartedServices();
      shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
      if (done.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
