/*
 * Hosts a native text editor that draws onto an embedded surface inside the page. At construction
 * it marks the editor layout as embedded. If params carry "data", it posts an EditorLoadTask to
 * the UI thread, which gets the editor through the subclass's createEditor, routes its canvas
 * requests to this surface, publishes an event with its id, stores it and draws. Surface creation
 * records a timestamp that gates drawing. Touches reach the editor only through onTouchEvent.
 */
package com.syvonix.lib.applet.page.editor.widget

import android.graphics.Canvas
import android.view.MotionEvent
import android.view.Surface
import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.input.InputEditor
import com.syvonix.lib.applet.input.InputInfo
import com.syvonix.lib.applet.embedded.EmbeddedManager
import com.syvonix.lib.applet.embedded.SurfaceEmbeddedClient
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget
import org.json.JSONObject

/**
 * 在嵌入的 Surface 上绘制原生输入框的组件
 */
internal abstract class BaseEditorWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : SurfaceEmbeddedClient(pageCore, params, widget) {

    private var editor: InputInfo? = null
    /**
     * A value of -1 means the surface does not exist yet, so requestCanvas hands back a null
     * canvas instead of locking one.
     */
    private var surfaceCreatedTime = -1L

    init {
        setupEditor()
    }

    override val viewId: String?
        get() = editor?.inputId?.toString()

    val editorManager: InputEditor
        get() = pageCore.textEditorManager

    override fun onSurfaceCreated(surface: Surface?) {
        super.onSurfaceCreated(surface)
        surfaceCreatedTime = System.currentTimeMillis()
        // The surface and the load task can finish in either order, and both call drawCanvas.
        // Nothing is drawn until an editor is set.
        drawCanvas()
    }

    override fun drawOnCanvas(canvas: Canvas, surface: Surface?) {
    }

    override fun dispatchTouch(event: MotionEvent): Boolean {
        return false
    }

    override fun onTouchEvent(event: MotionEvent?): Boolean {
        // A null event or a missing editor yields false. Otherwise the converted event goes to the
        // editor and its result is returned.
        return event?.let { editor?.dispatchTouch(convertEvent(it)) } ?: false
    }

    private fun setupEditor() {
        editorManager.getTextEditorsLayout().setEmbedded(true)

        val data = params["data"]
        // With no data no editor is created, so getViewId returns null and touches are never
        // consumed.
        if (data.isNullOrBlank()) {
            return
        }
        activity.runOnUiThread(EditorLoadTask(data))
    }

    private inner class EditorLoadTask(private val data: String) : Runnable {

        override fun run() {
            val editor = createEditor(data)
            if (editor != null) {
                editor.setCallback(object : InputInfo.Callback {
                    override fun requestCanvas(onLockCanvas: (Canvas?) -> Unit) {
                        if (surfaceCreatedTime == -1L) {
                            onLockCanvas(null)
                            return
                        }
                        val work = {
                            val canvas = lockCanvas()
                            onLockCanvas(canvas)
                            unlockCanvas(canvas)
                        }
                        // Surface 创建不足 500ms 时延迟绘制
                        val delay = 500 - (System.currentTimeMillis() - surfaceCreatedTime)
                        // If the surface was created 200 ms ago, delay is 300 and the work runs
                        // 300 ms later on the editor's handler. At 500 ms or more it runs at once.
                        if (delay > 0) {
                            editor.handler.postDelayed({
                                work.invoke()
                            }, delay)
                        } else {
                            work.invoke()
                        }
                    }

                })
                editor.pageCore.publishEvent(EmbeddedManager.EventName.build(editor.inputId.toString()),
                    JSONObject().put("viewId", editor.inputId).toString()
                )
            }
            // This also runs when createEditor returned null, which clears any earlier editor.
            setEditor(editor)
            drawCanvas()
        }
    }

    fun setEditor(editor: InputInfo?) {
        this.editor = editor
    }

    abstract fun createEditor(params: String): InputInfo?

    private fun drawCanvas() {
        editor?.draw(null)
    }
}
