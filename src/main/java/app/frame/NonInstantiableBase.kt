/*
 * Sealed MainExecutor base; only same-package, same-module classes can subclass it.
 */
package app.frame

import app.core.MainExecutor

sealed class NonInstantiableBase : MainExecutor()
