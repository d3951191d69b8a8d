/*
 * Stores a Transmitter, Reporter and Listener with attempt, label and detail; finish always
 * reports one fixed error code, and progress forwards its value unchanged.
 */
package com.calveto.obfuscation;

/**
 * Hands a result to the {@link Transmitter} and reports the outcome to the {@link Listener}.
 */
final class ResultRouter {
    private final Transmitter destination;
    private final Reporter commander;
    final Listener callback;
    final int attempt;
    final String label, detail;

    ResultRouter(Transmitter destination, Reporter commander, Listener callback, int attempt, String label, String detail) {
        this.destination = destination;
        this.commander = commander;
        this.callback = callback;
        this.attempt = attempt;
        this.label = label;
        this.detail = detail;
    }

    final void finish() {
    	callback.onError(2034686489);
    }
    final void progress(int type) {
    	callback.onProgress(type);
    }
    
    /**
     * update must run before isAccepted, which is read afterwards; on rejection the listener gets
     * besought itself as the error code.
     */
    final void dispatch(int besought, Record resource) {
		destination.update(besought, resource);
		if (destination.isAccepted()) {
			callback.onComplete();
		} else {
			callback.onError(besought);
		}
    }
    
}
