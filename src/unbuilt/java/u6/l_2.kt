/*
 * Abstract base that stores an arity for d() to return and delegates toString to x_2.i.
 */
package u6

import java.io.Serializable

public abstract class l_2<out R>(private val arity: Int) : h_2<R>, Serializable {
    override fun d(): Int = arity

    override fun toString(): String = x_2.i(this)
}
