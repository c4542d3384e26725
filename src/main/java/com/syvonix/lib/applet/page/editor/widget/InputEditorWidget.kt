/*
 * Editor widget whose editor comes from the page's text editor manager, which builds it through
 * createEditor from the data string given in params.
 */
package com.syvonix.lib.applet.page.editor.widget

import com.syvonix.lib.applet.page.PageCore
import com.syvonix.lib.applet.input.InputInfo
import com.tencent.smtt.export.external.embeddedwidget.interfaces.IEmbeddedWidget

internal class InputEditorWidget(
    pageCore: PageCore,
    params: Map<String, String>,
    widget: IEmbeddedWidget
) : BaseEditorWidget(pageCore, params, widget) {

    override fun createEditor(params: String): InputInfo? {
        return editorManager.createEditor(params)
    }

}
