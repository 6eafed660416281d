/*
 * Subclass of ValdelixProvider that adds nothing to what it inherits.
 */
package jp.obririx.applinkNetwork.android;

import jp.valdelix.sdk.common.ValdelixProvider;

public class ApplinkNetworkProvider extends ValdelixProvider {
}
