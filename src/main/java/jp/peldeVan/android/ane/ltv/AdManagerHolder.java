/*
 * Holds a single AdManager in a public static field that any code can read or replace.
 */
package jp.peldeVan.android.ane.ltv;

import jp.peldeVan.android.AdManager;

public final class AdManagerHolder {
    public static AdManager adManager;
}
