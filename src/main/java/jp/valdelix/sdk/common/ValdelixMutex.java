/*
 * Polls a condition on a new daemon thread every 50 ms for up to 10 s, then calls onFinish once
 * with the outcome. The caller returns at once. The check and the success callback of every waiter
 * run under one shared lock, so they never overlap across waits.
 */
package jp.valdelix.sdk.common;

/**
 * 条件が満たされるまで別スレッドで待ち合わせるクラス（呼び出し元はブロックしない）
 */
public class ValdelixMutex {

	/** 待ち合わせのタイムアウト（ミリ秒） */
	private static final long TIMEOUT = 10000;

	/** 確認間隔（ミリ秒） */
	private static final long INTERVAL = 50;

	private static final Object checkLock = new Object();

	public static void WaitFor(final Object lock, final ValdelixMutexCheckHandler handler) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				long end = System.currentTimeMillis() + TIMEOUT;
				while (true) {
					// 条件の確認と完了処理は他の待ち合わせと重ならないようにする
					synchronized (checkLock) {
						if (handler.check()) {
							handler.onFinish(true);
							return;
						}
					}
					// The deadline is tested after the condition, so a condition that is true at
					// the last poll still succeeds.
					if (System.currentTimeMillis() > end) {
						handler.onFinish(false);
						return;
					}
					try {
						Thread.sleep(INTERVAL);
					} catch (InterruptedException e) {
						// An interrupt is reported as false, the same as a timeout.
						handler.onFinish(false);
						return;
					}
				}
			}
		};
		// A daemon thread, so a pending wait does not keep the process alive.
		thread.setDaemon(true);
		thread.start();
	}
}
