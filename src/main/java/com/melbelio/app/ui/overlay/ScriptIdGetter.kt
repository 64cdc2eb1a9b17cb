/*
 * Property reference to TeleprompterScript.id whose get casts the receiver, so a receiver of any
 * other type throws ClassCastException.
 */
package com.melbelio.app.ui.overlay

import com.melbelio.app.ui.script.TeleprompterScript

import kotlin.jvm.internal.PropertyReference1Impl

private object ScriptIdGetter : PropertyReference1Impl(
    TeleprompterScript::class.java,
    "id",
    "getId()Ljava/lang/String;",
    0,
) {
    override fun get(receiver: Any?): Any = (receiver as TeleprompterScript).id
}
