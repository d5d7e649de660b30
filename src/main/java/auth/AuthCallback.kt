package auth

/**
 * Callback comune per le operazioni di autenticazione.
 * Permette di notificare successo o errore.
 */
interface AuthCallback {
    fun onSuccess()
    fun onError()
    fun onRequestStarted()
}
