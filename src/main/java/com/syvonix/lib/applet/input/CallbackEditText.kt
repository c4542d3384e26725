/*
 * An EditText that lets callers observe text the input method commits. Listeners added to the view
 * are kept in a pending set, and each CallbackInputConnection built by onCreateInputConnection
 * receives a copy of that set. The connection notifies its listeners before passing commitText on
 * to the wrapped connection. It also rewrites a single backspace as DEL key events. Detaching from
 * the window clears both the current connection's listeners and the pending set, so listeners must
 * be added again after reattaching.
 */
package com.syvonix.lib.applet.input

import android.content.Context
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputConnection
import android.view.inputmethod.InputConnectionWrapper
import android.widget.EditText
import com.syvonix.lib.applet.modules.ext.forEachCopy
import java.util.LinkedHashSet

open class CallbackEditText constructor(
    context: Context,
    attrs: AttributeSet? = null
) : EditText(context, attrs) {
    /**
     * Most recent connection handed out; release clears its listeners but keeps the reference.
     */
    private var connection: CallbackInputConnection? = null
    private var pendingCallbacks: MutableSet<CallbackInputConnection.OnCommitListener>? = null
    /**
     * Callbacks are parked in an insertion-ordered set and handed over to each connection the
     * IME creates; a connection that already exists also receives them at once.
     */
    fun addCommitCallback(callback: CallbackInputConnection.OnCommitListener) {
        connection?.addCallback(callback)
        (pendingCallbacks ?: LinkedHashSet<CallbackInputConnection.OnCommitListener>().also {
            pendingCallbacks = it
        }).add(callback)
    }

    override fun onCreateInputConnection(outAttrs: EditorInfo): InputConnection? {
        // Each new connection receives the whole pending set, so a listener added once reaches
        // every later connection as well.
        return CallbackInputConnection(super.onCreateInputConnection(outAttrs), true).also { conn ->
            connection = conn
            pendingCallbacks?.let {
                if (it.isNotEmpty()) {
                    conn.addCallbacks(it)
                }
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        release()
    }

    private fun release() {
        connection?.clearCallbacks()
        // After nulling, the next addCommitCallback starts a fresh set.
        pendingCallbacks?.clear()
        pendingCallbacks = null
    }

    class CallbackInputConnection(
        target: InputConnection?,
        mutable: Boolean
    ) : InputConnectionWrapper(target, mutable) {
        private var callbacks: MutableSet<OnCommitListener>? = null

        fun addCallbacks(callbacks: Set<OnCommitListener>) {
            (this.callbacks ?: LinkedHashSet<OnCommitListener>().also {
                this.callbacks = it
            }).addAll(callbacks)
        }

        override fun commitText(text: CharSequence?, newCursorPosition: Int): Boolean {
            // Listeners run before the wrapped connection receives the text, and their return
            // values are ignored.
            dispatchToCallbacks { c -> c.onCommitText(text, newCursorPosition) }
            return super.commitText(text, newCursorPosition)
        }

        override fun deleteSurroundingText(beforeLength: Int, afterLength: Int): Boolean {
            // A null from sendDeleteKey means this was not a single backspace, so the call falls
            // through to the wrapped connection; otherwise the key-event result is returned.
            return sendDeleteKey(beforeLength, afterLength) ?: super.deleteSurroundingText(
                beforeLength,
                afterLength
            )
        }

        override fun deleteSurroundingTextInCodePoints(
            beforeLength: Int, afterLength: Int
        ) = sendDeleteKey(beforeLength, afterLength)
            ?: super.deleteSurroundingTextInCodePoints(beforeLength, afterLength)

        fun addCallback(callback: OnCommitListener) {
            (callbacks ?: LinkedHashSet<OnCommitListener>().also {
                callbacks = it
            }).add(callback)
        }

        fun clearCallbacks() {
            callbacks?.clear()
            callbacks = null
        }

        private fun dispatchToCallbacks(block: (OnCommitListener) -> Any) {
            // Does nothing if no listener was ever added.
            callbacks?.forEachCopy {
                block.invoke(it)
            }
        }

        // A single backspace is sent as key events so that listeners of key events receive it
        private fun sendDeleteKey(beforeLength: Int, afterLength: Int): Boolean? {
            // Only (1, 0) qualifies. For example, (1, 0) sends DEL down and then up, while (2, 0)
            // or (1, 1) return null. Because of &&, the up event is sent only if the down event
            // returned true.
            return if (beforeLength == 1 && afterLength == 0) {
                sendKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL)) &&
                        sendKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL))
            } else null
        }

        interface OnCommitListener {
            fun onCommitText(text: CharSequence?, newCursorPosition: Int)
        }
    }
}
