/*
 * Checks what RNMessagePackage registers with the bridge and the version answer of its module,
 * using an emitter that drops every event.
 */
package com.telvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RNMessagePackageTest {
  private final ReactApplicationContext context =
      new ReactApplicationContext(RuntimeEnvironment.getApplication(), (name, body) -> { });
  private final RNMessagePackage reactPackage = new RNMessagePackage();

  @Test
  public void registersOneModuleNamedRNMessageAndNoViews() {
    List<NativeModule> modules = reactPackage.createNativeModules(context);

    assertEquals(1, modules.size());
    assertEquals("RNMessage", modules.get(0).getName());
    assertTrue(reactPackage.createViewManagers(context).isEmpty());
  }

  @Test
  public void versionCallbackGivesTheManifestVersionName() {
    RNMessageModule module = (RNMessageModule) reactPackage.createNativeModules(context).get(0);
    // A one-slot array lets the lambda store the answer; reading it right after the call expects
    // the callback to run before getVersionCallBack returns.
    Object[][] answer = new Object[1][];

    module.getVersionCallBack(args -> answer[0] = args);

    // Expects the version string and the error flag false.
    assertArrayEquals(new Object[] {"1.0.0", false}, answer[0]);
  }
}
