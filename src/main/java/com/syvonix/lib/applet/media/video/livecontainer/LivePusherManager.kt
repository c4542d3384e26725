/*
 * Holds process-wide maps of live pushers and of their LivePusherContext wrappers. createPusher
 * reflects the class name the host maps to "live-pusher", instantiates it and records it under the
 * caller's id. createContainer pairs a pusher with its view and records the context under the
 * pusher's native view id, so getContainer and removeContainer must be given that id.
 * destroyPusher drops the pusher entry and notifies it, but leaves any context entry untouched.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livepusher.LivePusherContext
import com.syvonix.lib.applet.page.PageCore

object LivePusherManager {

    private val pushers = LinkedHashMap<String, ILivePusher>()
    private val containers = LinkedHashMap<String, LivePusherContext>()

    /**
     * 创建实例
     */
    fun createPusher(host: Host, livePusherId: String): ILivePusher? {
        // Nothing is recorded when instantiation returns null; an existing pusher under the same
        // id is overwritten, not destroyed.
        return instantiatePusher(host)?.also {
            pushers[livePusherId] = it
        }
    }

    fun getContainer(livePusherId: String): LivePusherContext? {
        return containers[livePusherId]
    }

    fun removeContainer(livePusherId: String): LivePusherContext? {
        return containers.remove(livePusherId)
    }

    /**
     * 按宿主配置的类名反射创建实例，优先使用带 Host 参数的构造方法
     */
    fun instantiatePusher(host: Host): ILivePusher? {
        try {
            var livePusherCls = host.componentMap?.get("live-pusher")
            if (livePusherCls != null) {
                val cls = Class.forName(livePusherCls)?.run {
                    var livePusher: ILivePusher? = null
                    try {
                        // A missing Host constructor falls back to the no-argument one; a missing
                        // class, failed construction or wrong type is caught below and returns
                        // null.
                        livePusher = getConstructor(Host::class.java).newInstance(host) as ILivePusher
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    }
                    if (livePusher == null) {
                        livePusher = newInstance() as ILivePusher
                    }
                    livePusher
                }
                return cls
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * 获取实例
     */
    fun getPusher(livePusherId: String): ILivePusher? {
        return pushers[livePusherId]
    }

    /**
     * 销毁实例
     */
    fun destroyPusher(context: Context, livePusherId: String, livePusherView: View) {
        val removed = pushers.remove(livePusherId)
        removed?.onDestroyLivePusher(context, livePusherId, livePusherView)
    }

    fun createContainer(
        host: Host,
        pusher: ILivePusher?,
        view: View?,
        pageCore: PageCore?
    ): LivePusherContext? {
        if (pusher == null || view == null) {
            return null
        }
        return LivePusherContext(host, pusher, view, pageCore).also {
            containers[pusher.showNativeViewParams.nativeViewId] = it
        }
    }
}
