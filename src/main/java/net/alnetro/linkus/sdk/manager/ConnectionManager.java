/*
 * Holds one static XMPP connection and exposes it to the rest of the SDK, with a check that it is
 * connected and authenticated before use. init must run first: it sets global Smack timeouts,
 * registers the custom IQ and extension providers, builds the configuration and connection, and
 * attaches a ping-failure handler and a SASL-failure listener. login drops any old session,
 * reconnects and authenticates. Each failure becomes a LinkusException that is thrown and also
 * passed to the registered error listeners, while success notifies the success listeners with the
 * uid and starts periodic pings. The connection and configuration are static and shared by every
 * instance and by the static send helpers, while the listener lists and the ping manager belong to
 * each instance.
 */
package net.alnetro.linkus.sdk.manager;

import android.content.Context;
import android.text.TextUtils;

import net.alnetro.linkus.sdk.LinkusException;
import net.alnetro.linkus.sdk.LinkusLogger;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQ;
import net.alnetro.linkus.sdk.cwmprpc.CwmprpcIQProvider;
import net.alnetro.linkus.sdk.listener.ErrorListener;
import net.alnetro.linkus.sdk.listener.SuccessListener;
import net.alnetro.linkus.sdk.listener.util.ErrorListenerList;
import net.alnetro.linkus.sdk.listener.util.SuccessListenerList;
import net.alnetro.linkus.sdk.webrtc.WebRTCExtendProvider;

import org.jivesoftware.smack.AndroidConnectionConfiguration;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.PacketCollector;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.Roster;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.android.debug.AndroidDebugger;
import org.jivesoftware.smack.filter.PacketIDFilter;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.sasl.SASLMechanism;
import org.jivesoftware.smackx.ping.PingFailedListener;
import org.jivesoftware.smackx.ping.PingManager;

/**
 * XMPP连接管理器
 *
 */
public final class ConnectionManager {

    private static LinkusLogger logger = LinkusLogger.getLogger(ConnectionManager.class.getSimpleName());

    private static final Integer port = 5222;
    protected static String host = "xmpp.vendor.example";

    /**
     * Null until init runs, and replaced by each later init call, so every user of this class
     * works on the connection from the most recent init.
     */
    private static XMPPConnection connection; // XMPP连接对象
    private static AndroidConnectionConfiguration connectionConfiguration; // XMPP连接配置
    /**
     * Set only in init, so getServerTimestamp and login need init to have run first.
     */
    private PingManager pingManager;

    /**
     * True only while login runs, because its finally block resets it; callers read it through
     * isLogining.
     */
    private static boolean logining = false;

    // 登录监听器
    private SuccessListenerList<String> loginSuccessListeners;
    private ErrorListenerList loginErrorListeners;

    /**
     * ping失败时执行
     *
     */
    private PingFailedListener pingFailedListener = new PingFailedListener() {

        @Override
        public void pingFailed() {
            // Passing null makes closeConnectionAndInvoke disconnect without an unavailable
            // presence carrying a status, and nothing happens if the connection is already closed.
            logger.e("Ping failed。。。。");

            // 关闭连接，并通知监听器
            closeConnectionAndInvoke(null);
        }
    };

    private PacketListener packetListener = new PacketListener() {

        @Override
        public void processPacket(Packet packet) {
            // The cast holds because init registers this listener with a PacketTypeFilter for
            // SASLMechanism.Failure; only the kickout condition reaches the error listeners, and
            // any other condition is ignored here.
            String condition = ((SASLMechanism.Failure) packet).getCondition();
            if ("kickout".equals(condition)) {
                if (loginErrorListeners != null) {
                    loginErrorListeners.notfiyOnError(new LinkusException(-1009));
                }
            }
        }
    };

    /**
     * The lists are created here rather than in init, so listeners can be added before init or
     * login.
     */
    public ConnectionManager() {
        loginSuccessListeners = new SuccessListenerList<String>();
        loginErrorListeners = new ErrorListenerList();
    }

    /**
     * Calling init again builds a new connection and ping manager and reattaches both listeners;
     * listeners added through addConnectionListener stay on the old connection.
     */
    public final void init(Context context, boolean debugEnabled) {
        // 加载Openfire设置

        // 设置超时时间（20秒）
        SmackConfiguration.setPacketReplyTimeout(20 * 1000);

        // ping包间隔时间（20秒）
        SmackConfiguration.setDefaultPingInterval(20);

        // 打开/关闭XMPP日志打印
        XMPPConnection.DEBUG_ENABLED = debugEnabled;
        AndroidDebugger.printInterpreted = debugEnabled;

        // 自定义CWMP比如IQ设置
        ProviderManager providerManager = ProviderManager.getInstance();
        // Queries in this namespace are parsed into CwmprpcIQ, which sendPacket and
        // sendPacketForResponse refuse to send.
        providerManager.addIQProvider("query", "jabber:iq:cwmprpc", new CwmprpcIQProvider());

        // 自定义Webrtc扩展
        providerManager.addExtensionProvider("webrtc", "http://webrtc.org/xmpp", new WebRTCExtendProvider());

        /*
         * 创建连接配置对象
         */
        connectionConfiguration = new AndroidConnectionConfiguration(host, port, "vendor.example");

        // 语言程式码
        connectionConfiguration.setLang(context.getResources().getConfiguration().locale.toString());

        // 设置是否开启Debug
        connectionConfiguration.setDebuggerEnabled(debugEnabled);

        // 支持SASL认证
        connectionConfiguration.setSASLAuthenticationEnabled(true);

        // 设置安保模式
        connectionConfiguration.setSecurityMode(ConnectionConfiguration.SecurityMode.required);

        // 是否允许重新连接
        connectionConfiguration.setReconnectionAllowed(false);

        // 发送上线状态
        connectionConfiguration.setSendPresence(true);

        // This is a global Roster setting, so it also applies to connections created elsewhere in
        // the process.
        Roster.setDefaultSubscriptionMode(Roster.SubscriptionMode.manual);

        // 创建openfire连接对象
        connection = new XMPPConnection(connectionConfiguration);

        // Pings are sent every 20 seconds, as set above, and a failed ping triggers
        // pingFailedListener.
        pingManager = PingManager.getInstanceFor(connection);

        // 监听pingfailed事件
        pingManager.registerPingFailedListener(pingFailedListener);

        connection.addPacketListener(packetListener, new PacketTypeFilter(SASLMechanism.Failure.class));
    }

    /**
     * Like getUid and getPassword, this throws the same codes as getAuthenticatedConnection when
     * the connection is missing, closed or unauthenticated.
     */
    public final String getToken() throws LinkusException {
        return getAuthenticatedConnection().getToken();
    }

    public final String getUid() throws LinkusException {
        return getAuthenticatedConnection().getUid();
    }

    public final String getPassword() throws LinkusException {
        return getAuthenticatedConnection().getPassword();
    }

    /**
     * No state check here; before init the static connection is null.
     */
    public final String getServiceName() {
        return connection.getServiceName();
    }

    public final long getServerTimestamp() {
        return pingManager.getServerTimestamp();
    }

    /**
     * The checks run in order, so a closed connection reports -1012 even though it is also
     * unauthenticated, and -1013 means connected but not logged in.
     */
    protected static XMPPConnection getAuthenticatedConnection() throws LinkusException {
        if (connection == null) {
            throw new LinkusException(-1005);
        }

        if (!connection.isConnected()) {
            throw new LinkusException(-1012);
        }

        if (!connection.isAuthenticated()) {
            throw new LinkusException(-1013);
        }

        return connection;
    }

    protected static XMPPConnection getConnection() {
        return connection;
    }

    /**
     * When userStatus is given, an unavailable presence with that status and priority -1 is sent
     * as part of the disconnect. A null or closed connection makes this a no-op.
     */
    public final void closeConnectionAndInvoke(String userStatus) {
        if (connection != null && connection.isConnected()) {
            if (userStatus != null) {
                Presence offlinePres = new Presence(Presence.Type.unavailable, userStatus, -1, null);
                connection.disconnect(offlinePres);
            } else {
                connection.disconnect();
            }
        }
    }

    /**
     * 登录XMPP连接
     *
     */
    public final synchronized boolean login(String uid, String pwd) throws LinkusException {
        // The outer catch hands every throwable to rethrow, so errors leave unchanged.
        try {
            // The method is synchronized on the instance, so two logins on the same manager cannot
            // overlap.
            logining = true;
            try {
                // Empty credentials are rejected before any network work, and the LinkusException
                // catch below logs the error and rethrows it.
                if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(pwd)) {
                    LinkusException error = new LinkusException(-1007);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                }

                if (connection != null) {
                    // Disconnecting first ends any earlier session, and clearing the roster cache
                    // keeps the old account's entries from surviving into the new login.
                    connection.disconnect();

                    connection.getRoster().clearCache();

                    connection.connect();

                    // The guard avoids the IllegalStateException that login raises on an already
                    // authenticated connection.
                    if (!connection.isAuthenticated()) {
                        connection.login(uid, pwd, "AndroidPhone");
                    }

                } else {
                    LinkusException error = new LinkusException(-1005);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                }

                loginSuccessListeners.notfiyOnSuccess(connection.getUid());

                // 启用ping机制
                pingManager.maybeSchedulePingServerTask();

                return true;
            } catch (LinkusException e) {
                logger.e(e);
                throw e;
            } catch (XMPPException e) {
                logger.e(e);

                // With no XMPPError the code stays 0 and the message check decides, for example:
                // 503 gives -1012, 409 gives -1008, and no error with a "No response" message also
                // gives -1012.
                int code = 0;
                XMPPError xmppError = e.getXMPPError();
                if (xmppError != null) {
                    code = xmppError.getCode();
                }

                if (code == 401) {
                    LinkusException error = new LinkusException(-1007);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                } else if (code == 502 || code == 503 || code == 504) {
                    LinkusException error = new LinkusException(-1012);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                } else if (code == 409) { // 服务器冲突
                    LinkusException error = new LinkusException(-1008);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                } else if (e.getMessage() != null && e.getMessage().contains("No response")) {
                    LinkusException error = new LinkusException(-1012);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                } else {
                    LinkusException error = new LinkusException(-1007);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                }
            } catch (IllegalStateException e) {
                logger.e(e);
                // Only this exact message counts as success, and it returns true without notifying
                // the success listeners or scheduling pings.
                if (!"Already logged in to server.".equals(e.getMessage())) {
                    LinkusException error = new LinkusException(-1000, e);
                    loginErrorListeners.notfiyOnError(error);
                    throw error;
                } else { // 如果已经登录，返回true
                    return true;
                }
            } catch (Exception e) {
                logger.e(e);
                LinkusException error = new LinkusException(-1000, e);
                loginErrorListeners.notfiyOnError(error);
                throw error;
            } finally {
                logining = false;
            }
        } catch (Throwable thrown) {
            // Every throwable leaves unchanged, including checked ones the method does not
            // declare.
            throw rethrow(thrown);
        }
    }

    public static synchronized boolean isLogining() {
        return logining;
    }

    /**
     * Any failure of the auth check simply means false; no listener is notified.
     */
    public final boolean isLogin() {
        boolean ret = false;
        try {
            getAuthenticatedConnection();
            ret = true;
        } catch (LinkusException e) {
        }
        return ret;
    }

    @Override
    protected final void finalize() throws Throwable {
        // Unregistering stops a manager that is no longer used from being called on ping failure.
        if (pingManager != null) {
            pingManager.unregisterPingFailedListener(pingFailedListener);
        }

        super.finalize();
    }

    /*
     * Connection Listeners
     */

    /**
     * 添加登录成功监听器
     *
     */
    public final void addLoginSuccessListener(final SuccessListener<String> listener) {
        loginSuccessListeners.add(listener);

        logger.i("loginListeners size: " + loginSuccessListeners.size());
    }

    /**
     * 移除登录成功监听器
     *
     */
    public final void removeLoginSuccessListener(final SuccessListener<String> listener) {
        loginSuccessListeners.remove(listener);
    }

    /**
     * 添加登录异常通知监听器<br>
     * <strong>该方法只会调用onError方法通言</strong>
     *
     */
    public final void addLoginErrorListener(final ErrorListener listener) {
        try {
            // Null and duplicate listeners are skipped, unlike addLoginSuccessListener, which adds
            // whatever it gets.
            if (loginErrorListeners != null && listener != null && !loginErrorListeners.contains(listener)) {
                this.loginErrorListeners.add(listener);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 移除登录异常通知监听器
     *
     */
    public final void removeLoginErrorListener(final ErrorListener listener) {
        try {
            if (loginErrorListeners != null && listener != null && loginErrorListeners.contains(listener)) {
                loginErrorListeners.remove(listener);
            }
        } catch (Exception e) {
            logger.e(e);
        }
    }

    /**
     * 返回登录成功通知监听器列表
     *
     */
    public final SuccessListenerList<String> getOnLoginSuccessListeners() {
        return loginSuccessListeners;
    }

    /**
     * 返回登录失败通知监听器列表
     *
     */
    public final ErrorListenerList getOnLoginErrorListeners() {
        return loginErrorListeners;
    }

    /**
     * The collector is created before sending so a quick reply cannot be missed, and the wait
     * lasts up to the packet reply timeout (20 s after init).
     */
    public static Packet sendPacketForResponse(final Packet packet) throws LinkusException {
        if (packet instanceof CwmprpcIQ) {
            throw new IllegalArgumentException("Please Call DeviceManager.sendCwmprpcIQ() To Send CwmprpcIQ");
        }

        // Filter
        PacketIDFilter packetIdFilter = new PacketIDFilter(packet.getPacketID());

        // Create PacketCollector
        PacketCollector packetCollector = getAuthenticatedConnection().createPacketCollector(packetIdFilter);

        getAuthenticatedConnection().sendPacket(packet);

        Packet response = packetCollector.nextResult(SmackConfiguration.getPacketReplyTimeout());

        // Stop queuing results
        packetCollector.cancel();

        // A timeout gives -1014, and an error reply is rethrown with its own XMPP code, such as
        // 404.
        if (response == null) {
            logger.w("No response from server on status set.");
            throw new LinkusException(-1014);
        }

        if (response.getError() != null) {
            logger.w("response error : " + response.getError().getMessage());
            throw new LinkusException(response.getError().getCode());
        }

        return response;
    }

    /**
     * Sends without waiting for a reply and throws only if the connection is unusable.
     */
    public static void sendPacket(final Packet packet) throws LinkusException {
        if (packet instanceof CwmprpcIQ) {
            throw new IllegalArgumentException("Please Call DeviceManager.sendCwmprpcIQ To Send CwmprpcIQ");
        }

        getAuthenticatedConnection().sendPacket(packet);
    }

    /**
     * Listeners attach to the current connection only, and before init this fails on the null
     * connection.
     */
    public final void addConnectionListener(ConnectionListener connectionListener) {
        connection.addConnectionListener(connectionListener);
    }

    public final void removeConnectionListener(ConnectionListener connectionListener) {
        connection.removeConnectionListener(connectionListener);
    }

    // 不声明受检异常而原样抛出
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is inferred as an unchecked type at the call site and the cast is erased, so the
        // original throwable propagates as is.
        throw (T) thrown;
    }

}
