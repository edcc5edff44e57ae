// Stand-in for a Kotlin function type of two arguments, as kotlinx.coroutines names it.
package functions

interface TwoArgFunction : Function2<Any?, Any?, Any?>
