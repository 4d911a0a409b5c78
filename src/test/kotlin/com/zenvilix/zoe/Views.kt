package com.zenvilix.zoe

import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView

/** Every text under [v], top to bottom. */
fun texts(v: View): List<String> = views(v).filterIsInstance<TextView>().map { it.text.toString() }

fun views(v: View): List<View> =
    listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

/** Taps the view that says [label] (else the first that contains it), or its clickable parent. */
fun tap(root: View, label: String) {
    val all = views(root).filterIsInstance<TextView>().filter { it !is EditText }
    var v: View = all.firstOrNull { it.text.toString() == label } ?: all.firstOrNull { it.text.toString().contains(label) }
        ?: throw AssertionError("no \"$label\" in ${texts(root)}")
    while (!v.isClickable && v.parent is View) v = v.parent as View
    v.performClick()
}

/** Types [value] into the field whose hint is [hint]. */
fun type(root: View, hint: String, value: String) =
    views(root).filterIsInstance<EditText>().first { it.hint == hint }.setText(value)
