/*
 * Editor widget that does not build a new editor: it fetches one from the page's text editor
 * manager with getEditor, keyed by the data string.
 */
package com.syvonix.lib.applet.page.editor.widget

import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.input.InputInfo
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

internal class TextAreaEditorWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : BaseEditorWidget(pageCore, params, widget) {

    override fun createEditor(params: String): InputInfo? {
        return editorManager.getEditor(params)
    }

}
