/*
 * Rebuilds a function value from the kotlin.Metadata annotation on the receiver's class. It
 * returns null if that annotation is missing or its d1 data is empty. Otherwise the parsed proto,
 * the name resolver, a type table and the metadata version are passed to i0_2.h along with
 * w_2::loadFunction.
 */
package c7

import a7.e_2
import d7.b_2
import d7.i0_2
import d7.j_2
import f8.g_2
import h6.c_2
import w8.w_2

fun <R> c_2<out R>.a(): e_2<R>? {
    val moduleAnnotationData = this.javaClass.getAnnotation(Metadata::class.java)
        ?: return null
    // This flag is set when xi has bit 8 set, so xi = 10 sets it and xi = 2 does not.
    val metadataVersion = h8.e_2(moduleAnnotationData.mv, (moduleAnnotationData.xi and 8) != 0)
    val descriptorAndNameResolver = if (moduleAnnotationData.d1.isNotEmpty()) {
        h8.i_2.j(moduleAnnotationData.d1, moduleAnnotationData.d2)
    } else {
        return null
    }
    val proto = descriptorAndNameResolver.b()
    val nameResolver = descriptorAndNameResolver.a()
    val typeTable = g_2(proto.n0())
    val functionDescriptor = i0_2.h(
        this.javaClass,
        proto,
        nameResolver,
        typeTable,
        metadataVersion,
        w_2::loadFunction
    )
    return j_2(b_2.t, functionDescriptor) as e_2<R>
}
