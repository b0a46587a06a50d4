/*
 * Builds the hosted app's IM and a fixed list of components in onCreate, then starts each one.
 * Starting gives the component the IM, restores it from a saved JSON state or else initialises it
 * with the shared props, registers it and signals imReady. Each life cycle callback walks the same
 * list in order and catches and logs each component's exception, so one failure does not stop the
 * rest. States are saved in the Bundle and also kept in savedStates, so onRestart can run the
 * start sequence again.
 */
package com.cydara.cueme.launcher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.CookieSyncManager;

import com.chubb.na.agentmobile.R;
import com.cydara.cueme.im.IIMComponent;
import com.cydara.cueme.im.IM;
import com.cydara.cueme.workbench.helper.DMService;
import com.cydara.eva.bio.auth.BiometricsAuthComponent;
import com.cydara.eva.cognitive.vision.EVAVisionComponent;
import com.cydara.mmi.barcode.platform.BarcodeScannerComponent;
import com.cydara.mmi.camera.CameraComponent;
import com.cydara.mmi.devicecomponent.DeviceComponent;
import com.cydara.mmi.docmanager.DocumentManagerComponent;
import com.cydara.mmi.gui.Application;
import com.cydara.mmi.launchapp.LaunchAppComponent;
import com.cydara.mmi.log.Logger;
import com.cydara.mmi.notifications.NotificationComponent;
import com.cydara.mmi.util.PropertyReader;
import com.datatheorem.android.trustkit.TrustKit;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;

/**
 * The container's main activity. It builds the IM of the hosted app and every component, starts
 * them, and passes the activity's life cycle, permission answers and activity results on to them.
 */
public class LauncherActivity extends Activity {

  /**
   * Joined with a component's source id to form its key in the saved-state Bundle; a component
   * with id X is stored under "componentState:X".
   */
  private static final String STATE_PREFIX = "componentState:";

  private Logger logger;
  private IM im;
  /**
   * Holds "appContext" and "serviceProxy", filled before startComponents so that every init or
   * onRestoreState call receives both.
   */
  private final Hashtable<String, Object> props = new Hashtable<>();
  /**
   * Filled once in onCreate; the order of the adds is the order of start, foreground, background,
   * save and unInit.
   */
  private final List<IIMComponent> components = new ArrayList<>();
  /**
   * The states last saved; components that saved them are restored from them when the activity
   * comes back without being created again.
   */
  private Bundle savedStates;

  @Override
  protected void onCreate(Bundle savedInstanceState) {

    super.onCreate(savedInstanceState);

    String appName = getString(R.string.app_name);

    Application.setContext(this, appName);
    CookieSyncManager.createInstance(this);

    ApplicationContext appContext = new ApplicationContext(this);
    logger = appContext.getLogger("com.cydara.cueme.launcher");
    im = new IM(appName);
    props.put("appContext", appContext);
    props.put("serviceProxy", new DMService());

    if (PropertyReader.getBooleanProperty("container.security.enableSSLPinning", false)) {

      initSSLPinning();
    }

    components.add(new DeviceComponent(appContext));
    components.add(new NotificationComponent(appContext));
    components.add(new BarcodeScannerComponent());
    components.add(new CameraComponent());
    components.add(new LaunchAppComponent());
    components.add(new EVAVisionComponent());
    components.add(new BiometricsAuthComponent());
    components.add(new DocumentManagerComponent());

    // On a fresh start savedInstanceState is null, so every component goes through init.
    startComponents(savedInstanceState);
  }

  /**
   * Initialises TrustKit, once a process, from res/xml/network_security_config.xml, the
   * manifest's network security config (CuemeConfigurator.getSSLSocketFactoryWithSSLPinning).
   */
  private void initSSLPinning() {

    try {

      TrustKit.initializeWithNetworkSecurityConfiguration(getApplicationContext());

    } catch (IllegalStateException alreadyInitialised) {

      // started again in the same process

    } catch (RuntimeException e) {

      logger.error("LauncherActivity : SSL pinning failed", e);
    }
  }

  /**
   * @return the IM that the web layer talks to
   */
  public IM getIM() {

    return im;
  }

  private void startComponents(Bundle states) {

    for (IIMComponent component : components) {

      try {

        component.setIMHandler(im);

        // A null Bundle or no entry for this id gives null, which sends the component to init.
        String state = states == null ? null : states.getString(STATE_PREFIX + component.getSourceId());

        // init also runs when onRestoreState returns false. A saved string that is not valid JSON
        // throws before init, so that component is logged as failed and is neither initialised nor
        // registered.
        if (state == null || !component.onRestoreState(props, new JSONObject(state))) {

          component.init(props);
        }

        // Registration comes only after init or restore succeeded, and imReady follows it.
        im.register(component);
        component.imReady();

      } catch (Exception e) {

        logger.error("LauncherActivity : starting %s failed", component.getSourceId(), e);
      }
    }
  }

  @Override
  protected void onRestart() {

    super.onRestart();

    // savedStates is set only in onSaveInstanceState and cleared right after use, so a restart
    // with no save in between starts nothing again.
    if (savedStates != null) {

      startComponents(savedStates);
      savedStates = null;
    }
  }

  @Override
  protected void onResume() {

    super.onResume();

    for (IIMComponent component : components) {

      try {

        // Container first, then application, on the way to the foreground; onPause calls them in
        // the reverse order.
        component.onContainerForeground();
        component.onApplicationForeground();

      } catch (Exception e) {

        logger.error("LauncherActivity : foreground of %s failed", component.getSourceId(), e);
      }
    }
  }

  @Override
  protected void onPause() {

    for (IIMComponent component : components) {

      try {

        component.onApplicationBackground();
        component.onContainerBackground();

      } catch (Exception e) {

        logger.error("LauncherActivity : background of %s failed", component.getSourceId(), e);
      }
    }

    // super.onPause runs after the components were told, mirroring onResume where super runs
    // first.
    super.onPause();
  }

  @Override
  protected void onSaveInstanceState(Bundle outState) {

    super.onSaveInstanceState(outState);

    for (IIMComponent component : components) {

      try {

        JSONObject state = component.onSaveState();

        if (state != null) {

          outState.putString(STATE_PREFIX + component.getSourceId(), state.toString());
        }

      } catch (Exception e) {

        logger.error("LauncherActivity : saving %s failed", component.getSourceId(), e);
      }
    }

    // Keeps the Bundle, with the entries just written, for onRestart.
    savedStates = outState;
  }

  @Override
  protected void onDestroy() {

    for (IIMComponent component : components) {

      try {

        // A failing unInit is only logged; the others still run and super.onDestroy is still
        // called.
        component.unInit();

      } catch (Exception e) {

        logger.error("LauncherActivity : unInit of %s failed", component.getSourceId(), e);
      }
    }

    super.onDestroy();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
      int[] grantResults) {

    super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    // Forwarded after the platform has handled it, so the Application can route the answer to
    // whoever requested it.
    Application.onRequestPermissionsResult(requestCode, permissions, grantResults);
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {

    super.onActivityResult(requestCode, resultCode, data);

    Application.onActivityResult(requestCode, resultCode, data);
  }
}
