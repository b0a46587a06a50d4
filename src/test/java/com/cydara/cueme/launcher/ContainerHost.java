package com.cydara.cueme.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.pdf.PdfDocument;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintManager;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cydara.cueme.im.IM;
import com.cydara.cueme.im.IMEvent;
import com.cydara.cueme.platform.camera.CameraProvider;
import com.cydara.cueme.platform.camera.ICameraCallback;
import com.cydara.mmi.log.CuemeLogger;
import com.cydara.stubs.AndroidKeyStoreStandIn;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Plays Android and the web layer around LauncherActivity under Robolectric: it starts the
 * launcher, keeps the events the components raise, builds and resumes the activities the app
 * starts and hands their results back, records the intents handed to other apps, spools print
 * jobs, answers permission requests (granted unless denied) and moves the main looper's clock
 * along with real time. The device has a back camera (id 0) and a front one (id 1) pointed at the
 * scene of {@link SceneCamera}; a SurfaceView gets its surface once laid out and loses it between
 * its activity's pause and stop, as on a device.
 */
public class ContainerHost implements IM.EventListener {

  private static final long QUIET_MS = 400;

  public ActivityController<LauncherActivity> launcher;
  public final LinkedBlockingDeque<IMEvent> events = new LinkedBlockingDeque<>();
  public final List<ActivityController<? extends Activity>> started = new ArrayList<>();
  /**
   * The intents handed to other apps, and the print jobs spooled, in order.
   */
  public final List<Intent> intents = new ArrayList<>();
  public final List<JSONObject> printJobs = new ArrayList<>();
  private final Map<ActivityController<? extends Activity>, Integer> requestCodes = new HashMap<>();
  private final Set<String> denied;
  private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
  private volatile long lastEventAt = System.currentTimeMillis();
  private ShadowActivity.PermissionsRequest answered;
  private final Set<SurfaceView> surfaces = new HashSet<>();

  public ContainerHost() {

    this(Collections.<String>emptySet());
  }

  public ContainerHost(Set<String> denied) {

    this.denied = denied;
    shadowOf(sensorManager()).addSensor(accelerometer);
    // as on a device: the machine's CPU, and a keystore
    useMachineAbi();
    AndroidKeyStoreStandIn.install();
    // No browser here offers a custom tabs service.
    shadowOf(RuntimeEnvironment.getApplication())
        .declareActionUnbindable("android.support.customtabs.action.CustomTabsService");
    addCameras();
    // A media player that has no sound of its own yet (the scanner's beep) plays a short one.
    DataSource beep = DataSource.toDataSource("beep");
    ShadowMediaPlayer.addMediaInfo(beep, new ShadowMediaPlayer.MediaInfo(150, 0));
    ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.doSetDataSource(beep));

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

  /**
   * Mounts the back camera (id 0) and the front one (id 1) as phones do, turned 90 and 270
   * degrees, with zoom.
   */
  @SuppressWarnings("deprecation")
  private static void addCameras() {

    ShadowCamera.clearCameraInfo();
    SceneCamera.reset();

    for (int id = 0; id < 2; id++) {

      Camera.CameraInfo info = new Camera.CameraInfo();
      info.facing = id;
      info.orientation = id == Camera.CameraInfo.CAMERA_FACING_BACK ? 90 : 270;
      ShadowCamera.addCameraInfo(id, info);
      Camera camera = Camera.open(id);
      Camera.Parameters parameters = camera.getParameters();
      parameters.set("zoom-supported", "true");
      parameters.set("max-zoom", 4);
      parameters.set("zoom", 0);
      camera.setParameters(parameters);
      camera.release();
    }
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

  /**
   * Clicks the view of the shown activity (the last one started, else the launcher) that is shown
   * and enabled and has this id name, text or content description, or that the activity (or a part
   * of its screen that it holds) holds in a field of this name, as a person's tap would.
   *
   * @return false when the activity shows no such view
   */
  public boolean click(String name) {

    Activity shown = launcher.get();

    for (ActivityController<? extends Activity> controller : started) {

      if (!controller.get().isFinishing()) {

        shown = controller.get();
      }
    }

    View view = find(shown, shown.getWindow().getDecorView(), name);

    if (view == null) {

      return false;
    }

    view.performClick();
    return true;
  }

  private static View find(Activity activity, View view, String name) {

    if (view.isShown() && view.isEnabled() && (name.equals(idName(view))
        || view instanceof TextView && name.contentEquals(((TextView) view).getText())
        || view.getContentDescription() != null && name.contentEquals(view.getContentDescription())
        || heldAs(activity, view, name))) {

      return view;
    }

    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {

      View found = find(activity, ((ViewGroup) view).getChildAt(i), name);

      if (found != null) {

        return found;
      }
    }

    return null;
  }

  private static String idName(View view) {

    try {

      return view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : null;

    } catch (android.content.res.Resources.NotFoundException e) {

      return null;
    }
  }

  private static boolean heldAs(Activity activity, View view, String name) {

    for (Class<?> type = activity.getClass(); type != Activity.class; type = type.getSuperclass()) {

      try {

        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(activity) == view;

      } catch (NoSuchFieldException e) {

        // Declared further up, by a part of the screen that the activity holds, or not at all.

      } catch (IllegalAccessException e) {

        throw new IllegalStateException(e);
      }
    }

    return partHolds(activity, view, name);
  }

  /**
   * @return true when an object of the app that the activity holds in a field (a part of its
   *     screen) holds the view in a field of this name
   */
  private static boolean partHolds(Activity activity, View view, String name) {

    for (Class<?> type = activity.getClass(); type != Activity.class; type = type.getSuperclass()) {

      for (Field field : type.getDeclaredFields()) {

        try {

          field.setAccessible(true);
          Object part = field.get(activity);

          if (part != null && part.getClass().getName().startsWith("com.cydara.")) {

            Field held = part.getClass().getDeclaredField(name);
            held.setAccessible(true);

            if (held.get(part) == view) {

              return true;
            }
          }

        } catch (NoSuchFieldException | IllegalAccessException e) {

          // Not this part.
        }
      }
    }

    return false;
  }

  private void step() {

    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
    startActivities();
    answerPermissions();
    createSurfaces();
    SceneCamera.deliverFrames();
    endFinishedActivities();
    spoolPrintJobs();

    try {

      Thread.sleep(10);

    } catch (InterruptedException e) {

      Thread.currentThread().interrupt();
    }
  }

  private void startActivities() {

    List<ShadowActivity.IntentForResult> starts = new ArrayList<>();
    ShadowActivity.IntentForResult start;

    while ((start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivityForResult())
        != null) {

      starts.add(0, start);
    }

    shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();

    for (ShadowActivity.IntentForResult each : starts) {

      startActivity(each.intent, each.requestCode);
    }
  }

  /**
   * Builds and resumes an activity of the app; one that is shown already gets a SINGLE_TOP and
   * CLEAR_TOP intent through onNewIntent. Another app's intent is recorded, and one started for
   * a result gets RESULT_CANCELED back, as when the user leaves that app.
   */
  @SuppressWarnings("unchecked")
  private void startActivity(Intent intent, int requestCode) {

    if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(intent.getAction())) {

      return; // the system's permission dialog: answerPermissions answers it
    }

    Class<? extends Activity> cls = null;

    try {

      if (intent.getComponent() != null) {

        cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      }

    } catch (ClassNotFoundException e) {

      // Another app's activity
    }

    if (cls == null) {

      onIntent(intent);

      if (requestCode >= 0) {

        shadowOf(launcher.get()).callOnActivityResult(requestCode, Activity.RESULT_CANCELED, null);
      }

      return;
    }

    int reuse = Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP;

    for (ActivityController<? extends Activity> shown : started) {

      if ((intent.getFlags() & reuse) == reuse && shown.get().getClass() == cls
          && !shown.get().isFinishing()) {

        shown.newIntent(intent);
        return;
      }
    }

    ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent);
    requestCodes.put(controller, requestCode);
    started.add(controller.setup());
  }

  /**
   * Records an intent that Android hands to another app.
   */
  protected void onIntent(Intent intent) {

    intents.add(intent);
  }

  /**
   * Records a print job that was spooled.
   */
  protected void onPrint(JSONObject job) {

    printJobs.add(job);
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

    // as Android hands the answer back, so that the activity may ask again
    shadowOf(launcher.get()).internalCallDispatchActivityResult("@android:requestPermissions:",
        request.requestCode, Activity.RESULT_OK, new Intent()
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
  }

  private void endFinishedActivities() {

    for (int i = started.size() - 1; i >= 0; i--) {

      if (started.get(i).get().isFinishing()) {

        ActivityController<? extends Activity> controller = started.remove(i);
        Integer requestCode = requestCodes.remove(controller);
        end(controller);

        if (requestCode != null && requestCode >= 0) {

          shadowOf(launcher.get()).callOnActivityResult(requestCode,
              shadowOf(controller.get()).getResultCode(),
              shadowOf(controller.get()).getResultIntent());
        }
      }
    }
  }

  private void end(ActivityController<? extends Activity> controller) {

    controller.pause();

    for (SurfaceView view : surfaceViews(controller.get().getWindow().getDecorView())) {

      if (surfaces.remove(view)) {

        for (SurfaceHolder.Callback callback : new ArrayList<>(
            shadowOf(view).getFakeSurfaceHolder().getCallbacks())) {

          callback.surfaceDestroyed(view.getHolder());
        }
      }
    }

    controller.stop().destroy();
  }

  /**
   * Gives each laid out SurfaceView of the started activities its surface.
   */
  private void createSurfaces() {

    for (ActivityController<? extends Activity> controller : started) {

      for (SurfaceView view : surfaceViews(controller.get().getWindow().getDecorView())) {

        if (view.getWidth() > 0 && surfaces.add(view)) {

          List<SurfaceHolder.Callback> callbacks =
              new ArrayList<>(shadowOf(view).getFakeSurfaceHolder().getCallbacks());

          for (SurfaceHolder.Callback callback : callbacks) {

            callback.surfaceCreated(view.getHolder());
          }

          for (SurfaceHolder.Callback callback : callbacks) {

            callback.surfaceChanged(view.getHolder(), PixelFormat.RGBA_8888, view.getWidth(),
                view.getHeight());
          }
        }
      }
    }
  }

  private static List<SurfaceView> surfaceViews(View view) {

    List<SurfaceView> found = new ArrayList<>();

    if (view instanceof SurfaceView) {

      found.add((SurfaceView) view);
    }

    for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {

      found.addAll(surfaceViews(((ViewGroup) view).getChildAt(i)));
    }

    return found;
  }

  /**
   * Spools each job given to the PrintManager as the print service would: it completes the
   * job's attributes as a printer's (A4 in the orientation asked, 300 dpi, no margins, color
   * unless asked otherwise), lays the document out and has the adapter write its PDF to
   * target/run/print-N.pdf.
   */
  private void spoolPrintJobs() {

    for (Object[] job = PrintSpooler.jobs.poll(); job != null; job = PrintSpooler.jobs.poll()) {

      try {

        onPrint(spool((String) job[0], (PrintDocumentAdapter) job[1], (PrintAttributes) job[2]));

      } catch (Exception e) {

        throw new IllegalStateException("spooling " + job[0], e);
      }
    }
  }

  private JSONObject spool(String name, final PrintDocumentAdapter adapter, PrintAttributes asked)
      throws Exception {

    PrintAttributes.MediaSize size = asked.getMediaSize();

    if (size == null || size.getId().startsWith("UNKNOWN_")) {

      // No size, or any size in an orientation: the printer's own, A4.
      size = size == null || size.isPortrait() ? PrintAttributes.MediaSize.ISO_A4
          : PrintAttributes.MediaSize.ISO_A4.asLandscape();
    }

    PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(size)
        .setResolution(new PrintAttributes.Resolution("host", "300 dpi", 300, 300))
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .setColorMode(asked.getColorMode() != 0 ? asked.getColorMode()
            : PrintAttributes.COLOR_MODE_COLOR)
        .build();
    File file = new File("target/run", "print-" + PrintSpooler.count.incrementAndGet() + ".pdf");
    file.getParentFile().mkdirs();
    final ParcelFileDescriptor out = ParcelFileDescriptor.open(file,
        ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE
            | ParcelFileDescriptor.MODE_TRUNCATE);
    final CompletableFuture<String> outcome = new CompletableFuture<>();
    final PrintDocumentAdapter.WriteResultCallback written =
        new PrintDocumentAdapter.WriteResultCallback() {

          @Override
          public void onWriteFinished(PageRange[] pages) {

            outcome.complete("written");
          }

          @Override
          public void onWriteFailed(CharSequence error) {

            outcome.complete("write failed: " + error);
          }

          @Override
          public void onWriteCancelled() {

            outcome.complete("write cancelled");
          }
        };

    adapter.onStart();
    adapter.onLayout(null, attributes, new CancellationSignal(),
        new PrintDocumentAdapter.LayoutResultCallback() {

          @Override
          public void onLayoutFinished(PrintDocumentInfo info, boolean changed) {

            new Handler(Looper.getMainLooper()).post(() -> adapter.onWrite(
                new PageRange[] {PageRange.ALL_PAGES}, out, new CancellationSignal(), written));
          }

          @Override
          public void onLayoutFailed(CharSequence error) {

            outcome.complete("layout failed: " + error);
          }

          @Override
          public void onLayoutCancelled() {

            outcome.complete("layout cancelled");
          }
        }, new Bundle());

    long end = System.currentTimeMillis() + 5000;

    while (!outcome.isDone() && System.currentTimeMillis() < end) {

      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
      Thread.sleep(10);
    }

    adapter.onFinish();
    out.close();

    return new JSONObject().put("job", name).put("adapter", adapter.getClass().getSimpleName())
        .put("mediaSize", attributes.getMediaSize().getId())
        .put("colorMode", attributes.getColorMode() == PrintAttributes.COLOR_MODE_MONOCHROME
            ? "monochrome" : "color")
        .put("result", outcome.getNow("no answer")).put("file", file.getPath())
        .put("bytes", file.length());
  }

  /**
   * Robolectric has no print service: this PrintManager hands each job to the host to spool.
   * Tests and the run example that print name it in @Config(shadows = ...).
   */
  @Implements(PrintManager.class)
  public static class PrintSpooler {

    static final Queue<Object[]> jobs = new ConcurrentLinkedQueue<>();
    static final AtomicInteger count = new AtomicInteger();

    @Implementation
    protected PrintJob print(String printJobName, PrintDocumentAdapter documentAdapter,
        PrintAttributes attributes) {

      jobs.add(new Object[] {printJobName, documentAdapter, attributes});
      return null;
    }
  }

  /**
   * Robolectric has no PdfDocument: as the device's, this one gives each started page a canvas,
   * here over a bitmap of the page's size, and writes the finished pages as a PDF, one page each
   * with its bitmap as a JPEG image. Tests and the run example that print name it in
   * @Config(shadows = ...).
   */
  @Implements(PdfDocument.class)
  public static class PdfPrinter {

    private final List<Bitmap> finished = new ArrayList<>();
    private Bitmap started;

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {

      started = Bitmap.createBitmap(info.getPageWidth(), info.getPageHeight(),
          Bitmap.Config.ARGB_8888);
      started.eraseColor(Color.WHITE);
      return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
          ClassParameter.from(Canvas.class, new Canvas(started)),
          ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) {

      finished.add(started);
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {

      ByteArrayOutputStream pdf = new ByteArrayOutputStream();
      List<Integer> offsets = new ArrayList<>();
      StringBuilder kids = new StringBuilder();

      for (int i = 0; i < finished.size(); i++) {

        kids.append(3 + 3 * i).append(" 0 R ");
      }

      pdf.write("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
      writeObject(pdf, offsets, "<</Type/Catalog/Pages 2 0 R>>", null);
      writeObject(pdf, offsets, "<</Type/Pages/Kids[" + kids + "]/Count " + finished.size()
          + ">>", null);

      for (int i = 0; i < finished.size(); i++) {

        Bitmap page = finished.get(i);
        int w = page.getWidth();
        int h = page.getHeight();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        page.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        byte[] draw = ("q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q").getBytes(
            StandardCharsets.US_ASCII);
        writeObject(pdf, offsets, "<</Type/Page/Parent 2 0 R/MediaBox[0 0 " + w + " " + h
            + "]/Resources<</XObject<</Im0 " + (5 + 3 * i) + " 0 R>>>>/Contents " + (4 + 3 * i)
            + " 0 R>>", null);
        writeObject(pdf, offsets, "<</Length " + draw.length + ">>", draw);
        writeObject(pdf, offsets, "<</Type/XObject/Subtype/Image/Width " + w + "/Height " + h
            + "/ColorSpace/DeviceRGB/BitsPerComponent 8/Filter/DCTDecode/Length " + jpeg.size()
            + ">>", jpeg.toByteArray());
      }

      StringBuilder xref = new StringBuilder("xref\n0 " + (offsets.size() + 1)
          + "\n0000000000 65535 f \n");

      for (int offset : offsets) {

        xref.append(String.format("%010d 00000 n \n", offset));
      }

      xref.append("trailer\n<</Size ").append(offsets.size() + 1)
          .append("/Root 1 0 R>>\nstartxref\n").append(pdf.size()).append("\n%%EOF\n");
      pdf.write(xref.toString().getBytes(StandardCharsets.US_ASCII));
      pdf.writeTo(out);
    }

    private static void writeObject(ByteArrayOutputStream pdf, List<Integer> offsets,
        String dictionary, byte[] stream) throws IOException {

      offsets.add(pdf.size());
      pdf.write((offsets.size() + " 0 obj\n" + dictionary + "\n").getBytes(
          StandardCharsets.US_ASCII));

      if (stream != null) {

        pdf.write("stream\n".getBytes(StandardCharsets.US_ASCII));
        pdf.write(stream);
        pdf.write("\nendstream\n".getBytes(StandardCharsets.US_ASCII));
      }

      pdf.write("endobj\n".getBytes(StandardCharsets.US_ASCII));
    }
  }

  /**
   * Gives Build.CPU_ABI the ABI of this machine, as a device's is its own.
   */
  public static void useMachineAbi() {

    ReflectionHelpers.setStaticField(Build.class, "CPU_ABI",
        "aarch64".equals(System.getProperty("os.arch")) ? "arm64-v8a" : "x86_64");
  }

  /**
   * @return a camera user of another component (sourceId) that never gives up the camera lock
   */
  public static CameraProvider otherCameraUser(String sourceId) {

    return new CameraProvider(new ICameraCallback() {

      @Override
      public boolean relinquishCameraLock() {

        return false;
      }

      @Override
      public void cameraLockReacquired(Object lock) {
      }

      @Override
      public void cameraLockRelinquished() {
      }

      @Override
      public void cameraReleased() {
      }
    }, null, sourceId, CuemeLogger.getLogger("test"));
  }

  /**
   * Closes the started activities and the launcher, as Android does when the app ends.
   */
  public void finish() {

    for (ActivityController<? extends Activity> controller : started) {

      end(controller);
    }

    started.clear();
    launcher.pause().stop().destroy();
    settle(QUIET_MS);
  }
}
