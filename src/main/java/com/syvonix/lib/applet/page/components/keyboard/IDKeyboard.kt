/*
 * Shows an on-screen keypad for ID card, number and digit entry that edits a bound EditText
 * directly instead of through the system input method. setEditText binds the field, and its
 * textEditorInputType sets the extra key. show hides the system keyboard, stops it reopening on
 * focus, focuses the field and reports the keypad height to keyboardHeightObserver; hide reports
 * 0. A key tap inserts the character code in the key's tag or sends a delete key event. Holding
 * delete repeats deletion from a timer.
 */
package com.syvonix.lib.applet.page.components.keyboard

import android.content.Context
import android.text.InputType
import android.util.AttributeSet
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.page.PageSizeListener
import com.syvonix.lib.applet.input.InputInfo
import java.util.Timer
import java.util.TimerTask
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sqrt

class IDKeyboard @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    FrameLayout(context, attrs) {

    /**
     * Only setEditText can change this; while it is null, key presses do nothing.
     */
    var editText: EditText? = null
        private set
    /**
     * Told the measured keypad height on show and 0 on hide.
     */
    var keyboardHeightObserver: PageSizeListener? = null

    val keyboardHeight: Int
        get() {
            // Looked up on every read; it is 0 until the keypad has been laid out.
            val keyboard: LinearLayout = requireViewById(R.id.keyboard)
            return keyboard.height
        }


    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_layout_id_keyboard, this)
        val keyboard: LinearLayout = requireViewById(R.id.keyboard)
        // 防止穿透点击
        keyboard.isClickable = true

        requireViewById<ImageView>(R.id.ivClose).setOnClickListener {
            hide()
        }

        val charBtnList = listOf(
            requireViewById<TextView>(R.id.b1),
            requireViewById<TextView>(R.id.b2),
            requireViewById<TextView>(R.id.b3),
            requireViewById<TextView>(R.id.b4),
            requireViewById<TextView>(R.id.b5),
            requireViewById<TextView>(R.id.b6),
            requireViewById<TextView>(R.id.b7),
            requireViewById<TextView>(R.id.b8),
            requireViewById<TextView>(R.id.b9),
            requireViewById<TextView>(R.id.b0),
            requireViewById<TextView>(R.id.bX),
            requireViewById<ImageView>(R.id.bdel)
        )

        // The tag of each key holds the char code to insert, -1 means delete
        charBtnList.forEach { btn ->
            btn.setOnClickListener { carBtn ->
                val parseInt = carBtn.tag.toString().toInt()
                // The tag string must be an integer, or toInt throws; the extra key's tag is
                // replaced by setKeyboardType.
                if (parseInt == -1) {
                    sendKeyDown(KeyEvent.KEYCODE_DEL, 0)
                } else {
                    insertChar(parseInt)
                }
            }
        }

        // These locals are captured and shared by the touch listener and the update lambda below.
        var x = 0f
        var y = 0f
        var startLongPress = false
        var timer: Timer? = null
        // Resets the press origin and cancels any running timer, which ends the repeated deletion.
        val update = {
            x = 0f
            y = 0f
            startLongPress = false
            timer?.cancel()
            timer = null
        }
        // Holding the delete key keeps deleting until released or moved away
        requireViewById<ImageView>(R.id.bdel).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(v: View, event: MotionEvent): Boolean {
                when (event.action) {
                    MotionEvent.ACTION_DOWN -> {
                        x = event.x
                        y = event.y
                        // The first repeat comes after 500 ms, then every 150 ms; holding for one
                        // second gives deletes at 500, 650, 800 and 950 ms.
                        timer = Timer()
                        timer!!.schedule(object : TimerTask() {
                            override fun run() {
                                // TimerTask runs on a timer thread, so the delete is posted to the
                                // view's thread.
                                v.post { sendKeyDown(KeyEvent.KEYCODE_DEL, 0) }
                            }
                        }, 500, 150)
                    }
                    MotionEvent.ACTION_MOVE -> {
                        val disX = event.x - x
                        val disY = event.y - y
                        // Straight-line distance from the press point: a move of (9, 12) gives 15
                        // and keeps repeating, while (12, 12) gives about 17 and stops it.
                        val value = sqrt(disX.pow(2) + disY.pow(2))
                        if (value > 15) {
                            update()
                        }
                    }
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_UP -> {
                        update()
                    }
                }
                // Returning false lets the view's own touch handling run, so the click listener
                // still gets the tap.
                return false
            }
        })


    }

    /**
     * The char replaces the selection: with "12345" and selection 2 to 5, the text becomes "12"
     * plus the char, and the caret moves to 3.
     */
    private fun insertChar(code: Int) {
        editText?.let { editText ->
            var start = editText.selectionStart
            val end = editText.selectionEnd
            editText.text?.replace(start, end, code.toChar().toString())
            // The pre-increment puts the caret just after the inserted char, and min keeps it
            // within the text length.
            editText.setSelection(min(++start, editText.length()))
        }
    }

    /**
     * Action 0 is KeyEvent.ACTION_DOWN; nothing is sent when the field is empty.
     */
    private fun sendKeyDown(keyCode: Int, action: Int = 0) {
        editText?.let { editText ->
            if (editText.text.isNotEmpty()) {
                editText.onKeyDown(keyCode, KeyEvent(action, keyCode))
            }
        }
    }

    // 类型切换
    private fun setKeyboardType(type: String) {
        // Only the extra key changes; any other type, including "", leaves it as it was.
        when (type) {
            "idcard" -> {
                requireViewById<TextView>(R.id.bX).apply {
                    text = "X"
                    tag = "88"
                    isEnabled = true
                }
            }
            "number" -> {
                // The old tag stays, but the key is disabled so it takes no clicks.
                requireViewById<TextView>(R.id.bX).apply {
                    text = ""
                    isEnabled = false
                }
            }
            "digit" -> {
                requireViewById<TextView>(R.id.bX).apply {
                    text = "."
                    tag = "46"
                    isEnabled = true
                }
            }
        }
    }

    fun setEditText(editText: InputInfo?) {
        this.editText = editText
        // A null field or type gives "", so the extra key keeps its current mode.
        val keyboardType = editText?.textEditorInputType
        setKeyboardType(keyboardType ?: "")
    }

    fun hide() {
        // Guarded so the observer is not told 0 again when the keypad is already hidden.
        if (visibility == View.VISIBLE) {
            visibility = View.GONE
            keyboardHeightObserver?.onSizeChangedWithAnimation(
                0,
                context.resources.configuration.orientation,
                false
            )
        }
    }

    fun show() {
        // The system keyboard is closed and kept from reopening before focus is requested.
        editText?.let { hideSystemInputMethod(it)}
        editText?.let { suppressSoftInput(it)}
        editText?.setFocusable(true)
        editText?.setFocusableInTouchMode(true)
        editText?.requestFocus()
        // The keypad only appears if the field actually took focus.
        if (editText?.hasFocus() == true) {
            visibility = View.VISIBLE
            // Posted so the height is read on a later UI-thread pass rather than while the view is
            // still GONE.
            post {
                keyboardHeightObserver?.onSizeChangedWithAnimation(
                    keyboardHeight,
                    context.resources.configuration.orientation,
                    true
                )
            }
        }
    }

    private fun suppressSoftInput(edt: EditText) {
        try {
            // Calls setShowSoftInputOnFocus(false) by reflection so focusing the field does not
            // open the system keyboard.
            val declaredMethod = EditText::class.java.getMethod(
                "setShowSoftInputOnFocus",
                Boolean::class.javaPrimitiveType
            )
            declaredMethod.isAccessible = true
            declaredMethod.invoke(edt, false)
        } catch (e: java.lang.Exception) {
            // If the method can't be found or invoked, TYPE_NULL is used instead to block soft
            // input.
            edt.inputType = InputType.TYPE_NULL
        }
    }

    fun hideSystemInputMethod(view: View) {
        val manager = view.context.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the view's window token with no flags.
        manager.hideSoftInputFromWindow(view.windowToken, 0)
    }
}
