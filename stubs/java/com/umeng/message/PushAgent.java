// Stand-in for Umeng push's PushAgent (its SDK cannot bind without Umeng's servers and a device):
// one agent per context, keeping a real table of the aliases bound on this device.
package com.umeng.message;

import android.content.Context;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

public class PushAgent {
  private static final Map<Context, PushAgent> AGENTS = new WeakHashMap<>();

  private final Set<String> aliases = new HashSet<>();

  public static synchronized PushAgent getInstance(Context context) {
    PushAgent agent = AGENTS.get(context);
    if (agent == null) {
      agent = new PushAgent();
      AGENTS.put(context, agent);
    }
    return agent;
  }

  public void addAlias(String alias, String aliasType, UTrack.ICallBack callback) {
    synchronized (aliases) {
      aliases.add(aliasType + ":" + alias);
    }
    // Answers at once, on the calling thread; Umeng answers after its servers reply.
    callback.onMessage(true, "alias " + alias + " bound");
  }

  public void deleteAlias(String alias, String aliasType, UTrack.ICallBack callback) {
    boolean removed;
    synchronized (aliases) {
      removed = aliases.remove(aliasType + ":" + alias);
    }
    callback.onMessage(removed, removed ? "alias " + alias + " unbound" : "alias " + alias + " is not bound");
  }
}
