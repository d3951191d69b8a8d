/*
 * Mutable holder whose toString joins kind, version, name, path, value and timestamp with pipes,
 * leaving out note.
 */
package com.calveto.obfuscation;

import android.text.TextUtils;

public final class Record {

    public int kind;
    public int version;
    public String name, path, value;
    public long timestamp;
    public String note;

    @Override
    public final String toString() {
        return TextUtils.join("|", new Object[]{kind, version, name, path, value, timestamp});
    }

}
