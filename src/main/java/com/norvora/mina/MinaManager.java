/*
 * Holds one MINA TCP session to the game server, framed as UTF-8 text lines of at most
 * MAX_LINE_LENGTH characters in each direction. connect must succeed before writeToServer is
 * called. Each write stores its Observer in the one shared field, and every line the server sends
 * goes to whichever Observer was stored last, on MINA's I/O thread. closeSession closes the
 * session and disposes of the connector.
 */
package com.norvora.mina;

import org.apache.mina.core.future.ConnectFuture;
import org.apache.mina.core.service.IoHandlerAdapter;
import org.apache.mina.core.session.IoSession;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineCodecFactory;
import org.apache.mina.transport.socket.nio.NioSocketConnector;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Observer;

/**
 * 與遊戲伺服器的MINA長連接：每條消息為一行JSON文本
 */
public class MinaManager {
    private static final long CONNECT_TIMEOUT = 5000;
    // 一行的最大長度，Google登錄的ID token較長
    public static final int MAX_LINE_LENGTH = 64 * 1024;

    private NioSocketConnector connector;
    private IoSession session;
    private Observer observer;

    /**
     * 連接遊戲伺服器
     *
     * @return 超時前連上為true，否則false
     */
    public boolean connect(String host, int port) {
        connector = new NioSocketConnector();
        connector.setConnectTimeoutMillis(CONNECT_TIMEOUT);
        TextLineCodecFactory codec = new TextLineCodecFactory(StandardCharsets.UTF_8);
        // The limit is set on both the decoder and the encoder: 64 * 1024 = 65536.
        codec.setDecoderMaxLineLength(MAX_LINE_LENGTH);
        codec.setEncoderMaxLineLength(MAX_LINE_LENGTH);
        connector.getFilterChain().addLast("codec", new ProtocolCodecFilter(codec));
        connector.setHandler(new IoHandlerAdapter() {
            @Override
            public void messageReceived(IoSession session, Object message) {
                if (observer != null) {
                    // The message is the decoded line as a String; the Observable argument is
                    // always null.
                    observer.update(null, message);
                }
            }
        });
        try {
            ConnectFuture future = connector.connect(new InetSocketAddress(host, port));
            // Blocks the calling thread until the connection is made or fails, for at most
            // CONNECT_TIMEOUT, which is 5000 ms.
            future.awaitUninterruptibly();
            if (future.isConnected()) {
                session = future.getSession();
                return true;
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        // Reached on a timeout, a refused connection or a runtime exception, so the connector's
        // threads are released before returning false.
        connector.dispose();
        return false;
    }

    /**
     * 發送一行消息，伺服器的回覆交給observer的update
     */
    public void writeToServer(String msg, Observer observer) {
        this.observer = observer;
        session.write(msg);
    }

    public void closeSession() {
        if (session != null) {
            session.closeNow();
        }
        connector.dispose();
    }
}
