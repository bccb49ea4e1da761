// Stand-in for Anko's Context.alert(): builds a platform AlertDialog with the message and title.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context

fun Context.alert(message: CharSequence, title: CharSequence?, init: AlertDialog.Builder.() -> Unit): AlertDialog.Builder {
    val builder = AlertDialog.Builder(this).setMessage(message)
    if (title != null) {
        builder.setTitle(title)
    }
    builder.init()
    return builder
}
