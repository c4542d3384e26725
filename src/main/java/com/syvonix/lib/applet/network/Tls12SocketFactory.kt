/*
 * Wraps the platform's default TLS socket factory and, on releases before Lollipop, limits each
 * created SSL socket to the TLSv1.2 protocol. Every createSocket overload delegates to the default
 * factory and passes the result through enableTls12. Cipher suite queries go straight to the
 * delegate. On Lollipop and later, sockets come back exactly as the delegate made them.
 */
package com.syvonix.lib.applet.network

import android.os.Build
import java.io.IOException
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory

class Tls12SocketFactory : SSLSocketFactory {
    private val protocols = arrayOf("TLSv1.2")
    private val delegate: SSLSocketFactory

    constructor() : super() {
        // Passing null key managers, trust managers and random source makes the context use the
        // platform defaults for each.
        val sslContext = SSLContext.getInstance("TLS")
        sslContext.init(null, null, null)
        delegate = sslContext.socketFactory
    }

    private fun enableTls12(socket: Socket): Socket {
        // Non-SSL sockets pass through unchanged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP
            && socket is SSLSocket
        ) {
            // This replaces the whole enabled list, so on those releases every other protocol is
            // switched off.
            socket.enabledProtocols = protocols
        }
        return socket
    }

    @Throws(IOException::class)
    override fun createSocket(s: Socket, host: String, port: Int, autoClose: Boolean): Socket {
        return enableTls12(delegate.createSocket(s, host, port, autoClose))
    }

    override fun getDefaultCipherSuites(): Array<String> {
        return delegate.defaultCipherSuites
    }

    override fun getSupportedCipherSuites(): Array<String> {
        return delegate.supportedCipherSuites
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int): Socket {
        return enableTls12(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(host: String, port: Int, localHost: InetAddress, localPort: Int): Socket {
        return enableTls12(delegate.createSocket(host, port, localHost, localPort))
    }

    @Throws(IOException::class)
    override fun createSocket(host: InetAddress, port: Int): Socket {
        return enableTls12(delegate.createSocket(host, port))
    }

    @Throws(IOException::class)
    override fun createSocket(address: InetAddress, port: Int, localAddress: InetAddress, localPort: Int): Socket {
        return enableTls12(delegate.createSocket(address, port, localAddress, localPort))
    }
}
