package com.cydara.cueme.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;

import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.stubs.AndroidKeyStoreStandIn;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingDeque;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays Android and the web layer around LauncherActivity under Robolectric: it starts the
 * launcher, keeps the events the components raise, builds and resumes the activities the app
 * starts, answers permission requests (granted unless denied) and moves the main looper's clock
 * along with real time.
 */
public class ContainerHost implements IM.EventListener {

  private static final long QUIET_MS = 400;

  public ActivityController<LauncherActivity> launcher;
  public final LinkedBlockingDeque<IMEvent> events = new LinkedBlockingDeque<>();
  public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
  private final Set<String> denied;
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private volatile long lastEventAt = System.currentTimeMillis();
  private ShadowActivity.PermissionsRequest answered;

  public ContainerHost() {

    this(Collections.<String>emptySet());
  }

  public ContainerHost(Set<String> denied) {

    this.denied = denied;
    shadowOf(sensorManager()).addSensor(accelerometer);
    // as on a device: the machine's CPU, and a keystore
    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI",
        "aarch64".equals(System.getProperty("os.arch")) ? "arm64-v8a" : "x86_64");
    AndroidKeyStoreStandIn.install();

    for (String permission : requestedPermissions()) {

      if (denied.contains(permission)) {

        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);

      } else {

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
      }
    }

    launch(null);
  }

  private void launch(Bundle savedState) {

    launcher = Robolectric.buildActivity(LauncherActivity.class).create(savedState);
    launcher.get().getIM().setEventListener(this);
    launcher.start();

    if (savedState != null) {

      launcher.restoreInstanceState(savedState);
    }

    launcher.postCreate(savedState).resume().visible();
    settle(QUIET_MS);
  }

  /**
   * Destroys the launcher with its saved state and creates it again from that state, as Android
   * does on a configuration change.
   */
  public void recreate() {

    Bundle savedState = new Bundle();
    launcher.pause().stop().saveInstanceState(savedState).destroy();
    launch(savedState);
  }

  private static SensorManager sensorManager() {

    return (SensorManager) RuntimeEnvironment.getApplication()
        .getSystemService(Context.SENSOR_SERVICE);
  }

  private static List<String> requestedPermissions() {

    try {

      Context app = RuntimeEnvironment.getApplication();
      String[] permissions = app.getPackageManager()
          .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions;
      return permissions == null ? Collections.<String>emptyList() : Arrays.asList(permissions);

    } catch (PackageManager.NameNotFoundException e) {

      throw new IllegalStateException(e);
    }
  }

  @Override
  public void onEvent(IMEvent event) {

    events.add(event);
    lastEventAt = System.currentTimeMillis();
  }

  public IM im() {

    return launcher.get().getIM();
  }

  /**
   * Sends an event from the web app to a component.
   */
  public boolean send(String source, String type, String target, Object data) {

    return im().sendEvent(new IMEvent(source, type, target, data));
  }

  /**
   * Tilts the device: one accelerometer reading (m/s^2 along x, y, z) to the sensor listeners.
   */
  public void tilt(float x, float y, float z) {

    shadowOf(sensorManager()).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
        .setSensor(accelerometer).setValues(new float[] {x, y, z})
        .setTimestamp(System.nanoTime()).build());
  }

  /**
   * Runs the main looper and the host's duties until no event has come for a while, at most
   * maxMs.
   */
  public void settle(long maxMs) {

    long end = System.currentTimeMillis() + maxMs;
    lastEventAt = System.currentTimeMillis();

    while (System.currentTimeMillis() < end
        && System.currentTimeMillis() - lastEventAt < QUIET_MS) {

      step();
    }
  }

  /**
   * @return the next event, waiting at most timeoutMs while the host runs, or null
   */
  public IMEvent next(long timeoutMs) {

    long end = System.currentTimeMillis() + timeoutMs;

    while (events.isEmpty() && System.currentTimeMillis() < end) {

      step();
    }

    return events.poll();
  }

  /**
   * @return the next event of the given type, the ones before it dropped, or null
   */
  public IMEvent next(String type) {

    long end = System.currentTimeMillis() + 5000;

    for (IMEvent event = next(5000); event != null;
        event = next(Math.max(0, end - System.currentTimeMillis()))) {

      if (type.equals(event.getTypeStr())) {

        return event;
      }
    }

    return null;
  }

  private void step() {

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    startActivities();
    answerPermissions();
    endFinishedActivities();

    try {

      Thread.sleep(10);

    } catch (InterruptedException e) {

      Thread.currentThread().interrupt();
    }
  }

  @SuppressWarnings("unchecked")
  private void startActivities() {

    Intent intent;

    while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity())
        != null) {

      if (intent.getComponent() == null) {

        continue;
      }

      try {

        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(
            intent.getComponent().getClassName());
        started.add(Robolectric.buildActivity(cls, intent).setup());

      } catch (ClassNotFoundException e) {

        // Another app's activity: nothing to build here.
      }
    }
  }

  private void answerPermissions() {

    ShadowActivity.PermissionsRequest request =
        shadowOf(launcher.get()).getLastRequestedPermission();

    if (request == null || request == answered) {

      return;
    }

    answered = request;
    int[] grants = new int[request.requestedPermissions.length];

    for (int i = 0; i < grants.length; i++) {

      String permission = request.requestedPermissions[i];

      if (denied.contains(permission)) {

        grants[i] = PackageManager.PERMISSION_DENIED;
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(permission);

      } else {

        grants[i] = PackageManager.PERMISSION_GRANTED;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
      }
    }

    launcher.get().onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        grants);
  }

  private void endFinishedActivities() {

    for (int i = started.size() - 1; i >= 0; i--) {

      if (started.get(i).get().isFinishing()) {

        started.remove(i).pause().stop().destroy();
      }
    }
  }

  /**
   * Closes the started activities and the launcher, as Android does when the app ends.
   */
  public void finish() {

    for (ActivityController<? extends Activity> controller : started) {

      controller.pause().stop().destroy();
    }

    started.clear();
    launcher.pause().stop().destroy();
    settle(QUIET_MS);
  }
}
