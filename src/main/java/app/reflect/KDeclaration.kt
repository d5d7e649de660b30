package app.reflect

/**
 * Marks an element declared in code.
 */
interface KDeclaration
