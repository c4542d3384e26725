/*
 * Keeps process-wide maps of live players and of their LivePlayerContext wrappers. createPlayer
 * builds a player by reflection from the class name the host maps to "live-player" and stores it
 * under the caller's id. createContainer pairs a player with its view and stores the context under
 * the player's native view id, so getContainer and removeContainer need that id. The two maps are
 * separate: destroyPlayer drops and notifies the player but leaves its context entry until
 * removeContainer is called.
 */
package com.syvonix.lib.applet.media.video.livecontainer

import android.content.Context
import android.view.View
import com.syvonix.lib.applet.interfaces.ILivePlayer
import com.syvonix.lib.applet.main.host.Host
import com.syvonix.lib.applet.media.video.livecontainer.livepusher.LivePlayerContext
import com.syvonix.lib.applet.page.PageCore

object LivePlayerManager {

    private val players = LinkedHashMap<String, ILivePlayer>()
    private val containers = LinkedHashMap<String, LivePlayerContext>()

    /**
     * 创建实例
     */
    fun createPlayer(host: Host, livePlayerId: String): ILivePlayer? {
        // Only a successfully built player is stored; a later call with the same id replaces the
        // earlier entry without destroying it.
        return instantiatePlayer(host)?.also {
            players[livePlayerId] = it
        }
    }

    fun getContainer(livePlayerId: String): LivePlayerContext? {
        return containers[livePlayerId]
    }

    fun removeContainer(livePlayerId: String): LivePlayerContext? {
        return containers.remove(livePlayerId)
    }

    /**
     * 按宿主配置的类名反射创建实例，优先使用带 Host 参数的构造方法
     */
    fun instantiatePlayer(host: Host): ILivePlayer? {
        try {
            var livePlayerCls = host.componentMap?.get("live-player")
            if (livePlayerCls != null) {
                val cls = Class.forName(livePlayerCls)?.run {
                    var livePlayer: ILivePlayer? = null
                    try {
                        // If there is no Host constructor, the exception is swallowed and the
                        // no-argument constructor is tried; any other failure falls to the outer
                        // catch and yields null.
                        livePlayer = getConstructor(Host::class.java).newInstance(host) as ILivePlayer
                    } catch (e: NoSuchMethodException) {
                        e.printStackTrace()
                    }
                    if (livePlayer == null) {
                        livePlayer = newInstance() as ILivePlayer
                    }
                    livePlayer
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
    fun getPlayer(livePlayerId: String): ILivePlayer? {
        return players[livePlayerId]
    }

    /**
     * 销毁实例
     */
    fun destroyPlayer(context: Context, livePlayerId: String, livePlayerView: View) {
        val removed = players.remove(livePlayerId)
        removed?.onDestroyLivePlayer(context, livePlayerId, livePlayerView)
    }

    fun createContainer(
        host: Host,
        player: ILivePlayer?,
        view: View?,
        pageCore: PageCore?
    ): LivePlayerContext? {
        if (player == null || view == null) {
            return null
        }
        return LivePlayerContext(host, player, view, pageCore).also {
            containers[player.showNativeViewParams.nativeViewId] = it
        }
    }
}
