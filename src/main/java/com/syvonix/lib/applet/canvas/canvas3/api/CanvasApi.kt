package com.syvonix.lib.applet.canvas.canvas3.api

import com.eclipsesource.v8.V8Object
import com.syvonix.lib.applet.canvas.canvas3.binding.V8Bindable
import com.syvonix.lib.applet.canvas.canvas3.binding.annotation.BindField
import java.lang.reflect.Modifier

/**
 * Puts a Kotlin object into a V8 object: its fields marked with [BindField] as values (a
 * V8Bindable one, with binding, as its own nested object), and the public methods its class
 * declares as JS functions.
 */
object CanvasApi {

    fun attachToV8(target: V8Object, obj: Any) {
        val v8 = target.runtime
        var type: Class<*>? = obj.javaClass
        while (type != null && type != Any::class.java) {
            for (field in type.declaredFields) {
                val bindField = field.getAnnotation(BindField::class.java) ?: continue
                field.isAccessible = true
                when (val value = field.get(obj)) {
                    is V8Bindable -> if (bindField.binding) {
                        val binding = value.createBinding(v8)
                        target.add(field.name, binding)
                        binding.close()
                    }
                    is String -> target.add(field.name, value)
                    is Int -> target.add(field.name, value)
                    is Number -> target.add(field.name, value.toDouble())
                    is Boolean -> target.add(field.name, value)
                }
            }
            type = type.superclass
        }
        for (method in obj.javaClass.declaredMethods) {
            if (Modifier.isPublic(method.modifiers) && !method.isSynthetic && !method.isBridge &&
                !Modifier.isStatic(method.modifiers)
            ) {
                target.registerJavaMethod(obj, method.name, method.name, method.parameterTypes)
            }
        }
    }
}
