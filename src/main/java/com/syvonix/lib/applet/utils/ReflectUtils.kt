package com.syvonix.lib.applet.utils

import java.lang.reflect.Method

class ReflectUtils {

    companion object {

        /**
         * Whether the object's class, or a class between it and the one that first declares the
         * method, overrides the method named [methodName]. False for a null object or an unknown
         * method.
         */
        fun isMethodOverridden(obj: Any?, methodName: String): Boolean {
            if (obj == null) return false
            val implementation = findMethod(obj.javaClass, methodName) ?: return false
            val superClass = implementation.declaringClass.superclass ?: return false
            return findMethod(superClass, methodName, implementation.parameterTypes) != null
        }

        private fun findMethod(start: Class<*>, name: String, parameterTypes: Array<Class<*>>? = null): Method? {
            var current: Class<*>? = start
            while (current != null) {
                current.declaredMethods.firstOrNull {
                    it.name == name && !it.isBridge && !it.isSynthetic &&
                            (parameterTypes == null || it.parameterTypes.contentEquals(parameterTypes))
                }?.let { return it }
                current = current.superclass
            }
            return null
        }
    }
}
