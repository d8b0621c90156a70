/*
 * Extends h6.c_2 with d(), which l_2 implements as the arity given at construction.
 */
package u6

public interface h_2<out R> : h6.c_2<R> {
    public fun d(): Int
}
