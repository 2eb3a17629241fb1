/*
 * Lets a person drive RNMessageModule by hand: main runs the single Robolectric test, session, and
 * exits 0 only if it succeeds. For each input line, session finds the public @ReactMethod of that
 * name by reflection and fills its parameters in order from the JSON array, putting the printing
 * callback in any Callback slot and making maps and arrays into bridge values. It then invokes the
 * method and waits for the answer. For example, loginWithClientId ["alice", "7"] fills the two
 * strings, then the callback, and prints the answer after "loginWithClientId ->".
 */
package com.telvotec.example;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.google.gson.Gson;
import com.telvotec.RNMessageModule;
import com.telvotec.RNMessagePackage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Plays React Native's part for the module, on Robolectric's application: reads JS calls from
 * standard input, one a line, as {@code methodName [JSON arguments before the callback]} or
 * {@code push {JSON}}, and prints each callback and device event.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleHost {
  private static final Gson GSON = new Gson();

  public static void main(String[] args) {
    System.setProperty("robolectric.usePreinstrumentedJars", "false");
    System.exit(JUnitCore.runClasses(ExampleHost.class).wasSuccessful() ? 0 : 1);
  }

  @Test
  @SuppressWarnings("unchecked")
  public void session() throws Exception {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(),
        (name, body) -> System.out.println("event " + name + " " + GSON.toJson(Arguments.toJava(body))));
    RNMessageModule module = (RNMessageModule) new RNMessagePackage().createNativeModules(context).get(0);
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in, "UTF-8"));
    for (String line; (line = input.readLine()) != null; ) {
      // Splits at the first run of whitespace into the name and the JSON rest; a blank line gives
      // an empty name and is skipped.
      String[] call = line.trim().split("\\s+", 2);
      if (call[0].isEmpty()) {
        continue;
      }
      if (call[0].equals("push")) {
        // Gson reads JSON numbers into a Map as Double, so push {"id": 42} hands pushMessage 42.0.
        RNMessageModule.pushMessage(GSON.fromJson(call[1], Map.class));
        continue;
      }
      List<Object> jsArgs = call.length > 1 ? GSON.fromJson(call[1], List.class) : new ArrayList<>();
      CountDownLatch answered = new CountDownLatch(1);
      Callback callback = answer -> {
        List<Object> printed = new ArrayList<>();
        for (Object value : answer) {
          printed.add(Arguments.toJava(value));
        }
        System.out.println(call[0] + " -> " + GSON.toJson(printed));
        answered.countDown();
      };
      Method method = null;
      // If several @ReactMethod overloads share a name, the last one getMethods lists is used, and
      // Java does not fix that order.
      for (Method candidate : RNMessageModule.class.getMethods()) {
        if (candidate.getName().equals(call[0]) && candidate.isAnnotationPresent(ReactMethod.class)) {
          method = candidate;
        }
      }
      if (method == null) {
        System.out.println(call[0] + " -> no such method");
        continue;
      }
      Class<?>[] types = method.getParameterTypes();
      Object[] values = new Object[types.length];
      for (int i = 0; i < types.length; i++) {
        // Parameters past the end of the JSON list get null; a Callback slot ignores any JSON
        // value at its position.
        Object value = i < jsArgs.size() ? jsArgs.get(i) : null;
        if (types[i] == Callback.class) {
          value = callback;
        } else if (types[i] == int.class) {
          // Gson's numbers are Doubles, so 3.0 becomes 3 here; a double parameter takes the Double
          // as it is.
          value = ((Number) value).intValue();
        } else if (types[i] == ReadableMap.class) {
          value = Arguments.makeNativeMap((Map<String, Object>) value);
        } else if (types[i] == ReadableArray.class) {
          value = Arguments.makeNativeArray((List<Object>) value);
        }
        values[i] = value;
      }
      try {
        method.invoke(module, values);
      } catch (Exception e) {
        // Method.invoke wraps what the method throws, so the cause is printed when there is one.
        System.out.println(call[0] + " -> threw " + (e.getCause() != null ? e.getCause() : e));
        continue;
      }
      if (values.length == 0 || values[values.length - 1] != callback) {
        // Gives what the call started (initAVOSCloud's connection) the time that JS would leave.
        Thread.sleep(1000);
      } else if (!answered.await(5, TimeUnit.SECONDS)) {
        // The callback stays live, so an answer after the 5 s still prints later.
        System.out.println(call[0] + " -> no callback");
      }
    }
    // Leaves two seconds after input ends for late callbacks and events to print.
    Thread.sleep(2000);
  }
}
