package app.reflect

import kotlin.reflect.KAnnotatedElement

/**
 * Combines declaration and annotation metadata with a name for the callable.
 */
interface KNamedCallable<out T> : KDeclaration, KAnnotatedElement {
    /**
     * The name of the callable.
     */
    val name: String
}
