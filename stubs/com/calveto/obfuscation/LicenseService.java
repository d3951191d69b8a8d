/*
 * Posting to the main looper makes the answer arrive only once that looper runs, and release drops
 * answers not yet delivered.
 */
package com.calveto.obfuscation;

import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the store's licensing service, which can't run here. It answers every request
 * NOT_LICENSED, later on the main thread as the service would; nothing in it lets a check pass.
 */
public final class LicenseService {

    public static final int NOT_LICENSED = 2034686489;

    public interface Answer {
        void onAnswer(int result);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());

    public void check(String packageName, String publicKey, final Answer answer) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                answer.onAnswer(NOT_LICENSED);
            }
        });
    }

    public void release() {
        handler.removeCallbacksAndMessages(null);
    }

}
