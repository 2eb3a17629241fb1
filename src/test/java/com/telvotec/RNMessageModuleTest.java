/*
 * Exercises RNMessageModule, taken from RNMessagePackage, against one LeanCloudServer on loopback.
 * The first test starts that server and every later test in the JVM reuses it, so conversations,
 * messages and recorded pushes pile up, and each test logs in its own client ids. Each bridge call
 * goes through answer, which catches the callback's arguments, waits up to ten seconds and turns
 * bridge maps and arrays into plain Java. Most results are a pair of a value and an error flag.
 * Device events from modules made by newModule land in events as {name, plain body}.
 */
package com.telvotec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.leancloud.session.AVConnectionManager;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import leancloud.stub.LeanCloudServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Runs the module, as RNMessagePackage makes it, against the LeanCloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class RNMessageModuleTest {
  /**
   * A callback pair is read as {result, error flag}: create and history assert the second item is
   * false on success, and failed calls answer true there.
   */
  private static final Object[] OK = {true, false};
  private static final Object[] FAILED = {false, true};
  private static LeanCloudServer server;

  /**
   * Per test object, so a test sees only events from the modules it made through newModule.
   */
  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();

  @Before
  public void startServerAndSdk() throws Exception {
    if (server == null) {
      server = new LeanCloudServer(0);
      Map<String, Object> settings = new HashMap<>();
      settings.put("appId", "testAppId0001");
      settings.put("appKey", "testAppKey");
      // startServers gives the HTTP base URL; the WebSocket address is handed out by that server's
      // /v1/route.
      settings.put("serverURL", server.startServers());
      newModule().initAVOSCloud(Arguments.makeNativeMap(settings));
      // Waits at most 200 × 50 ms = 10 s for the connection; if it never comes the loop just ends
      // without failing.
      for (int i = 0; i < 200 && !AVConnectionManager.getInstance().isConnectionEstablished(); i++) {
        Thread.sleep(50);
      }
    }
  }

  private RNMessageModule newModule() {
    ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication(),
        (name, body) -> events.add(new Object[] {name, Arguments.toJava(body)}));
    // Index 0, since the package registers exactly one module.
    return (RNMessageModule) new RNMessagePackage().createNativeModules(context).get(0);
  }

  /**
   * Every client logs in with the same second argument "7", which the alias test expects in front
   * of the client id.
   */
  private RNMessageModule loggedIn(String clientId) throws InterruptedException {
    RNMessageModule module = newModule();
    assertArrayEquals(OK, answer(callback -> module.loginWithClientId(clientId, "7", callback)));
    return module;
  }

  /**
   * The callback only queues its arguments, so an answer made on the calling thread or later on
   * another thread is caught alike; only the first answer is read, and none within 10 s gives
   * null.
   */
  private static Object[] answer(Consumer<Callback> call) throws InterruptedException {
    BlockingQueue<Object[]> answers = new LinkedBlockingQueue<>();
    call.accept(args -> answers.add(args));
    Object[] args = answers.poll(10, TimeUnit.SECONDS);
    // Each argument is converted on its own, so result maps and arrays become HashMap and
    // ArrayList and compare with plain collections.
    return args == null ? null : Arrays.stream(args).map(Arguments::toJava).toArray();
  }

  @SuppressWarnings("unchecked")
  private static Map<String, Object> create(RNMessageModule module, String peer, String shop) throws InterruptedException {
    Object[] created = answer(callback -> module.createConversationWithName("chat",
        Arguments.makeNativeArray(Collections.singletonList(peer)),
        Arguments.makeNativeMap(Collections.singletonMap("shop", shop)), callback));
    assertEquals(false, created[1]);
    return (Map<String, Object>) created[0];
  }

  private static void send(RNMessageModule module, String text, Object conversationId) throws InterruptedException {
    // Message type 3; the listing test reads it back as the content's _type beside the text in
    // _lctext.
    assertArrayEquals(OK, answer(callback -> module.sendMessage(3, text, (String) conversationId, callback)));
  }

  @SuppressWarnings("unchecked")
  private static List<Map<String, Object>> history(RNMessageModule module, Object conversationId, String messageId,
      double timestamp, int limit) throws InterruptedException {
    // An empty message id with timestamp 0 asks for the latest messages; a message's id and
    // sendTimestamp ask for those before it.
    Object[] found = answer(callback -> module.queryConversationId((String) conversationId, messageId, timestamp, limit, callback));
    assertEquals(false, found[1]);
    return (List<Map<String, Object>>) found[0];
  }

  @SuppressWarnings("unchecked")
  private static Object text(Map<String, Object> message) {
    return ((Map<String, Object>) message.get("content")).get("_lctext");
  }

  @Test
  public void loginBindsThePushAliasAndCloseDeletesIt() throws Exception {
    // The alias results are expected on standard output, so it is captured around login and close
    // and restored in finally even when an assert fails.
    PrintStream stdout = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true, "UTF-8"));
    try {
      RNMessageModule module = loggedIn("aliasUser");
      assertArrayEquals(OK, answer(module::close));
    } finally {
      System.setOut(stdout);
    }
    String log = printed.toString(StandardCharsets.UTF_8.name());
    // The bound alias joins the login's "7" and the client id "aliasUser"; close must then print
    // the removal message.
    assertTrue(log, log.contains("绑定别名成功7_aliasUser"));
    assertTrue(log, log.contains("解除别名成功"));
  }

  @Test
  public void sameMembersGiveTheSameConversationAndAFailedCreationIsFlagged() throws Exception {
    RNMessageModule module = loggedIn("maker");
    Map<String, Object> first = create(module, "guest", "s1");
    // Same peer, different shop: the server's unique start compares sorted member lists, so this
    // gives the first conversation, and roomInfo still holds s1.
    Map<String, Object> second = create(module, "guest", "s2");

    assertEquals(first.get("conversationId"), second.get("conversationId"));
    assertEquals("chat", first.get("name"));
    assertEquals(Collections.singletonMap("shop", "s1"), first.get("roomInfo"));

    assertArrayEquals(OK, answer(module::close));
    // After close, creation answers an empty map with the error flag set.
    assertArrayEquals(new Object[] {new HashMap<>(), true}, answer(callback -> module.createConversationWithName(
        "chat", Arguments.makeNativeArray(Collections.singletonList("guest")),
        Arguments.makeNativeMap(Collections.singletonMap("shop", "s1")), callback)));
  }

  @Test
  public void sendPushesTheTextOrTheFixedNoticeToThePeer() throws Exception {
    RNMessageModule module = loggedIn("sender");
    Object conversationId = create(module, "receiver", "s1").get("conversationId");
    // Exactly 30 characters, which must arrive as the push alert unchanged; the 31-character text
    // below gets the fixed notice instead.
    String thirty = "123456789012345678901234567890";

    send(module, thirty, conversationId);
    send(module, thirty + "1", conversationId);

    // The push list holds every earlier test's pushes too, so only its last two entries belong to
    // the sends above.
    List<JSONObject> pushes = server.pushes.subList(server.pushes.size() - 2, server.pushes.size());
    assertEquals(thirty, pushes.get(0).getJSONObject("data").getString("alert"));
    assertEquals("您有新的消息，请注意查收", pushes.get(1).getJSONObject("data").getString("alert"));
    assertEquals("receiver", pushes.get(1).getJSONObject("where").getString("channels"));

    List<Object[]> answers = new ArrayList<>();
    // An empty conversation id gives no answer by the time sendMessage returns.
    module.sendMessage(3, "lost", "", answers::add);
    assertTrue(answers.isEmpty());

    int pushed = server.pushes.size();
    assertArrayEquals(OK, answer(module::close));
    // A send after close answers false first and must add no push.
    assertEquals(false, answer(callback -> module.sendMessage(3, "unsent", (String) conversationId, callback))[0]);
    assertEquals(pushed, server.pushes.size());
  }

  @Test
  @SuppressWarnings("unchecked")
  public void listGivesTheConversationsWithTheirLastMessageOrAnEmptyError() throws Exception {
    // A fresh client with no conversations gets an empty list with the error flag, not a success.
    assertArrayEquals(new Object[] {new ArrayList<>(), true}, answer(loggedIn("loner")::findConversationsWithCallback));

    RNMessageModule module = loggedIn("lister");
    Object conversationId = create(module, "friend", "s1").get("conversationId");
    send(module, "latest", conversationId);

    Object[] found = answer(module::findConversationsWithCallback);
    assertEquals(false, found[1]);
    List<Map<String, Object>> conversations = (List<Map<String, Object>>) found[0];
    assertEquals(1, conversations.size());
    assertEquals(conversationId, conversations.get(0).get("conversationId"));
    assertEquals("lister", conversations.get(0).get("from"));
    Map<String, Object> content = (Map<String, Object>) conversations.get(0).get("content");
    assertEquals("latest", content.get("_lctext"));
    assertEquals(3, content.get("_type"));
  }

  @Test
  public void historyGivesTheLatestMessagesOrPagesBackByLimit() throws Exception {
    RNMessageModule module = loggedIn("historian");
    Object conversationId = create(module, "listener", "s1").get("conversationId");
    for (String text : new String[] {"one", "two", "three"}) {
      send(module, text, conversationId);
    }

    List<Map<String, Object>> latest = history(module, conversationId, "", 0, 2);
    assertEquals(Arrays.asList("two", "three"), Arrays.asList(text(latest.get(0)), text(latest.get(1))));
    assertEquals("historian", latest.get(1).get("from"));

    // The SDK fails a limit of 0 at once, but still asks the server, which answers before the page.
    Object[] failed = {new ArrayList<>(), true};
    assertArrayEquals(failed, answer(callback -> module.queryConversationId((String) conversationId, "", 0, 0, callback)));

    // Paging back from "three" by its id and timestamp with limit 1: the server stops at that
    // message and keeps the last one before it, "two".
    List<Map<String, Object>> page = history(module, conversationId, (String) latest.get(1).get("messageId"),
        (Double) latest.get(1).get("sendTimestamp"), 1);
    assertEquals(1, page.size());
    assertEquals("two", text(page.get(0)));

    assertArrayEquals(OK, answer(module::close));
    assertArrayEquals(failed, answer(callback -> module.queryConversationId((String) conversationId, "", 0, 2, callback)));
  }

  @Test
  public void getConversationByIdGivesItsMapOrAFailure() throws Exception {
    RNMessageModule module = loggedIn("getter");
    Map<String, Object> created = create(module, "gotten", "s1");

    assertArrayEquals(new Object[] {created, false},
        answer(callback -> module.getConversationById((String) created.get("conversationId"), callback)));
    assertArrayEquals(FAILED, answer(callback -> module.getConversationById("", callback)));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void aMessageFromOneClientReachesTheOther() throws Exception {
    RNMessageModule sender = loggedIn("alice");
    // bob's session must be open, since the server delivers only to members who are online; his
    // module is not kept because events share one queue.
    loggedIn("bob");
    Object conversationId = create(sender, "bob", "s1").get("conversationId");

    send(sender, "hello bob", conversationId);

    Object[] event = events.poll(10, TimeUnit.SECONDS);
    assertEquals("RN_receiveMessageObserver", event[0]);
    Map<String, Object> body = (Map<String, Object>) event[1];
    assertEquals(conversationId, body.get("conversationId"));
    assertEquals("hello bob", text(body));
    assertEquals("alice", body.get("from"));
    // at is the receive time written as yyyy-MM-dd HH:mm:ss.
    assertTrue(body.get("at").toString().matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
  }

  @Test
  @SuppressWarnings("unchecked")
  public void readClearsTheUnreadCountOrFailsWithoutAConversation() throws Exception {
    RNMessageModule sender = loggedIn("carol");
    RNMessageModule reader = loggedIn("dave");
    String conversationId = (String) create(sender, "dave", "s1").get("conversationId");
    send(sender, "unread", conversationId);
    // dave's received-message event counts one unread message.
    assertEquals(1, ((Map<String, Object>) events.poll(10, TimeUnit.SECONDS)[1]).get("unreadCount"));

    assertArrayEquals(OK, answer(callback -> reader.readInBackground(conversationId, callback)));
    Object[] conversation = answer(callback -> reader.getConversationById(conversationId, callback));
    assertEquals(0, ((Map<String, Object>) conversation[0]).get("unreadCount"));
    assertArrayEquals(FAILED, answer(callback -> reader.readInBackground("", callback)));
  }

  @Test
  public void pushMessageEmitsTheKeysThatArePresent() throws Exception {
    // The module is made only for its effect; the static pushMessage below must still emit on this
    // test's queue.
    newModule();
    Map<String, Object> push = new HashMap<>();
    push.put("type", "3");
    push.put("id", 42);

    RNMessageModule.pushMessage(push);

    // The emitted body turns the string type "3" into the number 3 and the number id 42 into the
    // string "42", and adds state 1.
    Map<String, Object> body = new HashMap<>();
    body.put("state", 1);
    body.put("type", 3);
    body.put("id", "42");
    assertArrayEquals(new Object[] {"RN_receivePushMessage", body}, events.poll(1, TimeUnit.SECONDS));
  }
}
