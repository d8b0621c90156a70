/*
 * Renders a type parameter as its name, prefixed with "in " or "out " when p() returns IN or OUT
 * and with nothing otherwise.
 */
package u6

public class d0_2 : a7.m_2 {
    public companion object b {
        public fun a(typeParameter: a7.m_2): String =
                buildString {
                    when (typeParameter.p()) {
                        a7.o_2.IN -> append("in ")
                        a7.o_2.OUT -> append("out ")
                        else -> {}
                    }
                    append(typeParameter.name)
                }
    }
}
