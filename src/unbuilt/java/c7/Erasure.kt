/*
 * Maps a type to the class value used as its JVM erasure. For l_2 it delegates to b() and throws
 * a0_2 when that is null. A c_2 that is already a b_2 returns itself, m_2 is resolved through its
 * upper bounds, and other kinds throw.
 */
package c7

import a7.b_2
import a7.c_2
import a7.l_2
import a7.m_2
import d7.a0_2
import d7.x_2
import i6.q_2
import j7.e_2
import j7.f_2

val l_2.jvmErasure: b_2<*>
    get() = b()?.jvmErasure ?: throw a0_2("Cannot calculate JVM erasure for type: $this")

val c_2.jvmErasure: b_2<*>
    get() = when (this) {
        is b_2<*> -> this
        is m_2 ->
            // prefer the first bound that is a class, neither an interface nor an annotation
            (upperBounds.firstOrNull {
                // A bound whose class is not an e_2 gives null here and is skipped.
                val clazz = ((it as x_2).e().V0().s() as? e_2)
                clazz != null && clazz.u() != f_2.INTERFACE && clazz.u() != f_2.ANNOTATION_CLASS
            } ?: q_2.N(upperBounds))?.jvmErasure ?: u6.x_2.b(Any::class.java)
        else -> throw a0_2("Cannot calculate JVM erasure for type: $this")
    }
