/*
 * Keeps a disk cache of downloaded files in a directory beside the app's files directory. An index
 * file, cacheindex.txt, holds one line per entry with its URL, relative path, expiry in epoch
 * seconds, size and CRC32. Initialize must run first: it creates the directory and loads the index
 * into a static list, and the other methods return null or false, or report failure, until then.
 * getFile runs getFile_main on a new thread. If an entry is still valid, its size and checksum are
 * checked, its expiry is extended and the handler is called; a broken or missing file is
 * invalidated and fetched again. A download writes the bytes, records the entry and rewrites the
 * index. Changes to the list lock the list, and index reads and writes lock the constant file-name
 * string.
 */
package jp.valdelix.sdk.common.util;

import android.content.Context;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;

import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpResponseHandler;

/**
 * 動画キャッシュ管理クラス.
 *
 */
public class StorageFileManager {
	/**
	 * Appended to the parent of the app's files directory, so the cache sits beside that directory
	 * rather than inside it.
	 */
	private static final String _cachePath = "/ValdelixCacheDir/";
	private static final String _cacheControlFile = "cacheindex.txt";
	private static final boolean _debug = false;
	/**
	 * Seconds: 864000 = 10 × 86400. It is added to the current epoch seconds to form
	 * expirationTime.
	 */
	private static final long _cacheExpireTerm = 864000; // 有効期限は10日

	public static StorageFileManager getInstance() {
		return instance;
	}

	private static boolean _isInitialized = false;
	private static String _cacheDirPath = null;

	public static boolean isInitialized() {
		return _isInitialized;
	}

	public static String getCacheDirPath() {
		return _cacheDirPath;
	}

	public static boolean IsDebug() {
		return _debug;
	}

	/**
	 * In-memory copy of the index. Initialize replaces it with the result of getCacheFileInfo, and
	 * updateCacheFileInfo changes it while holding its lock.
	 */
	private static List<CacheFileInfo> cacheFileInfoList = new ArrayList<CacheFileInfo>();
	private static final StorageFileManager instance = new StorageFileManager();

	private StorageFileManager() {
	}


	/**
	 * キャッシュクラスの初期化
	 */
	public static void Initialize() {
		// Once set up, later calls do nothing. If the context is null, the flag stays false and a
		// later call tries again.
		if (!_isInitialized) {
			Context _context = ValdelixSettings.getContext();

			if (_context != null && !_context.equals("")) {

				File dir = new File(_context.getFilesDir().getParent() + _cachePath);
				LogUtils.debug("StorageFileManager path:" + _context.getFilesDir().getParent() + _cachePath);
				if (dir != null) {
					// The path is stored and the flag set even when mkdirs fails.
					_cacheDirPath = dir.getPath();
					if (!dir.exists()) {
						dir.mkdirs();
						LogUtils.debug("########## StorageFileManager Dir Create. ##########");
					}
					_isInitialized = true;
				}
				// Runs after _isInitialized is set, because getCacheFileInfo returns null while
				// the flag is false.
				cacheFileInfoList = getCacheFileInfo();
			}
		}
	}

	public static String getCacheDir() {
		return _cacheDirPath;
	}

	/**
	 * キャッシュ情報の文字列化
	 * - cinfoの内容をもとに，cacheindex.txtへ書き込むための形式にフォーマット
	 * @param cinfo
	 */
	private static String formatting(CacheFileInfo cinfo) {
		String originalUrl, cacheFilePath;

		// A "::" inside the URL or path becomes a marker, so each record keeps exactly five "::"
		// fields. For example, "a::b" is written as "a%_:_:_%b", and deformatting turns it back
		// for the first two fields.
		originalUrl = cinfo.originalUrl.replaceAll("::", "%_:_:_%");
		cacheFilePath = cinfo.cacheFilePath.replaceAll("::", "%_:_:_%");
		return originalUrl + "::" + cacheFilePath + "::" + cinfo.expirationTime + "::" + cinfo.filesize + "::" + cinfo.checksum;
	}

	/**
	 * formatting()で変換されたcache情報をデコード
	 * @param formatted_string
	 */
	private static CacheFileInfo deformatting(String formatted_string) {
		CacheFileInfo cinfo = null;

		// A line without exactly five fields, such as a blank line, returns null and is skipped. A
		// non-numeric third or fourth field makes Long.parseLong throw NumberFormatException to
		// the caller.
		String[] fields = formatted_string.split("::");
		if (fields.length != 5) {
			return null;
		}

		// originalUrl、cacheFilePathのみエスケープされている
		for (int i = 0; i < 2; i++) {
			fields[i] = fields[i].replaceAll("%_:_:_%", "::");
		}

		// originalUrl::cacheFilePath::expirationTime::filesize::checksum
		cinfo = getInstance().new CacheFileInfo();
		cinfo.originalUrl = fields[0];
		cinfo.cacheFilePath = fields[1];
		cinfo.expirationTime = Long.parseLong(fields[2]);
		cinfo.filesize = Long.parseLong(fields[3]);
		cinfo.checksum = fields[4];
		return cinfo;
	}

	/**
	 * cacheindex.txtを読み込みキャッシュ情報のリストとして返す
	 *
	 * @return
	 */
	public static List<CacheFileInfo> getCacheFileInfo() {
		CacheFileInfo cinfo;
		List<CacheFileInfo> cacheFileInfoList = null;

		// 初期化チェック
		if (!isInitialized()) {
			return cacheFileInfoList;
		}

		cacheFileInfoList = new ArrayList<CacheFileInfo>();
		// Uses the same lock as saveCacheFileInfo, so a read does not overlap a rewrite of the
		// index.
		synchronized (_cacheControlFile) {
			File f = new File(getCacheDirPath() + "/" + _cacheControlFile);

			if (f.canRead()) {
				try (BufferedReader rb = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
					String line;
					while ((line = rb.readLine()) != null) {
						cinfo = StorageFileManager.deformatting(line);
						if (cinfo != null) {
				            // 有効期限チェック
				            if (cinfo.expirationTime > 0 && cinfo.expirationTime < (new Date()).getTime() / 1000) {
				                File cf = new File(getCacheDirPath() + "/" + cinfo.cacheFilePath);
				                if (f.exists()) {
				                    cf.delete();
				                }
				                // A dropped entry is left out of the returned list, but the index
				                // file keeps it until the next save.
				                continue;
				            }

							cacheFileInfoList.add(cinfo);
						}
					}
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
				}
			}
		}
		// Holds an empty list if the index cannot be read, or the entries read before an I/O
		// error.
		return cacheFileInfoList;
	}

	/**
	 * キャッシュファイルのリスト情報をファイルに書き出す
	 *
	 * @param cacheFileInfoList
	 * @return true:ファイル書き出し成功、false:ファイル書き出し失敗
	 */
	private static boolean saveCacheFileInfo(List<CacheFileInfo> cacheFileInfoList) {
		boolean result = false;
		long time;

		// 初期化チェック
		if (!isInitialized()) {
			return result;
		}

		// An empty list returns false without opening the file, so this method never truncates the
		// index to nothing.
		if (cacheFileInfoList.size() <= 0) {
			return result;
		}

		// キャッシュ情報ファイルをクリアする
		synchronized (_cacheControlFile) {
			// FileOutputStream without append truncates the index, and only the entries that pass
			// the checks below are written back.
			try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(getCacheDirPath() + "/" + _cacheControlFile)))) {

				for (final CacheFileInfo cacheFileInfo : cacheFileInfoList) {
		            //
		            // ファイルの存在チェック
		            //
		            if (!StorageFileManager.checkStoragefile("/" + cacheFileInfo.cacheFilePath)) {
		                LogUtils.debug("########## cacheFile not exists : " + getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);
		            	continue;
		            }

					time = (new Date()).getTime() / 1000;

		            // 有効期限チェック
		            if (cacheFileInfo.expirationTime > 0 && cacheFileInfo.expirationTime < time) {
		                LogUtils.debug("########## cacheFile expired : " + getCacheDirPath() + "/" + cacheFileInfo.cacheFilePath);

						//期限切れのキャッシュを削除
		                String cache = "/" + cacheFileInfo.cacheFilePath;
		                if (StorageFileManager.checkStoragefile(cache)) {
		                	File file = new File(getCacheDirPath()+ "/" + cacheFileInfo.cacheFilePath);
		                	if (file.delete()) {
		                		LogUtils.debug("########## cacheFile expired file deleted : " + getCacheDirPath()+ "/" + cacheFileInfo.cacheFilePath);
		                	} else {
		                		LogUtils.debug("########## cacheFile expired file delete unknown error : " + getCacheDirPath()+ "/" + cacheFileInfo.cacheFilePath);
		                	}
		                }
		                continue;
		            }

		            //キャッシュすべき情報を書き込む
					bw.write(formatting(cacheFileInfo));
					bw.newLine();
				}

				// True only after every entry was processed without an I/O error;
				// try-with-resources then flushes and closes the writer.
				result = true;
			} catch (FileNotFoundException e) {
				return false;
			} catch (IOException e) {
				return false;
			}
		}
		return result;
	}

	/**
	 * キャッシュファイルのリスト情報に，指定のキャッシュファイル情報を追加
	 *
	 * @param cacheFileInfo
	 * @return true:キャッシュファイル情報追加成功、false:キャッシュファイル情報追加失敗
	 */
	private static boolean updateCacheFileInfo(CacheFileInfo cacheFileInfo) {
		boolean contain = false;
		boolean result = false;

		// 初期化チェック
		if (!isInitialized()) {
			return result;
		}

		// Matches on originalUrl and replaces every matching slot, not only the first. The whole
		// list is then saved while the list lock is still held.
		synchronized (cacheFileInfoList) {
			for (int i = 0; i < cacheFileInfoList.size(); i++) {
				// 同じファイルがすでにあった場合は新しい情報に置き換える
				if (cacheFileInfo.originalUrl.equals(cacheFileInfoList.get(i).originalUrl)) {
					cacheFileInfoList.set(i, cacheFileInfo);
					contain = true;
				}
			}
			if (!contain) {
				cacheFileInfoList.add(cacheFileInfo);
			}
			// Reports only the file write; the in-memory change has already happened even when
			// this returns false.
			result = saveCacheFileInfo(cacheFileInfoList);
		}
		return result;
	}

	/**
	 * StorageManagerHandlerを通してコールバックを受け取る動画ファイルの取得
	 *
	 * @param url
	 * @param handler
	 */
	public static void getFile(final String url, final String path, final StorageManagerHandler handler) {
		// getFile returns at once, and the result reaches the caller only through the handler.
		Thread thread = new Thread(new Runnable() {
			public void run() {
				getFile_main(url, path, handler);
			}
		});
		thread.start();
	}

	/**
	 * ValdelixHttpResponseHandlerを通してコールバックを受け取る動画ファイルの取得
	 *
	 * @param url
	 * @param handler
	 */
	private static void getFile_main(final String url, final String path, final StorageManagerHandler handler) {
		CacheFileInfo cinfo;
		File f;

		//初期化チェック
		if (!isInitialized()) {
			if (handler != null) {
				handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NEED_TO_INITIALIZE));
			}
			return;
		}

		// システム内に既に有効なキャッシュ情報が存在する場合
		cinfo = cacheFileExists(url);
		// Valid means the expiry is strictly later than now in epoch seconds. The file is located
		// by the path argument, while onFinished reports cinfo.cacheFilePath.
		if (cinfo != null && cinfo.expirationTime > (new Date()).getTime() / 1000) {
			LogUtils.debug("########## CACHEPATH : " + getCacheDirPath() + "/" + path);
			f = new File(getCacheDirPath() + "/" + path);
			// ファイル存在共、読み込み権限がある
			if (f.exists() && f.canRead()) {
				String sum = "";

				// 内部ストレージのファイルを読み込むfis
				byte[] bytes = new byte[1024];
				try (FileInputStream fis = new FileInputStream(getCacheDirPath() + "/" + path)) {
					ByteArrayOutputStream baos = new ByteArrayOutputStream();
					int size;
					while ((size = fis.read(bytes)) > 0) {
						baos.write(bytes, 0, size);
					}
					baos.close();
					bytes = baos.toByteArray();
				} catch (FileNotFoundException e1) {
					e1.printStackTrace();
				} catch (IOException e1) {
					e1.printStackTrace();
				}

				// CRCチェックを行う為byte配列を作成
				CRC32 crc = new CRC32();
				crc.update(bytes, 0, bytes.length);
				// The CRC32 value is stored as a decimal string, the same form onSuccessBin
				// writes, so the string compare matches an intact file.
				sum = String.valueOf(crc.getValue());

				long size = f.length();

				// ファイルサイズと、チェックサムチェック
				if (size == cinfo.filesize && sum.equals(cinfo.checksum)) {
					// The expiry slides: each verified hit resets it to now plus 10 days. For
					// example, now = 1,000,000 gives 1,864,000.
					cinfo.expirationTime = (new Date()).getTime() / 1000 + _cacheExpireTerm; // 有効期限を10日間延長する
					updateCacheFileInfo(cinfo);
					if (handler != null) {
						handler.onFinished(cinfo.originalUrl, getCacheDirPath() + "/" + cinfo.cacheFilePath);
					}
				} else {
					// ファイルは壊れているので失効させる
					LogUtils.debug("########## cache file broken : " + getCacheDirPath() + "/" + path);

					// With an expiry of 0, the recursive call takes the download branch, since 0
					// is neither later than now nor -1.
					cinfo.expirationTime = 0;
					updateCacheFileInfo(cinfo);

					// ファイルを再度取得するための処理
					getFile_main(url, path, handler);
				}
			} else { // 本体のストレージからファイルを削除されている場合
				// cacheindex.txtを失効情報上書きする
				LogUtils.debug("########## cache file not exists : " + getCacheDirPath() + "/" + path);
				cinfo.expirationTime = 0;
				updateCacheFileInfo(cinfo);

				// ファイルを再度取得するための処理
				getFile_main(url, path, handler);
			}
		} else if (cinfo != null && cinfo.expirationTime == -1) {	// 保存中の場合 -> 少し待って再試行する
			try {
				Thread.sleep(3);
				getFile_main(url, path, handler);
			} catch (InterruptedException e1) {
				if (handler != null) {
					handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
				}
			} catch (Exception e1) {
				if (handler != null) {
					handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
				}
			}
		} else {
			// ダウンロードを開始
			// onSuccessedの引数にbyte配列しか渡ってこないので、取得できたファイルを正式なファイル名で保存する
			ValdelixHttpResponseHandler getHandler =
				new ValdelixHttpResponseHandler() {
					@Override
					protected void onSuccess(final String responseBody) {
						// Only onSuccessBin stores a file; a text response is logged and the
						// handler is not called.
						LogUtils.debug("########## Error: successed response not equals byte");
					}

					@Override
					protected void onSuccessBin(final byte[] responseBody) {
						CRC32 crc = new CRC32();
						// The CRC is computed over the received bytes, the same way the cache-hit
						// path checks them later.
						crc.update(responseBody, 0, responseBody.length);

						final File file = new File(getCacheDirPath() + "/" +path);
						// The path may name subdirectories, so missing parents are created before
						// writing.
						File dir = file.getParentFile();
						if (!dir.exists()) {
							dir.mkdirs();
						}
						try (FileOutputStream outStream = new FileOutputStream(file)) {
							outStream.write(responseBody);
							outStream.flush();
						} catch (final FileNotFoundException e) {
							if (handler != null) {
								handler.onFailed(url, e);
							}
							return;
						} catch (final IOException e) {
							if (handler != null) {
								handler.onFailed(url, e);
							}
							return;
						}

						boolean result = true;

						if (!result) {
							if (handler != null) {
								handler.onFinished(url, url);
							}
						} else {
							CacheFileInfo cinfo = getInstance().new CacheFileInfo();
							cinfo.originalUrl = url;
							cinfo.cacheFilePath = path;
							cinfo.expirationTime = (new Date()).getTime() / 1000 + _cacheExpireTerm; // 有効期限を10日後に設定する
							// The size is taken from the file on disk after the write, which is
							// what the cache-hit path compares f.length() against.
							cinfo.filesize = file.length();
							cinfo.checksum = String.valueOf(crc.getValue());

							// The return value is ignored, so the handler is told of success even
							// if the index write fails.
							StorageFileManager.updateCacheFileInfo(cinfo); // キャッシュを保存する
							if (handler != null) {
								handler.onFinished(cinfo.originalUrl, getCacheDirPath() + "/" + cinfo.cacheFilePath);
							}
						}
					}

					@Override
					protected void onFailure(final Throwable e, final String responseBody) {
						if (handler != null) {
							handler.onFailed(url, new ValdelixException(ValdelixErrors.ErrorCode.VALDELIX_NETWORK_ERROR));
						}
					}
				};

			ValdelixHttpClient httpClient = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_VALDELIX);
			httpClient.get(url, null, false, getHandler, true);
		}
	}

	/**
	 * 指定URLのキャッシュ情報を返す
	 *
	 * @param url
	 * @return キャッシュ情報、存在しない場合はnull
	 */
	public static CacheFileInfo cacheFileExists(final String url) {
		if (!isInitialized()) {
			return null;
		}

		// Returns the first match by identity, not a copy, so getFile_main's changes to
		// expirationTime change the in-memory list directly.
		synchronized (cacheFileInfoList) {
			for (CacheFileInfo info : cacheFileInfoList) {
				if (info.originalUrl.equals(url)) {
					return info;
				}
			}
		}
		return null;
	}

	/**
	 * ストレージのパスを取得する
	 *
	 * @return
	 */
	public String getStoragePath() {
		// Gives the canonical path of the files directory itself, not of the cache directory
		// beside it. It is null when there is no context or on IOException.
		String path = null;
		Context _context = ValdelixSettings.getContext();

		if (_context == null) {
			return path;
		}

		try {
			path = ValdelixSettings.getContext().getFilesDir().getCanonicalPath();
		} catch (IOException e) {
			LogUtils.printStackTrace(e);
		}
		return path;
	}

	/**
	 * キャッシュ情報を格納するクラス
	 *
	 */
	public class CacheFileInfo {
		/**
		 * 本体ストレージのキャッシュ動画のパス
		 */
		public String cacheFilePath = "path";
		/**
		 * 元動画のURL
		 */
		public String originalUrl = "url";
		/**
		 * Epoch seconds. getFile_main sets 0 to invalidate an entry and treats -1 as a save in
		 * progress.
		 */
		public long expirationTime = 0;
		public long filesize = 0;
		/**
		 * Decimal string of the CRC32 of the file's bytes.
		 */
		public String checksum = "sum";

		public CacheFileInfo() {
		}

		public CacheFileInfo(String path, String orgpath, String url, long expire, long size, String sum) {
			this.cacheFilePath = path;
			this.originalUrl = url;
			this.expirationTime = expire;
			this.filesize = size;
			this.checksum = sum;
		}
	}

	/**
	 * getFileメソッドに渡すHandlerクラス
	 *
	 */
	public interface StorageManagerHandler {
		public void onFinished(final String originalUrl, final String path);

		public void onFailed(final String originalUrl, final Exception e);
	}

	public static boolean checkStoragefile(String name) {
		// name must begin with "/", since it is joined onto the cache directory path without a
		// separator.
		File file = new File(getCacheDirPath() + name);
		return file.exists();
	}
}
