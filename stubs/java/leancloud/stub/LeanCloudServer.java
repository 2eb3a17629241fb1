// Stand-in for LeanCloud's cloud, which cannot be had here: a small in-memory server on loopback
// that answers what the real SDK 6.0.5 asks of it for this module's jobs. Over HTTP it gives the
// WebSocket address (GET /v1/route) and keeps each push that is asked (POST /1.1/push); over the
// WebSocket protocol lc.protobuf2.3, with the SDK's own protobuf classes, it opens and closes
// sessions, starts (unique) conversations, queries them with their last messages, stores, acks and
// delivers direct messages, pages message logs and takes reads.
package leancloud.stub;

import cn.leancloud.Messages;
import cn.leancloud.Messages.CommandType;
import cn.leancloud.Messages.GenericCommand;
import cn.leancloud.Messages.OpType;
import cn.leancloud.websocket.AVStandardWebSocketClient;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;
import org.java_websocket.server.WebSocketServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

public class LeanCloudServer extends WebSocketServer {
  /** Each push asked of POST /1.1/push, as its JSON body. */
  public final List<JSONObject> pushes = new CopyOnWriteArrayList<>();

  private final HttpServer http;
  private final CountDownLatch started = new CountDownLatch(1);
  private final Map<String, WebSocket> online = new ConcurrentHashMap<>();
  private final Map<String, Conversation> conversations = new LinkedHashMap<>();
  private long lastTimestamp;
  private int lastId;

  private static class Conversation {
    String id;
    String name;
    String creator;
    String createdAt;
    List<String> members;
    Object attr;
    final List<Messages.LogItem> messages = new ArrayList<>();
  }

  public LeanCloudServer(int port) throws IOException {
    super(new InetSocketAddress("127.0.0.1", 0), Collections.singletonList(new Draft_6455(
        Collections.<IExtension>emptyList(), Collections.<IProtocol>singletonList(
            new Protocol(AVStandardWebSocketClient.SUB_PROTOCOL_2_3)))));
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    http.createContext("/v1/route", exchange -> answer(exchange, 200, new JSONObject()
        .fluentPut("groupId", "g0").fluentPut("ttl", 3600)
        .fluentPut("server", "ws://127.0.0.1:" + getPort())
        .fluentPut("secondary", "ws://127.0.0.1:" + getPort())));
    http.createContext("/1.1/push", exchange -> {
      JSONObject push = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
      // A push is only recorded here and reaches no device, unlike LeanCloud's push service, which
      // delivers it.
      pushes.add(push);
      answer(exchange, 200, new JSONObject().fluentPut("objectId", "push" + pushes.size())
          .fluentPut("createdAt", iso(System.currentTimeMillis())));
    });
    http.createContext("/", exchange -> answer(exchange, 404, new JSONObject()
        .fluentPut("code", 404).fluentPut("error", "not served here")));
  }

  /** Starts both servers and gives the URL that the SDK is to be initialised with. */
  public String startServers() throws InterruptedException {
    setReuseAddr(true);
    start();
    started.await();
    http.start();
    return "http://127.0.0.1:" + http.getAddress().getPort();
  }

  public static void main(String[] args) throws Exception {
    LeanCloudServer server = new LeanCloudServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
    System.out.println(server.startServers());
  }

  private static void answer(HttpExchange exchange, int status, JSONObject body) throws IOException {
    byte[] bytes = body.toJSONString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  private static String iso(long time) {
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
    format.setTimeZone(TimeZone.getTimeZone("UTC"));
    return format.format(new Date(time));
  }

  @Override
  public void onStart() {
    started.countDown();
  }

  @Override
  public void onOpen(WebSocket conn, ClientHandshake handshake) {
    conn.setAttachment(new HashSet<String>());
  }

  @Override
  public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    online.values().removeIf(conn::equals);
  }

  @Override
  public void onMessage(WebSocket conn, String message) {
  }

  @Override
  public void onError(WebSocket conn, Exception ex) {
    ex.printStackTrace();
  }

  @Override
  public void onMessage(WebSocket conn, ByteBuffer bytes) {
    try {
      handle(conn, GenericCommand.parseFrom(bytes));
    } catch (IOException e) {
      onError(conn, e);
    }
  }

  private synchronized void handle(WebSocket conn, GenericCommand command) {
    Set<String> peers = conn.getAttachment();
    String peer = command.getPeerId();
    if (peer.isEmpty() && !peers.isEmpty()) {
      // The SDK names the peer only when more than one client is in the process.
      peer = peers.iterator().next();
    }
    GenericCommand.Builder reply = GenericCommand.newBuilder().setCmd(command.getCmd())
        .setPeerId(peer).setI(command.getI());
    if (command.getCmd() != CommandType.session && command.getCmd() != CommandType.login && !peers.contains(peer)) {
      reply.setCmd(CommandType.error).setErrorMessage(Messages.ErrorCommand.newBuilder()
          .setCode(4103).setReason("session of " + peer + " is not open"));
      conn.send(reply.build().toByteArray());
      return;
    }
    switch (command.getCmd()) {
      case session:
        if (command.getOp() == OpType.open) {
          peers.add(peer);
          online.put(peer, conn);
          reply.setOp(OpType.opened).setSessionMessage(Messages.SessionCommand.newBuilder());
        } else if (command.getOp() == OpType.close) {
          peers.remove(peer);
          online.remove(peer);
          reply.setOp(OpType.closed).setSessionMessage(Messages.SessionCommand.newBuilder());
        } else {
          return;
        }
        break;
      case conv:
        if (command.getOp() == OpType.start) {
          Conversation conversation = start(peer, command.getConvMessage());
          reply.setOp(OpType.started).setConvMessage(Messages.ConvCommand.newBuilder()
              .setCid(conversation.id).setCdate(conversation.createdAt));
        } else if (command.getOp() == OpType.query) {
          reply.setOp(OpType.results).setConvMessage(Messages.ConvCommand.newBuilder()
              .setResults(Messages.JsonObjectMessage.newBuilder()
                  .setData(query(peer, command.getConvMessage()).toJSONString())));
        } else {
          return;
        }
        break;
      case direct:
        reply.setCmd(CommandType.ack).setAckMessage(send(peer, command.getDirectMessage()));
        break;
      case logs:
        reply.setLogsMessage(Messages.LogsCommand.newBuilder()
            .addAllLogs(logs(command.getLogsMessage())));
        break;
      default:
        // Acks of delivered messages and reads need no answer.
        return;
    }
    conn.send(reply.build().toByteArray());
  }

  private Conversation start(String peer, Messages.ConvCommand request) {
    List<String> members = new ArrayList<>(new HashSet<>(request.getMList()));
    Collections.sort(members);
    if (request.getUnique()) {
      for (Conversation existing : conversations.values()) {
        if (existing.members.equals(members)) {
          return existing;
        }
      }
    }
    JSONObject attributes = request.hasAttr() ? JSON.parseObject(request.getAttr().getData()) : new JSONObject();
    Conversation conversation = new Conversation();
    conversation.id = String.format("%024x", ++lastId);
    conversation.name = attributes.getString("name");
    conversation.attr = attributes.get("attr");
    conversation.creator = peer;
    conversation.createdAt = iso(System.currentTimeMillis());
    conversation.members = members;
    conversations.put(conversation.id, conversation);
    return conversation;
  }

  /** The conversations that match the where clause, or with no where clause the peer's own. */
  private JSONArray query(String peer, Messages.ConvCommand request) {
    JSONObject where = request.hasWhere() ? JSON.parseObject(request.getWhere().getData()) : null;
    List<JSONObject> found = new ArrayList<>();
    for (Conversation conversation : conversations.values()) {
      JSONObject json = new JSONObject().fluentPut("objectId", conversation.id)
          .fluentPut("name", conversation.name).fluentPut("m", conversation.members)
          .fluentPut("c", conversation.creator).fluentPut("attr", conversation.attr)
          .fluentPut("createdAt", conversation.createdAt).fluentPut("updatedAt", conversation.createdAt);
      if (!conversation.messages.isEmpty()) {
        Messages.LogItem last = conversation.messages.get(conversation.messages.size() - 1);
        json.fluentPut("lm", new JSONObject().fluentPut("__type", "Date").fluentPut("iso", iso(last.getTimestamp())));
        if ((request.getFlag() & 2) != 0) {
          json.fluentPut("msg", last.getData()).fluentPut("msg_from", last.getFrom())
              .fluentPut("msg_mid", last.getMsgId()).fluentPut("msg_timestamp", last.getTimestamp());
        }
      }
      // A where clause matches only by equal top-level values, so query operators such as $in
      // never match here, while LeanCloud applies them.
      boolean matches = where == null ? conversation.members.contains(peer) : where.entrySet().stream()
          .allMatch(condition -> condition.getValue().equals(json.get(condition.getKey())));
      if (matches) {
        found.add(json);
      }
    }
    // Latest activity first, as the real service sorts by default.
    found.sort((a, b) -> lastActivity(b).compareTo(lastActivity(a)));
    int limit = request.hasLimit() ? request.getLimit() : 10;
    return new JSONArray(new ArrayList<Object>(found.subList(0, Math.min(limit, found.size()))));
  }

  private static String lastActivity(JSONObject conversation) {
    JSONObject lm = conversation.getJSONObject("lm");
    return lm != null ? lm.getString("iso") : conversation.getString("createdAt");
  }

  private Messages.AckCommand.Builder send(String peer, Messages.DirectCommand request) {
    Conversation conversation = conversations.get(request.getCid());
    if (conversation == null) {
      return Messages.AckCommand.newBuilder().setCode(4401).setReason("conversation not found");
    }
    long timestamp = lastTimestamp = Math.max(System.currentTimeMillis(), lastTimestamp + 1);
    String id = String.format("msg%021d", ++lastId);
    conversation.messages.add(Messages.LogItem.newBuilder().setFrom(peer).setData(request.getMsg())
        .setTimestamp(timestamp).setMsgId(id).build());
    for (String member : conversation.members) {
      WebSocket conn = online.get(member);
      if (!member.equals(peer) && conn != null) {
        conn.send(GenericCommand.newBuilder().setCmd(CommandType.direct).setPeerId(member)
            .setDirectMessage(Messages.DirectCommand.newBuilder().setMsg(request.getMsg())
                .setFromPeerId(peer).setCid(conversation.id).setTimestamp(timestamp).setId(id))
            .build().toByteArray());
      }
    }
    return Messages.AckCommand.newBuilder().setUid(id).setT(timestamp);
  }

  /**
   * The latest `limit` messages, oldest first; with a message id or a timestamp (or both) only those
   * before it.
   */
  private List<Messages.LogItem> logs(Messages.LogsCommand request) {
    Conversation conversation = conversations.get(request.getCid());
    List<Messages.LogItem> before = new ArrayList<>();
    for (Messages.LogItem item : conversation == null ? new ArrayList<Messages.LogItem>() : conversation.messages) {
      if (item.getMsgId().equals(request.getMid())) {
        break;
      }
      if (request.getT() > 0 && item.getTimestamp() >= request.getT()) {
        break;
      }
      before.add(item);
    }
    int limit = request.hasLimit() ? request.getLimit() : 20;
    return before.subList(Math.max(0, before.size() - limit), before.size());
  }
}
