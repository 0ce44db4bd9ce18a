package com.rallarex.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.util.HashMap;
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
  private static Application application;
  private static int startId;

  @Test
  public void start() {
    AudioplayerActivity activity = Robolectric.buildActivity(AudioplayerActivity.class).setup().get();
    RecyclerView list = activity.findViewById(R.id.track_list);
    await(() -> list.getAdapter().getItemCount() > 0 && list.getChildCount() > 0);
    for (int i = 0; i < list.getChildCount(); i++) {
      System.out.println(((TextView) list.getChildAt(i)).getText());
    }
  }

  /** The running instance of a service class, created on first use. */
  @SuppressWarnings("unchecked")
  static <S extends Service> S service(Class<S> serviceClass) {
    if (application != RuntimeEnvironment.getApplication()) {
      application = RuntimeEnvironment.getApplication();
      services.clear();
    }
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
