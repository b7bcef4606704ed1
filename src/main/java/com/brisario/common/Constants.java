/*
 * Shared constants: a fixed US locale, a one-value UI type enum that carries its label, and a
 * public, non-final array of target package names.
 */
package com.brisario.common;

import java.util.Locale;

public class Constants {
    public static final Locale LOCALE = Locale.US;

    public enum UiType {
        UI("UI"),
        ;

        public final String name;

        UiType(String name) {
            this.name = name;
        }
    }

    public static String[] targetPackages = new String[]{
            "com.alibaba.android.rimet",
            "com.tencent.mm",
    };
}
