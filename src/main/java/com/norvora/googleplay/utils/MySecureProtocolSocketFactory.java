/*
 * Makes TLS sockets for commons-httpclient from the platform's default SSLSocketFactory. On API 24
 * and later it turns on HTTPS hostname checking for each socket before handing it back. Every
 * createSocket overload passes its socket through checkHost. The overload that takes
 * HttpConnectionParams honours a nonzero connect timeout by creating an unconnected socket,
 * binding it and connecting it itself.
 */
package com.norvora.googleplay.utils;

import android.os.Build;

import org.apache.commons.httpclient.params.HttpConnectionParams;
import org.apache.commons.httpclient.protocol.SecureProtocolSocketFactory;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * https的Socket工廠，使用系統默認的SSL設置，並核對證書上的主機名
 */
public class MySecureProtocolSocketFactory implements SecureProtocolSocketFactory {

    private SSLSocketFactory getFactory() {
        return (SSLSocketFactory) SSLSocketFactory.getDefault();
    }

    /** 握手時核對證書是否屬於所連的主機（API 24起可設） */
    private static Socket checkHost(Socket socket) {
        // Below API 24 the socket is returned unchanged, with no hostname check added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SSLSocket ssl = (SSLSocket) socket;
            SSLParameters params = ssl.getSSLParameters();
            // These parameters must be in place before the handshake. The handshake starts on the
            // first read or write, so setting them right after creation takes effect.
            params.setEndpointIdentificationAlgorithm("HTTPS");
            ssl.setSSLParameters(params);
        }
        return socket;
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
        return checkHost(getFactory().createSocket(socket, host, port, autoClose));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
        return checkHost(getFactory().createSocket(host, port, localAddress, localPort));
    }

    @Override
    public Socket createSocket(String host, int port, InetAddress localAddress, int localPort,
                               HttpConnectionParams params) throws IOException {
        // A null params object or a zero timeout means no connect timeout, so the plain overload
        // is used. A timeout of 5000, for example, instead binds to localAddress and localPort,
        // then waits up to 5000 ms for the connection.
        int timeout = params == null ? 0 : params.getConnectionTimeout();
        if (timeout == 0) {
            return createSocket(host, port, localAddress, localPort);
        }
        Socket socket = checkHost(getFactory().createSocket());
        socket.bind(new InetSocketAddress(localAddress, localPort));
        socket.connect(new InetSocketAddress(host, port), timeout);
        return socket;
    }

    @Override
    public Socket createSocket(String host, int port) throws IOException {
        return checkHost(getFactory().createSocket(host, port));
    }
}
