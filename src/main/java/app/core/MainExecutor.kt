package app.core

import java.util.concurrent.Executor

/**
 * Runs tasks on the main thread.
 */
abstract class MainExecutor : Executor
