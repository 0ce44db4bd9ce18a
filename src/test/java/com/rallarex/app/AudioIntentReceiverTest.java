/*
 * Checks that AudioIntentReceiver is declared in the manifest as not exported, and that handing it
 * an arbitrary intent starts no service or activity and sends no broadcast. The receiver is built
 * by reflection from the class name the manifest declares, so the instance under test is the one
 * the manifest names.
 */
package com.rallarex.app;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioIntentReceiverTest {
  @Test
  public void deliveredIntentIsDroppedWithoutEffect() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ActivityInfo declared = app.getPackageManager().getReceiverInfo(new ComponentName(app, AudioIntentReceiver.class), 0);
    assertFalse(declared.exported);
    BroadcastReceiver receiver = (BroadcastReceiver) Class.forName(declared.name).newInstance();
    receiver.onReceive(app, new Intent("com.rallarex.app.test.ANY"));
    // The Robolectric shadow records started services, started activities and sent broadcasts, and
    // all three must stay empty after onReceive.
    assertNull(shadowOf(app).getNextStartedService());
    assertNull(shadowOf(app).getNextStartedActivity());
    assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());
  }
}
