/*
 * Declares an inline build entry point taking a builder lambda.
 */
package app.dsl

@SinceKotlin("1.3")
@kotlin.contracts.ExperimentalContracts
inline fun build(
    builder: (kotlin.contracts.ContractBuilder) -> Unit
) {}
