/*
 * Callback for receiving an activity result: request code, result code and returned Intent.
 */
package jp.obririx.common;

import android.content.Intent;

public interface ActivityResultHandler {
	void handleActivityResult( int requestCode, int resultCode, Intent data );
}
