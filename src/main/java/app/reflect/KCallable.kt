package app.reflect

import kotlin.reflect.KAnnotatedElement
import kotlin.reflect.KType
import kotlin.reflect.KVisibility

/**
 * Represents a callable element.
 */
interface KCallable<out R> : KAnnotatedElement {
    /**
     * The list of parameters required to make a call to this callable.
     */
    val parameters: List<Any>

    /**
     * The type of the value returned by call and callBy.
     */
    val returnType: KType

    val typeParameters: List<Any>

    /**
     * Nullable, so callers must handle a callable with no visibility.
     */
    val visibility: KVisibility?

    val isFinal: Boolean

    val isOpen: Boolean

    val isAbstract: Boolean

    /**
     * Invokes the underlying callable with the given arguments and returns the result.
     */
    fun call(vararg args: Any?): R

    /**
     * Invokes the underlying callable with the arguments mapped by parameter and returns the result.
     */
    fun callBy(args: Map<Any, Any?>): R
}
