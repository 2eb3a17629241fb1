/*
 * Bridges an instant-messaging SDK and a push-alias service to React Native JavaScript.
 * initAVOSCloud must run first: it initialises the SDK, registers a handler that forwards each
 * incoming message to JS as the RN_receiveMessageObserver event, and opens the connection.
 * loginWithClientId then sets currentClient and site_Id, which close, sendMessage, the
 * conversation lookups and the history queries all dereference, so those calls need a login first.
 * Results go back through JS callbacks as (result, error) pairs, where an error of false means
 * success. Conversations and messages are flattened into WritableMaps by returnRNObject and
 * getMessageInfo, which parse JSON message content with Gson and copy the roomInfo attribute
 * through getWritableMap.
 */
package com.telvotec;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import cn.leancloud.AVInstallation;
import cn.leancloud.AVPush;
import cn.leancloud.AVQuery;
import cn.leancloud.core.AVOSCloud;
import cn.leancloud.im.AVIMOptions;
import cn.leancloud.im.v2.AVIMClient;
import cn.leancloud.im.v2.AVIMConversation;
import cn.leancloud.im.v2.AVIMConversationEventHandler;
import cn.leancloud.im.v2.AVIMConversationsQuery;
import cn.leancloud.im.v2.AVIMException;
import cn.leancloud.im.v2.AVIMMessage;
import cn.leancloud.im.v2.AVIMMessageHandler;
import cn.leancloud.im.v2.AVIMMessageManager;
import cn.leancloud.im.v2.callback.AVIMClientCallback;
import cn.leancloud.im.v2.callback.AVIMConversationCallback;
import cn.leancloud.im.v2.callback.AVIMConversationCreatedCallback;
import cn.leancloud.im.v2.callback.AVIMConversationQueryCallback;
import cn.leancloud.im.v2.callback.AVIMMessagesQueryCallback;
import cn.leancloud.im.v2.messages.AVIMTextMessage;
import cn.leancloud.session.AVConnectionManager;

import com.alibaba.fastjson.JSONObject;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableArray;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;
import com.umeng.message.PushAgent;
import com.umeng.message.UTrack;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class RNMessageModule extends ReactContextBaseJavaModule {

  /**
   * Static so the static helpers getJSModule and pushMessage can emit events without an instance;
   * each constructor call overwrites it, so events go to the most recently built context.
   */
  public static ReactApplicationContext reactContext;
  private AVIMClient currentClient = null;// 登录用户（本地用户）
  /**
   * Site id remembered from loginWithClientId so close can rebuild the same siteId_clientId alias
   * that login bound.
   */
  private String site_Id = null;

  private static ReadableMap currentMap;

  public RNMessageModule(ReactApplicationContext reactContext) {
    super(reactContext);
    this.reactContext = reactContext;
  }

  //将收到的消息发送到 JS 端
  public static void getJSModule(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {

    // returnRNObject fills the conversation fields first, then overrides content, at and from with
    // this incoming message's values.
    WritableMap messageObject = returnRNObject(conversation,  message);

    // Emitting needs reactContext to be set, so a message that arrives before any module is
    // constructed would find it null.
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("RN_receiveMessageObserver", messageObject);

  }

  /**
   * Always sends state 1, plus only those of type, id and url that are non-null in the map. type
   * goes through toString and Integer.valueOf, so both 3 and "3" become int 3, while a non-numeric
   * value throws NumberFormatException.
   */
  public static void pushMessage(Map<String,Object> hashMap){
    WritableMap messageObject = Arguments.createMap();
    messageObject.putInt("state", 1);
    if(hashMap.get("type") != null)
      messageObject.putInt("type", Integer.valueOf(hashMap.get("type").toString()));
    if(hashMap.get("id") != null)
      messageObject.putString("id", hashMap.get("id").toString());
    if(hashMap.get("url") != null)
      messageObject.putString("url", hashMap.get("url").toString());
    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
            .emit("RN_receivePushMessage", messageObject);
  }

  @Override
  public String getName() {
    // JavaScript reaches this module under this name through NativeModules.
    return "RNMessage";
  }//获取应用版本号
  @ReactMethod
  public void getVersionCallBack(Callback callback) {

    try {
      PackageManager packageManager = reactContext.getPackageManager();
      PackageInfo packageInfo = packageManager.getPackageInfo(reactContext.getPackageName(), 0);
      String version = packageInfo.versionName;

      // JS receives (versionName, false); if the package lookup throws, only the stack trace is
      // printed and the callback is not invoked.
      callback.invoke(version,false);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }

  @ReactMethod
  public void initAVOSCloud(ReadableMap data){
    // The map must carry appId, appKey and serverURL; a missing key reaches initialize as whatever
    // getString returns for it.
    AVOSCloud.initialize(data.getString("appId"), data.getString("appKey"), data.getString("serverURL"));
    // The Java SDK keeps no local message store, so history is read from the server alone.
    AVIMOptions.getGlobalOptions().setMessageQueryCacheEnabled(false);
    // Each message delivered to this default handler is turned into a JS event by getJSModule.
    AVIMMessageManager.registerDefaultMessageHandler(new AVIMMessageHandler() {
      @Override
      public void onMessage(AVIMMessage message, AVIMConversation conversation, AVIMClient client) {
        getJSModule(message, conversation, client);
      }
    });
    // The SDK updates unread counts (to 0 on read) only through a conversation event handler.
    AVIMMessageManager.setConversationEventHandler(new AVIMConversationEventHandler() {
      @Override
      public void onMemberLeft(AVIMClient client, AVIMConversation conversation, List<String> members, String kickedBy) {}

      @Override
      public void onMemberJoined(AVIMClient client, AVIMConversation conversation, List<String> members, String invitedBy) {}

      @Override
      public void onKicked(AVIMClient client, AVIMConversation conversation, String kickedBy) {}

      @Override
      public void onInvited(AVIMClient client, AVIMConversation conversation, String operator) {}
    });
    // Runs after both handlers are registered, so messages arriving on the new connection already
    // have a handler to reach.
    AVConnectionManager.getInstance().startConnection();
  }

  // 用Id登录
  @ReactMethod
  public void loginWithClientId(final String clientId,final String siteId,final Callback callback){
      // The client is stored before open finishes, so any method called before the callback fires
      // works with an unopened client.
      currentClient = AVIMClient.getInstance(clientId);
      site_Id =siteId;
      currentClient.open(new AVIMClientCallback() {
        @Override
        public void done(AVIMClient client, AVIMException e) {
          if (e== null){
            // The alias joins site and client ids with an underscore, e.g. site "7" and client
            // "u42" give "7_u42"; the bind result is only printed and the login callback does not
            // wait for it.
            PushAgent.getInstance(reactContext).addAlias(siteId+"_"+clientId, "NT_Push", new UTrack.ICallBack() {
              @Override
              public void onMessage(boolean isSuccess, String message) {
                // 绑定别名是否成功 log 打印验证是否绑定成功
                if(isSuccess){
                  System.out.println("绑定别名成功"+siteId+"_" + clientId);

                }else{
                  System.out.println("绑定别名失败"+message);
                }
              }
            });
            // Success is reported as (true, false) and a failed open as (false, true).
            callback.invoke(true, false);
          }else {
            callback.invoke(false, true);
          }
        }
      });
  }

  // 退出
  @ReactMethod
  public void close(final Callback callback){
    // Only a successful close invokes the callback; when close reports an error, JS hears nothing.
    currentClient.close(new AVIMClientCallback() {
      @Override
      public void done(AVIMClient client, AVIMException e) {
        if (e==null){
          // Rebuilds the alias from the stored site_Id and the client's own id so it matches the
          // one bound at login.
          PushAgent.getInstance(reactContext).deleteAlias(site_Id + "_" + currentClient.getClientId(), "NT_Push", new UTrack.ICallBack() {
            @Override
            public void onMessage(boolean isSuccess, String message) {
              // 解除别名是否成功
              if(isSuccess){
                System.out.println("解除别名成功");
              }else{
                System.out.println("解除别名失败"+message);
              }
            }
          });
          callback.invoke(true, false);}
      }
    });

  }
  // 创建会话
  @ReactMethod
  public void createConversationWithName(String name,final ReadableArray VIPids,final ReadableMap roomInfo,final Callback callback){
    // The JS id array becomes the member list, and roomInfo is stored as a HashMap under the
    // "roomInfo" attribute, which returnRNObject and getMessageInfo later read back and convert.
    List memberIds = VIPids.toArrayList();
    Map<String, Object> attributeInfo = new HashMap<String, Object>();
    attributeInfo.put("roomInfo",roomInfo.toHashMap());
    currentClient.createConversation(memberIds, name,attributeInfo, false,true, new AVIMConversationCreatedCallback(){
      @Override
      public void done(AVIMConversation cov, AVIMException e)  {
        if(cov != null){
          System.out.println("成功");
          // On success JS gets the new conversation's map, built with no message so content, at
          // and from come from its last message or the defaults.
          callback.invoke(RNMessageModule.returnRNObject(cov,null),false);

        }else{
          System.out.println("失败");
          // cov is null here, so returnRNObject yields an empty map.
          callback.invoke(RNMessageModule.returnRNObject(cov,null),true);

        }
      }
    });

  }

  @SuppressWarnings({ "unchecked", "unused" })
  private Map<String, Object> getStringMap(Map<String, Object> paramMap) {
    Map<String, Object> m = new HashMap<String, Object>();

    for(String k:paramMap.keySet()){
        if( paramMap.get(k)==null||paramMap.get(k)==""
                ||paramMap.get(k).equals("")){
          m.put(k, "");
        }else {
          if(paramMap.get(k) instanceof Map){
            m.put(k, getStringMap((Map<String, Object>) paramMap.get(k)));
          }else if( paramMap.get(k) instanceof Integer ||paramMap.get(k) instanceof Long ||paramMap.get(k) instanceof Float ||paramMap.get(k) instanceof Double){
            m.put(k, String.valueOf(((Number)paramMap.get(k)).intValue()));
          } else if(paramMap.get(k) instanceof List){
            List<Object> l = new ArrayList<Object>();
            for(Object o :(List)paramMap.get(k)){
              if(o instanceof Map) {
                l.add(getStringMap((Map<String, Object>) o));
              }else {
                l.add(o);
              };
            }

            m.put(k,l);

          }else {
            m.put(k, String.valueOf(paramMap.get(k)));
          }
        }
    }

    return m;
  }

  //发送接口
  @ReactMethod
  public void sendMessage(int  type ,final String content,final String convId,final Callback callback){

    // A null or empty id returns at once without invoking the callback.
    if (convId == null || convId.isEmpty()){
      return;
    }else {
      final AVIMConversation conversation = currentClient.getConversation(convId);
      if (conversation == null){
        // A conversation the client cannot supply is reported as (false, 10010) rather than as an
        // SDK error code.
        callback.invoke(false,10010);
      }else {
        // 设置消息类型
        Map<String,Object> map =  new HashMap<String,Object>();
        // This type travels in the message attrs and comes back to JS as content._type when
        // returnRNObject or getMessageInfo reads the message's _lcattrs.
        map.put("_type",type);
        AVIMTextMessage textMessage = new AVIMTextMessage();
        textMessage.setText(content);
        textMessage.setAttrs(map);

        String  cid = "";  // 对方的 id
        // Keeps the last member that is not the current client: in a two-member conversation that
        // is the other party, with several others it is the last listed, and with none it stays
        // "".
        for (String id : conversation.getMembers()){
          if (!id.equals(currentClient.getClientId())){
            cid = id;
          }
        }
        // Copied into a final local so the anonymous send callback below can use it as the push
        // channel.
        final  String channel  = cid;
        conversation.sendMessage(textMessage,new AVIMConversationCallback(){
          @Override
          public void done(AVIMException e){
            if (e != null) {
              // Nothing was delivered, so no push is sent, and JS gets the error code.
              callback.invoke(false, e.getCode());
              return;
            }
            // 推送消息
            String pushContent = content;
            //消息大于30字符 自动推送消息自动修改成“您有新的消息，请注意查收”
            if (pushContent.length() > 30) {
              // E.g. a 31-character message is pushed as this fixed notice, while a 30-character
              // one is pushed verbatim.
              pushContent = "您有新的消息，请注意查收";
            }
            //channel用于标识消息接收人是谁
            AVQuery<AVInstallation> pushquery = AVInstallation.getQuery();
            // Targets installations whose channels include the recipient id chosen above, on both
            // Android and iOS.
            pushquery.whereEqualTo("channels", channel);
            AVPush push = new AVPush();
            push.setQuery(pushquery);
            push.setMessage(pushContent);
            push.setPushToAndroid(true);
            push.setPushToIOS(true);
            // The push outcome is only logged; the callback below runs right after subscribing,
            // without waiting for the push.
            push.sendInBackground().subscribe(new Observer<JSONObject>() {
              public void onSubscribe(Disposable disposable) {}
              public void onNext(JSONObject object) {
                System.out.println("推送成功"+object);
              }
              public void onError(Throwable throwable) {
                System.out.println("推送失败，错误信息：" + throwable.getMessage());
              }
              public void onComplete() {
                }
            });
            // JS learns the message was sent even if the push later fails.
            callback.invoke(true,false);
          }

        });
      }
    }
  }

  // 查找会话
  @ReactMethod
  public void findConversationsWithCallback(final Callback callback){
    AVIMConversationsQuery query = currentClient.getConversationsQuery();
    // Tries the network first and falls back to the local cache when the request fails.
    query.setQueryPolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    // Refreshed last messages let returnRNObject fill content, at and from for each conversation.
    query.setWithLastMessagesRefreshed(true);
    query.findInBackground(new AVIMConversationQueryCallback() {
      @Override
      public void done(List<AVIMConversation> convs, AVIMException e) {
            // A failed query and an empty result both reach JS as an empty array with error true.
            if (convs != null && convs.size() != 0) {
              WritableArray array   = Arguments.createArray();
              for (int i = 0 ; i < convs.size(); i++){
                AVIMConversation convers = convs.get(i);
                WritableMap convsObject   = Arguments.createMap();
                // A null entry stays an empty map and is still pushed, keeping one array slot per
                // conversation.
                if (convers != null){
                  convsObject =  returnRNObject(convers,null);
                }
                if (convsObject != null){
                  array.pushMap(convsObject);
                }
              }
              callback.invoke(array,false);
            }else{
              callback.invoke(Arguments.createArray(),true);
            }
      }
    });
  }

  //查询历史聊天记录
  @ReactMethod
  public void queryConversationId(final String conversationId,final String messageId,final double timestamp, final int limit,final Callback callback){
    // Loads every conversation of the client and then picks the one whose id matches; if none
    // matches, the callback is never invoked.
    AVIMConversationsQuery queryCon = currentClient.getConversationsQuery();
    queryCon.setQueryPolicy(AVQuery.CachePolicy.NETWORK_ELSE_CACHE);
    // 返回的会话列表里面包含最新的一条消息
    queryCon.setWithLastMessagesRefreshed(true);
    queryCon.findInBackground(new AVIMConversationQueryCallback() {
      @Override
      public void done(List<AVIMConversation> convs, AVIMException convError) {
        // A null list means the query failed, so the error code is not read.
        if (convs == null) {
          // The query failed.
          callback.invoke(Arguments.createArray(), true);
          return;
        }
        // Only the first conversation with the matching id is queried, because the loop breaks
        // after it.
        for(final AVIMConversation conv : convs){
          if( conv.getConversationId().equals(conversationId)) {
            // With no messageId the newest limit messages are loaded, e.g. limit 20 asks for the
            // last 20.
            if (messageId == null||messageId.isEmpty()){
              conv.queryMessages(limit, new AVIMMessagesQueryCallback() {
                @Override
                public void done(List<AVIMMessage> listMsg, AVIMException e) {
                  WritableArray messageArray = Arguments.createArray();
                  // A null list means the message query failed, so JS gets an empty array with
                  // error true.
                  if (listMsg == null) {
                    callback.invoke(messageArray, true);
                    return;
                  }
                  if (listMsg.size() > 0) {
                    for (AVIMMessage message : listMsg) {
                      WritableMap mapMsg = getMessageInfo( conv, message);
                      if(mapMsg != null) {
                        messageArray.pushMap(mapMsg);
                      }
                    }

                  }
                  callback.invoke(messageArray,false);
                }
              });
            }else{
              // With a messageId, this pages back `limit` messages from that message and timestamp.
              conv.queryMessages(messageId, (long) timestamp,limit, new AVIMMessagesQueryCallback() {
                        @Override
                        public void done(List<AVIMMessage> listMsg, AVIMException e) {
                          WritableArray messageArray = Arguments.createArray();
                          if (listMsg == null) {
                            callback.invoke(messageArray, true);
                            return;
                          }
                          for (AVIMMessage message : listMsg) {
                            WritableMap mapMsg = getMessageInfo( conv, message);
                            messageArray.pushMap(mapMsg);
                          }
                          callback.invoke(messageArray,false);
                        }
                      }
              );
            }
            // Stops the search once the matching conversation has started its query.
            break;
          }
        }
      }
    });

  }
  private Map<String, Object> getAllMessageInfo(AVIMMessage message,AVIMConversation conv){
    Map<String,Object> map = new HashMap<String,Object>();
    map.put("messageId",message.getMessageId());
    map.put("sendTimestamp",message.getTimestamp());//类型：Long 消息发送的时间戳。
    map.put("deliveredTimestamp",message.getDeliveredAt());//类型：Long 消息推送的时间戳，即成功发送到用户设备上的时间。
    map.put("readTimestamp",message.getReadAt());//类型：Long 消息被读的时间戳。
    map.put("content",message.getContent() == null ? "" : getStringToMap(message.getContent()));//类型：String 消息内容。
    map.put("status",message.getMessageStatus());

    map.put("from",message.getFrom());
    map.put("ioType", message.getMessageIOType());

    map.put("roomInfo",conv.get("roomInfo") != null ? conv.getAttribute("roomInfo"):null);
    map.put("unreadMessagesCount",String.valueOf(conv.getUnreadMessagesCount()));

    return map;
  }
  /**
   * Splits on commas, then each piece on colons, keeping parts 0 and 1 as key and value: "a:1,b:2"
   * gives {a:"1", b:"2"}. Each piece needs a colon, or reading index 1 throws
   * ArrayIndexOutOfBoundsException.
   */
  public static Map<String, Object> getStringToMap(String str){

    //根据逗号截取字符串数组
    String[] str1 = str.split(",");
    //创建Map对象
    Map<String, Object> map = new HashMap<>();
    //循环加入map集合
    for (int i = 0; i < str1.length; i++) {
      //根据":"截取字符串数组
      String[] str2 = str1[i].split(":");
      //str2[0]为KEY,str2[1]为值
      map.put(str2[0], str2[1]);
    }
    return map;
  }


  // 获取指定会话，conversationId
  @ReactMethod
  public void getConversationById(final String conversationId, final Callback callback){
    // Failure is reported as (false, true), with no conversation map.
    AVIMConversation conversation = currentClient.getConversation(conversationId);
    if (conversation != null) {
      callback.invoke(returnRNObject(conversation, null),false);
    }else {
      //获取会话失败
      callback.invoke(false, true);
    }
  }

  // 读取消息，参数 conversationId 读取对应的消息。
  @ReactMethod
  public void readInBackground(String conversationId,final Callback callback){
    AVIMConversation conversation = currentClient.getConversation(conversationId);
    if (conversation != null) {
      //读取成功 标记消息已读 未读置零。
      conversation.read();
      callback.invoke(true,false);
    }else{
      callback.invoke(false,true);
    }
  }

  /**
   * Builds one message's map for JS together with its conversation's unread count and roomInfo.
   * Gson parses the JSON content into a Map whose numbers are Doubles, which is why _lctype and
   * _type are cast from Double and truncated to int, e.g. 1.0 gives 1.
   */
  private WritableMap getMessageInfo(AVIMConversation conv, AVIMMessage message){

    WritableMap mapConv   = Arguments.createMap();

    mapConv.putInt("unreadCount",conv.getUnreadMessagesCount());
    // roomInfo is read first with get and then with getAttribute; either source goes through
    // getWritableMap, and absence becomes an explicit null.
    Object roomInfo = conv.get("roomInfo");
    if(roomInfo == null){
      roomInfo=conv.getAttribute("roomInfo");
      if(roomInfo==null){
        mapConv.putNull("roomInfo");
      }else{
        Map<String,Object> map =(Map<String,Object>)roomInfo;
        WritableMap writableMap = getWritableMap(map);
        mapConv.putMap("roomInfo",writableMap);
      }
    }else{
      Map<String,Object> map =(Map<String,Object>)roomInfo;
      WritableMap writableMap = getWritableMap(map);
      mapConv.putMap("roomInfo",writableMap);
    }

    if(message != null){
      Gson gson = new Gson();
      Map<String,Object> mapMsg = gson.fromJson(message.getContent(),Map.class);
      if(mapMsg != null){
        WritableMap writableMap  = Arguments.createMap();
        // The content JSON must hold _lctext and _lctype; a missing key makes toString or the
        // Double cast fail.
        writableMap.putString("_lctext",mapMsg.get("_lctext").toString());
        writableMap.putInt("_lctype",((Double)mapMsg.get("_lctype")).intValue());
        Map<String,Object> mapLcattrs =(Map<String,Object>)mapMsg.get("_lcattrs");
        if (mapLcattrs!= null){
          writableMap.putInt("_type",((Double)mapLcattrs.get("_type")).intValue());
        }
        mapConv.putMap("content",writableMap);
      }
      mapConv.putString("from",message.getFrom());
      // Millisecond timestamps are sent as doubles, since a WritableMap has no long type.
      mapConv.putDouble("deliveredTimestamp",message.getDeliveredAt());
      mapConv.putDouble("readTimestamp",message.getReadAt());
      mapConv.putDouble("sendTimestamp",message.getTimestamp());
      int status = 0;
      switch (message.getMessageStatus())
      {
        case AVIMMessageStatusSending:
          status = 1;
          break;
        case AVIMMessageStatusSent:
          status = 2;
          break;
        case AVIMMessageStatusReceipt:
          status = 3;
          break;
        case AVIMMessageStatusFailed:
          status = 4;
          break;
        case AVIMMessageStatusRecalled:
          status = 5;
          break;
        default:
          break;

      };
      mapConv.putInt("status",status);//1 发送中 2 已发送 3 已送达 4 发送失败 5 已撤回，其余为 0
      // Any IO type other than outgoing counts as incoming: outgoing messages get 2, all others 1.
      int ioType = 1;
      switch (message.getMessageIOType())
      {
        case AVIMMessageIOTypeOut:
          ioType = 2;
          break;
        default:
          break;
      };
      mapConv.putInt("ioType",ioType);
      mapConv.putString("messageId",message.getMessageId());
      mapConv.putInt("unreadMessagesCount",conv.getUnreadMessagesCount());
    }

    return mapConv;
  }

  //将AVIMConversation 对象转成 WritableMap
  public static WritableMap returnRNObject(AVIMConversation conv,AVIMMessage messageChat){

    WritableMap mapConv   = Arguments.createMap();
    if (conv != null){

      mapConv.putString("conversationId",conv.getConversationId());
      mapConv.putString("name",conv.getName());
      if (conv.getLastMessage()!= null && conv.getLastMessage().getContent() != null){
        Gson gson = new Gson();
        Map<String,Object> map = gson.fromJson(conv.getLastMessage().getContent(),Map.class);

        if(map != null){
          WritableMap writableMap  = Arguments.createMap();
          writableMap.putString("_lctext",map.get("_lctext").toString());
          writableMap.putInt("_lctype",((Double)map.get("_lctype")).intValue());
          Map<String,Object> mapLcattrs =(Map<String,Object>)map.get("_lcattrs");
          if (mapLcattrs!= null){
            writableMap.putInt("_type",((Double)mapLcattrs.get("_type")).intValue());
          }
          mapConv.putMap("content",writableMap);
        }
        // The last message's time is formatted as yyyy-MM-dd HH:mm:ss in the device's default time
        // zone.
        SimpleDateFormat  sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long time = conv.getLastMessage().getTimestamp();

        String dateStr = sdformat.format(new Date(time));
        if (dateStr.equals("0"))dateStr = "";
        mapConv.putString("at",dateStr);
        mapConv.putString("from",conv.getLastMessage().getFrom());
      }else{
        WritableMap writableMap  = Arguments.createMap();
        // Without last-message content, content holds only _type 1.
        writableMap.putInt("_type",1);
        mapConv.putMap("content",writableMap);
        // This fallback at is the raw millisecond count as a string, e.g. 1500 becomes "1500", and
        // a zero time becomes "".
        String  time = String.valueOf(conv.getLastDeliveredAt());
        if (time.equals("0"))time = "";
        mapConv.putString("at",time);
        mapConv.putString("from","");
      }
      mapConv.putInt("unreadCount",conv.getUnreadMessagesCount());
      Object roomInfo = conv.get("roomInfo");
      if(roomInfo == null){
        roomInfo=conv.getAttribute("roomInfo");
        if(roomInfo==null){
          mapConv.putNull("roomInfo");
        }else{
          Map<String,Object> map =(Map<String,Object>)roomInfo;
          WritableMap writableMap = getWritableMap(map);
          mapConv.putMap("roomInfo",writableMap);
        }
      }else{
        Map<String,Object> map =(Map<String,Object>)roomInfo;
        WritableMap writableMap = getWritableMap(map);
        mapConv.putMap("roomInfo",writableMap);
      }

      // Passed only by getJSModule for incoming messages; the other callers pass null and keep the
      // last-message fields.
      if(messageChat != null){
        Gson gson = new Gson();
        Map<String,Object> mapMsg = gson.fromJson(messageChat.getContent(),Map.class);
        if(mapMsg != null){
          WritableMap writableMap  = Arguments.createMap();
          writableMap.putString("_lctext",mapMsg.get("_lctext").toString());
          writableMap.putInt("_lctype",((Double)mapMsg.get("_lctype")).intValue());
          Map<String,Object> mapLcattrs =(Map<String,Object>)mapMsg.get("_lcattrs");
          if (mapLcattrs!= null){
            writableMap.putInt("_type",((Double)mapLcattrs.get("_type")).intValue());
          }
          mapConv.putMap("content",writableMap);
        }
        SimpleDateFormat  sdformat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Prefers the delivery time and falls back to the send timestamp when delivery is 0 or
        // negative.
        long time = messageChat.getDeliveredAt();
        if (time <=0){
          time = messageChat.getTimestamp();
        }
        String dateStr = sdformat.format(new Date(time));
        if (dateStr.equals("0"))dateStr = "";
        mapConv.putString("at",dateStr);
        mapConv.putString("from",messageChat.getFrom());
      }
    }
    return mapConv;
  }


  /**
   * Values must be null, a Map, a Number, a Boolean, a List or a String. Numbers other than Integer
   * (Long, Double, the BigDecimal of a decimal in the server's JSON) are truncated to int, e.g. 2.7
   * becomes 2. Any other type fails the String cast.
   */
  public static WritableMap getWritableMap(Map<String, Object> paramMap){
    // Walks the keys once, converting each value by type, so nested maps and lists keep their
    // shape in JS.
    WritableMap writableMap  = Arguments.createMap();
    Iterator<String> it = paramMap.keySet().iterator();
    while(it.hasNext())
    {
      String key = it.next();
      if (paramMap.get(key) == null) {
        writableMap.putNull(key);
      }else{
        if(paramMap.get(key) instanceof Map ){
          // Nested maps recurse, so a roomInfo of any depth is converted.
          writableMap.putMap(key,getWritableMap((Map) paramMap.get(key)));
        }else {
          if(paramMap.get(key) instanceof Integer){
            writableMap.putInt(key,(Integer)paramMap.get(key));
          }else if(paramMap.get(key) instanceof Number){
            writableMap.putInt(key,((Number)paramMap.get(key)).intValue());
          }else if(paramMap.get(key) instanceof Boolean){
            writableMap.putBoolean(key,(Boolean)paramMap.get(key));
          }else if(paramMap.get(key) instanceof List){
            // Lists go through makeNativeArray, which does its own element conversion rather than
            // this method's.
            writableMap.putArray(key,Arguments.makeNativeArray((List) paramMap.get(key)));
          }else{
            writableMap.putString(key,(String)paramMap.get(key));
          }
        }
      }
    }
    return writableMap;
  }

  // 将时间戳格式化成指定日期
  public static String stampToDate(long time){
    // A new formatter per call keeps SimpleDateFormat, which is not thread-safe, from being shared
    // between threads.
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    return simpleDateFormat.format(new Date(time));
  }

  // 将对象转换成Map
  private Map ClassToMap(Object obj){
    Map map = new HashMap<>();
    Field[] fields = obj.getClass().getDeclaredFields();
    for (Field field : fields) {
      field.setAccessible(true);
      try {
        map.put(field.getName(), field.get(obj));
      } catch (Exception e){

      }
    }
    return map;

  }

}
