/*
 * Hands the given Intent straight to GCMExtend.setup.
 */
package jp.obririx;

import android.content.Intent;

import jp.obririx.pesm.GCMExtend;

public class GCMInterface {
    public static void setup(Intent intent) {
        GCMExtend.setup(intent);
    }
}
