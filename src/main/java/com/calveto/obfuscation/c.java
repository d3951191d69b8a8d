/*
 * Starts licence checks. a(Listener) asks the LicenseService about this package with the public
 * key. When the answer arrives, it is wrapped in a Record and dispatched through a ResultRouter
 * built for that check alone, which passes it on to the policy and the listener. a() releases the
 * service.
 */
package com.calveto.obfuscation;

import android.content.Context;

/**
 * Licence checker: asks the licensing service about this package and hands its answer through a
 * {@link ResultRouter} to the policy and the listener.
 */
public final class c {

    private final Context context;
    private final Transmitter policy;
    private final String publicKey;
    private final LicenseService service = new LicenseService();

    public c(Context context, Transmitter policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /**
     * Starts a check; the listener hears its outcome once.
     */
    public final void a(Listener listener) {
        final String packageName = context.getPackageName();
        // A fresh router is made for every check, so the answers of overlapping checks never share
        // one router.
        final ResultRouter router = new ResultRouter(policy, new NullReporter(), listener, 1, packageName, publicKey);
        service.check(packageName, publicKey, new LicenseService.Answer() {
            @Override
            public void onAnswer(int result) {
                // The record carries the answer code, the package name and the time the answer
                // arrived.
                Record record = new Record();
                record.kind = result;
                record.name = packageName;
                record.timestamp = System.currentTimeMillis();
                router.dispatch(result, record);
            }
        });
    }

    /**
     * Releases the service: an answer still pending is dropped.
     */
    public final void a() {
        service.release();
    }

}
