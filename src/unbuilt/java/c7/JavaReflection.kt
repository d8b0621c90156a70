/*
 * Exposes the Java constructor, method, field, getter and setter behind callables. The as? casts
 * make a mismatched member yield null, and the getter and setter are reached through g() and j().
 */
package c7

import a7.e_2
import a7.f_2
import a7.i_2
import d7.i0_2
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method

val <T> e_2<out T>.javaConstructor: Constructor<T>?
    get() = i0_2.b(this)?.h()?.k() as? Constructor<T>

val i_2<*>.javaField: Field?
    get() = i0_2.d(this)?.z()

val i_2<*>.javaGetter: Method?
    get() = this.g().javaMethod

val e_2<*>.javaMethod: Method?
    get() {
        val caller = i0_2.b(this)?.h()?.k()
        return caller as? Method
    }

val f_2<*>.javaSetter: Method?
    get() = this.j().javaMethod
