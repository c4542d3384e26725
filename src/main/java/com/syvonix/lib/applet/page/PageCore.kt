package com.syvonix.lib.applet.page

import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.media.video.VideoPlayer2
import com.syvonix.lib.applet.modules.ext.WeakHolder
import com.syvonix.lib.applet.modules.ext.isFinishingOrDestroyed
import com.syvonix.lib.applet.modules.ext.getPagePath
import com.syvonix.lib.applet.modules.ext.replaceAppletText
import com.syvonix.lib.applet.modules.log.FLog
import com.syvonix.lib.applet.packages.manager.PackageManager
import com.syvonix.lib.applet.rest.model.Package
import kotlin.jvm.internal.Ref

internal class PageCore {

    class VideoPlayAction(private val videoId: String, private val params: String) : (VideoPlayer2) -> Unit {
        override fun invoke(player: VideoPlayer2) {
            with(player) {
                play(videoId, params)
            }
        }
    }

    class VideoPauseAction(private val videoId: String, private val params: String) : (VideoPlayer2) -> Unit {
        override fun invoke(player: VideoPlayer2) {
            with(player) {
                pause(videoId, params)
            }
        }
    }

    class VideoSeekAction(private val videoId: String, private val position: String) : (VideoPlayer2) -> Unit {
        override fun invoke(player: VideoPlayer2) {
            with(player) {
                seek(videoId, position)
            }
        }
    }

    class VideoSetSourceAction(private val videoId: String, private val src: String) : (VideoPlayer2) -> Unit {
        override fun invoke(player: VideoPlayer2) {
            with(player) {
                setSource(videoId, src)
            }
        }
    }

    inner class QueryPackagesBlock : (WeakHolder<PageCore>) -> Unit {

        inner class PackageQueryCallback(private val isPageLoading: Ref.BooleanRef) : FinCallback<List<Package>> {
            override fun onSuccess(result: List<Package>) {
                activity.runOnUiThread(PackageListRunnable(result))
            }

            override fun onError(code: Int, error: String) {
                activity.runOnUiThread(ShowErrorRunnable(code, error))
            }

            override fun onProgress(status: Int, info: String) {
                if (!isPageLoading.element) {
                    isPageLoading.element = true
                    activity.runOnUiThread(ShowLoadingRunnable())
                }
            }

            internal inner class PackageListRunnable(private val packages: List<Package>) : Runnable {
                override fun run() {
                    if (activity.isFinishingOrDestroyed()) return

                    if (isPageLoading.element) {
                        isPageLoading.element = false
                        toastView.hide()
                    }

                    packageLoader.loadPackages(packages, ScriptLoadCallback<Any?>())

                    refreshPageState()
                    finishLoading()
                }
            }

            private inner class ShowLoadingRunnable : Runnable {
                override fun run() {
                    if (activity.isFinishingOrDestroyed()) return

                    toastView.show(true, String.format("""{"title":"%s"}""", activity.getString(R.string.fin_applet_loading)))
                }
            }

            private inner class ShowErrorRunnable(private val code: Int, private val error: String) : Runnable {
                override fun run() {
                    if (activity.isFinishingOrDestroyed()) return

                    if (isPageLoading.element) {
                        isPageLoading.element = false
                        toastView.hide()
                    }

                    val pageNotFound = activity.getString(R.string.fin_applet_page_not_found)
                    showPageError(code, if (error == pageNotFound) error else error.replaceAppletText())
                }
            }
        }

        override fun invoke(applet: WeakHolder<PageCore>) {
            val isPageLoading = Ref.BooleanRef()
            isPageLoading.element = false
            PackageManager.queryPackages(getApp().packageManager, getPagePath(path), PackageQueryCallback(isPageLoading))
        }

        private inner class ScriptLoadCallback<T> : ValueCallback<String?> {
            override fun onReceiveValue(value: String?) {
                val method = String.format("notifyServiceLoadPackageJs, $value")
                FLog.d("PageCore", method)
                scriptLoaded = true
                onScriptLoaded()
            }
        }
    }

    internal object IntegerPairFactory : () -> Array<Int?> {
        override fun invoke(): Array<Int?> = arrayOfNulls<Int>(2)
    }
}
