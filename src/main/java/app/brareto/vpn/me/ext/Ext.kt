package app.brareto.vpn.me.ext

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.widget.TextView
import kotlin.math.roundToInt

/**
 * Handler of the main thread, for UI work from callbacks that may come from other threads.
 */
val findUI = Handler(Looper.getMainLooper())

/**
 * Makes each given word of the text a link that runs its listener; words not in the text are
 * skipped.
 */
fun TextView.makeLinks(vararg links: Pair<String, View.OnClickListener>) {
    val spannable = SpannableString(text)
    for ((word, listener) in links) {
        val start = text.indexOf(word)
        if (start < 0) continue
        spannable.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) = listener.onClick(widget)
        }, start, start + word.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }
    movementMethod = LinkMovementMethod.getInstance()
    setText(spannable, TextView.BufferType.SPANNABLE)
}

fun Context.getDp(dp: Int): Int = getDp(dp.toDouble())

fun Context.getDp(dp: Double): Int = (dp * resources.displayMetrics.density).roundToInt()
