package app.base

import app.disposable.CompositeDisposable

/**
 * Base of the view presenters: the subscriptions they start are kept in [disposables].
 */
abstract class BasePresenter {

    protected val disposables = CompositeDisposable()
}
