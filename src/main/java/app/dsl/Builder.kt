/*
 * Declares an inline build entry point taking a builder lambda.
 */
package app.dsl

@dg.b_2
@dg.f_2
@SinceKotlin("1.3")
@xf.f_2
inline fun build(
    builder: (xf.c_2) -> Unit
) {}
