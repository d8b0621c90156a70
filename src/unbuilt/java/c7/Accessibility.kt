/*
 * Reports whether the Java members behind a callable are accessible. Each check uses != false, so
 * a missing member counts as accessible, and the result is false only when some present member
 * reports false. Each branch checks the members for its own kind, and any other kind throws
 * UnsupportedOperationException.
 */
package c7

import a7.a_2
import a7.e_2
import a7.f_2
import a7.i_2
import d7.i0_2
import java.lang.reflect.AccessibleObject

val a_2<*>.isAccessible: Boolean
    get() = when (this) {
        is f_2<*> -> {
            javaField?.isAccessible != false &&
                    javaGetter?.isAccessible != false &&
                    javaSetter?.isAccessible != false
        }
        is i_2<*> -> javaField?.isAccessible != false && javaGetter?.isAccessible != false
        is i_2.b_2<*> -> c().javaField?.isAccessible != false && javaMethod?.isAccessible != false
        is f_2.a_2<*> -> c().javaField?.isAccessible != false && javaMethod?.isAccessible != false
        is e_2<*> -> {
            javaMethod?.isAccessible != false &&
                    (i0_2.b(this)?.n()?.k() as? AccessibleObject)?.isAccessible != false &&
                    javaConstructor?.isAccessible != false
        }
        else -> throw UnsupportedOperationException("Unknown callable: $this ($javaClass)")
    }
