// Stand-in for the Rong IM client SDK's client (small working replacement): init starts RLog;
// connect signs in with a token the in-process IMServer issued; sending, history, conversations and
// unread counts go to that server. Results and received messages are posted to the main looper, as
// an Android SDK answers on the UI thread; the native layer (NativeClient) logs connect, disconnect
// (connection lines) and sends (other lines) in the "tag;;;action;;;code" form RLog parses.
package io.rong.imlib;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import io.rong.common.RLog;
import io.rong.imlib.model.Conversation;
import io.rong.imlib.model.Message;
import io.rong.imlib.model.MessageContent;

import java.util.List;
import java.util.UUID;
import java.util.function.Function;

public class RongIMClient {

    public enum ErrorCode {
        CLIENT_NOT_INIT(1), NOT_CONNECTED(2), TOKEN_INCORRECT(3);

        final int code;

        ErrorCode(int code) {
            this.code = code;
        }
    }

    public abstract static class ResultCallback<T> {
        public abstract void onSuccess(T t);

        public abstract void onError(ErrorCode errorCode);
    }

    public abstract static class ConnectCallback extends ResultCallback<String> {
        public abstract void onTokenIncorrect();
    }

    public abstract static class SendMessageCallback {
        public abstract void onSuccess(Integer messageId);

        public abstract void onError(Integer messageId, ErrorCode errorCode);
    }

    public interface OnReceiveMessageListener {
        /** left: how many messages of the same batch are still to come (always 0 here). */
        boolean onReceived(Message message, int left);
    }

    public interface RCLogInfoListener {
        void onRCLogInfoOccurred(String info);
    }

    private static volatile RongIMClient sInstance;
    private static volatile OnReceiveMessageListener sReceiveListener;

    private volatile String userId;

    /** Creates the one client and starts RLog. The in-process server serves only this app, so the
     * app key is its package name; the device id is made once per install. */
    public static void init(Context context) {
        Context app = context.getApplicationContext();
        synchronized (RongIMClient.class) {
            if (sInstance == null) {
                sInstance = new RongIMClient();
            }
        }
        SharedPreferences prefs = app.getSharedPreferences("IMClient", Context.MODE_PRIVATE);
        String deviceId = prefs.getString("deviceId", null);
        if (deviceId == null) {
            deviceId = UUID.randomUUID().toString();
            prefs.edit().putString("deviceId", deviceId).apply();
        }
        NativeClient.getInstance().init(app.getPackageName(), deviceId);
        RLog.init(app);
    }

    public static RongIMClient getInstance() {
        return sInstance;
    }

    /** Requests navigation (which renews RLog's navigation time), then signs in with the token. */
    public static void connect(String token, final ConnectCallback callback) {
        final RongIMClient client = sInstance;
        if (client == null) {
            post(() -> callback.onError(ErrorCode.CLIENT_NOT_INIT));
            return;
        }
        client.leave();
        RLog.refreshLastRequestNaviTime();
        final String user = IMServer.userOf(token);
        NativeClient nativeClient = NativeClient.getInstance();
        if (user == null) {
            nativeClient.log("P-more-C;;;connect;;;" + ErrorCode.TOKEN_INCORRECT.code + ";;;token incorrect", true);
            post(callback::onTokenIncorrect);
            return;
        }
        nativeClient.setToken(token);
        client.userId = user;
        IMServer.attach(user, client);
        nativeClient.log("P-code-C;;;connect;;;0", true);
        post(() -> callback.onSuccess(user));
    }

    public static void setOnReceiveMessageListener(OnReceiveMessageListener listener) {
        sReceiveListener = listener;
    }

    public void disconnect() {
        if (leave()) {
            NativeClient.getInstance().log("P-reason-C;;;disconnect;;;user", true);
        }
    }

    private boolean leave() {
        String user = userId;
        if (user == null) {
            return false;
        }
        IMServer.detach(user, this);
        userId = null;
        return true;
    }

    void deliver(final Message message) {
        final OnReceiveMessageListener listener = sReceiveListener;
        if (listener != null) {
            post(() -> listener.onReceived(message, 0));
        }
    }

    /** Sends as the connected user; there is no push service here, so pushContent and pushData go unused. */
    public void sendMessage(Conversation.ConversationType type, String targetId, MessageContent content,
            String pushContent, String pushData, final SendMessageCallback callback,
            final ResultCallback<Message> resultCallback) {
        String user = userId;
        if (user == null) {
            NativeClient.getInstance().log("P-code-C;;;send;;;" + ErrorCode.NOT_CONNECTED.code, false);
            if (callback != null) {
                post(() -> callback.onError(-1, ErrorCode.NOT_CONNECTED));
            }
            if (resultCallback != null) {
                post(() -> resultCallback.onError(ErrorCode.NOT_CONNECTED));
            }
            return;
        }
        final IMServer.Record sent = IMServer.send(user, type, targetId, content);
        NativeClient.getInstance().log("P-code-C;;;send;;;0", false);
        if (callback != null) {
            post(() -> callback.onSuccess(sent.id));
        }
        if (resultCallback != null) {
            post(() -> resultCallback.onSuccess(sent.message));
        }
    }

    /** Up to count messages older than oldestMessageId (-1: from the latest), newest first. */
    public void getHistoryMessages(Conversation.ConversationType type, String targetId, int oldestMessageId,
            int count, ResultCallback<List<Message>> callback) {
        answer(callback, user -> IMServer.messages(user, type, targetId, oldestMessageId, count));
    }

    /** The latest count messages, newest first. */
    public void getLatestMessages(Conversation.ConversationType type, String targetId, int count,
            ResultCallback<List<Message>> callback) {
        answer(callback, user -> IMServer.messages(user, type, targetId, -1, count));
    }

    public void getConversationList(ResultCallback<List<Conversation>> callback,
            Conversation.ConversationType... types) {
        answer(callback, user -> IMServer.conversations(user, types));
    }

    /** The conversation, or null when there is none. */
    public void getConversation(Conversation.ConversationType type, String targetId,
            ResultCallback<Conversation> callback) {
        answer(callback, user -> IMServer.conversation(user, type, targetId));
    }

    public void getTotalUnreadCount(ResultCallback<Integer> callback) {
        answer(callback, IMServer::totalUnread);
    }

    public void getUnreadCount(Conversation.ConversationType type, String targetId,
            ResultCallback<Integer> callback) {
        answer(callback, user -> IMServer.unread(user, type, targetId));
    }

    public void clearMessagesUnreadStatus(Conversation.ConversationType type, String targetId,
            ResultCallback<Boolean> callback) {
        answer(callback, user -> IMServer.clearUnread(user, type, targetId));
    }

    public void clearMessages(Conversation.ConversationType type, String targetId,
            ResultCallback<Boolean> callback) {
        answer(callback, user -> IMServer.clearMessages(user, type, targetId));
    }

    public void removeConversation(Conversation.ConversationType type, String targetId,
            ResultCallback<Boolean> callback) {
        answer(callback, user -> IMServer.removeConversation(user, type, targetId));
    }

    /** A log line from a process where RLog did not start; this one process hands it to RLog. */
    public void writeLogFile(String info) {
        RLog.writeFIleInIPC(info);
    }

    private <T> void answer(final ResultCallback<T> callback, Function<String, T> query) {
        String user = userId;
        if (user == null) {
            post(() -> callback.onError(ErrorCode.NOT_CONNECTED));
            return;
        }
        final T result = query.apply(user);
        post(() -> callback.onSuccess(result));
    }

    private static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
