/*
 * Callback pair for reacting when the host pauses and when it resumes.
 */
package jp.obririx.common;

public interface PauseResumeHandler {
	void handleOnPause();
	void handleOnResume();
}
