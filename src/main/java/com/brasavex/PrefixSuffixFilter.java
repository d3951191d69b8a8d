/*
 * Accepts names ending in the given suffix; prefix stays null so its test is skipped, and a null
 * suffix accepts every name.
 */
package com.brasavex;

import java.io.File;
import java.io.FilenameFilter;

public final class PrefixSuffixFilter implements FilenameFilter {
    private String prefix = null, suffix;

    public PrefixSuffixFilter(String suffix) {
        this.suffix = suffix;
    }

    @Override
    public final boolean accept(File dir, String name) {
        boolean v=true;
        v&=prefix!=null?name.startsWith(prefix):v;
        v&=suffix!=null?name.endsWith(suffix):v;
        return v;
    }
}
