package com.calveto.obfuscation;

/**
 * Callback for the results routed by {@link ResultRouter}.
 */
public interface Listener {

    /**
     * Receives the value passed to ResultRouter.progress unchanged.
     */
    public void onProgress(int progress);

    /**
     * Called when the result has been accepted.
     */
    public void onComplete();

    /**
     * Called when the result has not been accepted.
     *
     * @param errorCode an error code.
     */
    public void onError(int errorCode);

}
