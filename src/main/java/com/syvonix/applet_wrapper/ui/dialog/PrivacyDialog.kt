/*
 * Shows a modal consent dialog whose body text turns the privacy title into a tappable link that
 * opens PrivacyPageActivity with the URL from PrivacyTools. Each button calls the matching caller
 * callback and then cancels the dialog. Neither a touch outside nor back dismisses it, so a button
 * press is the only way out. onStart stretches the window to full width and centres it.
 */
package com.syvonix.applet_wrapper.ui.dialog

import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.syvonix.applet_wrapper.R
import com.syvonix.applet_wrapper.tool.PrivacyTools
import com.syvonix.applet_wrapper.ui.activity.PrivacyPageActivity

class PrivacyDialog(
    context: Context,
    private val onConfirm: () -> Unit,
    private val onCancel: () -> Unit
) : Dialog(context, R.style.PrivacyDialogStyle) {
    
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.dialog_privacy)
        setCanceledOnTouchOutside(false)
        initView()
    }
    
    // Back is ignored so the user has to pick one of the buttons
    override fun onBackPressed() {
    }
    
    private fun initView() {
        val tvContent = findViewById<TextView>(R.id.tvContent)!!
        val resources = context.resources
        val privacyTitle = resources.getString(R.string.privacy_dialog_title)
        // The title is substituted into privacy_hint, so it appears inside the text and indexOf
        // below can find it.
        val text = resources.getString(R.string.privacy_hint, privacyTitle)
        
        val spannableString = android.text.SpannableStringBuilder(text)
        val textColor = ContextCompat.getColor(context, R.color.fin_color_description_text_auto)
        
        val clickableSpan = object : ClickableSpan() {
            override fun onClick(widget: View) {
                // The privacy URL is fetched each time the link is tapped.
                PrivacyPageActivity.start(this@PrivacyDialog.context, PrivacyTools.getPrivacyUrl(this@PrivacyDialog.context))
            }
            
            override fun updateDrawState(ds: TextPaint) {
                super.updateDrawState(ds)
                // A fixed link colour replaces the theme's link colour, and the shadow is cleared.
                ds.color = Color.parseColor("#409EFF")
                ds.clearShadowLayer()
            }
        }
        
        // Example: for the text "Read Privacy Policy now" with the title "Privacy Policy",
        // startIndex is 5 and endIndex is 19.
        val startIndex = text.indexOf(privacyTitle)
        val endIndex = startIndex + privacyTitle.length
        
        // Three spans cover the text: the description colour before the title, the clickable title
        // itself, and the description colour after it.
        spannableString.setSpan(ForegroundColorSpan(textColor), 0, startIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(clickableSpan, startIndex, endIndex, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        spannableString.setSpan(ForegroundColorSpan(textColor), endIndex, spannableString.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
        
        tvContent.text = spannableString
        // Without LinkMovementMethod the ClickableSpan never receives taps.
        tvContent.movementMethod = LinkMovementMethod.getInstance()
        // A transparent highlight hides the pressed-link background.
        tvContent.highlightColor = resources.getColor(android.R.color.transparent)
        
        findViewById<Button>(R.id.btnConfirm)!!.setOnClickListener {
            // The callback runs before the dialog is cancelled.
            onConfirm()
            cancel()
        }
        
        findViewById<Button>(R.id.btnCancel)!!.setOnClickListener {
            onCancel()
            cancel()
        }
    }
    
    override fun onStart() {
        super.onStart()
        window?.apply {
            // Fills the screen width, wraps the height to the content and centres the dialog.
            setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.CENTER)
        }
    }
}
