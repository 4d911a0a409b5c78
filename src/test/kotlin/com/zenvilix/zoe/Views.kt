package com.zenvilix.zoe

import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every text under [v], top to bottom. */
fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Taps the first view whose text contains [label]. */
fun tap(root: View, label: String) {
    val v = views(root).filterIsInstance<TextView>().firstOrNull { it.text.toString().contains(label) }
        ?: throw AssertionError("no \"$label\" in ${texts(root)}")
    v.performClick()
}
