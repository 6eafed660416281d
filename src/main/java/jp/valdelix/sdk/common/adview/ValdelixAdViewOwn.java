package jp.valdelix.sdk.common.adview;

import android.media.MediaScannerConnection;
import android.net.Uri;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

import jp.valdelix.sdk.analysis.AnalysisNetwork;
import jp.valdelix.sdk.common.ValdelixApiUrl;
import jp.valdelix.sdk.common.ValdelixCache;
import jp.valdelix.sdk.common.ValdelixConsts;
import jp.valdelix.sdk.common.ValdelixConstsForSDK;
import jp.valdelix.sdk.common.ValdelixErrors;
import jp.valdelix.sdk.common.ValdelixException;
import jp.valdelix.sdk.common.ValdelixSettings;
import jp.valdelix.sdk.common.ValdelixWorks;
import jp.valdelix.sdk.common.network.ValdelixHttpClient;
import jp.valdelix.sdk.common.network.ValdelixHttpJsonResponseHandler;
import jp.valdelix.sdk.common.network.ValdelixNetworkHandler;
import jp.valdelix.sdk.common.util.LogUtils;
import jp.valdelix.sdk.common.util.StorageFileManager;
import jp.valdelix.sdk.common.util.Utils;
import jp.valdelix.sdk.recommend.RecommendNetworkConsts;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field and method is static; the single private instance returned by getInstance carries no
 * state of its own and exists only as a handle.
 */
public class ValdelixAdViewOwn {
    public static final String L14_ADDATA_DISPLAY_FOR_KEY = "responseaddata_L14";
    public static final String L15_ADDATA_TEMPLATE_FOR_KEY = "templatedata_L15";
    public static final String LOTTERY_AD_DATA_FOR_KEY = "lotteryaddatakey";

    /**
     * Evaluated once, when the class loads, from the environment active at that moment;
     * getVideoParts joins it with the media_player/ paths below to form download URLs.
     */
    public static final String VIDEO_AD_UI_URL_PREFIX = ValdelixSettings.getEnvironment().getURL()
            + "/img/assets/";

    /**
     * Not final: getVideoParts overwrites this path, the download path below and the error text
     * with their _EN values when the device language is not "ja", and they stay changed for the
     * rest of the process.
     */
    public static String VIDEO_AD_UI_URL_BACK = "media_player/back_ja.png";
    public static String VIDEO_AD_UI_URL_DL = "media_player/dl_ja.png";
    public static final String VIDEO_AD_UI_URL_PLAY = "media_player/play.png";
    public static final String VIDEO_AD_UI_URL_STOP = "media_player/stop.png";
    public static final String VIDEO_AD_UI_URL_SOUND_OFF = "media_player/sound_off.png";
    public static final String VIDEO_AD_UI_URL_SOUND_ON = "media_player/sound_on.png";
    public static String VIDEO_AD_UI_ERROR_TEXT = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";

    public static final String VIDEO_AD_UI_URL_BACK_EN = "media_player/back_en.png";
    public static final String VIDEO_AD_UI_URL_BACK_JA = "media_player/back_ja.png";
    public static final String VIDEO_AD_UI_URL_DL_EN = "media_player/dl_en.png";
    public static final String VIDEO_AD_UI_URL_DL_JA = "media_player/dl_ja.png";
    public static final String VIDEO_AD_UI_ERROR_TEXT_EN = "An error occurred\n\n\nduring video playback.";
    public static final String VIDEO_AD_UI_ERROR_TEXT_JA = "通信エラーが発生しました。\n\n\n電波が良いところでお試しください。";

    /**
     * 72 * 60 * 60 = 259200, passed as the expiry to ValdelixCache.setCache for both the L-14 and
     * the L-15 response.
     */
    private static final int _cacheExpireTerm = 72 * 60 * 60;

    private static final ValdelixAdViewOwn instance = new ValdelixAdViewOwn();
    public static ValdelixAdViewOwn getInstance() {
        return instance;
    }

    private ValdelixAdViewOwn() {
    }

    /**
     * Parsed L-14 data. Parsing only appends to these lists, so they are emptied solely by
     * clearAllData; a second successful parse without clearing would add duplicates, which is what
     * the initialize_L14 flag prevents.
     */
    private static List<OwnParseList> OwnList = new ArrayList<OwnParseList>();
    private static List<OwnParseAdModel> OwnAdModel = new ArrayList<OwnParseAdModel>();
    private static List<OwnParseBannerDisplayStatus> OwnBanner = new ArrayList<OwnParseBannerDisplayStatus>();
    private static List<OwnParseSpec> OwnSpec = new ArrayList<OwnParseSpec>();
    private static List<OwnParseLocationSpec> OwnLocationSpec = new ArrayList<OwnParseLocationSpec>();

    /**
     * Selections from the latest getLotteryAdData draw for ad types 2 and 3; sendAdAreaDisplayData
     * reads them back so it reports exactly the ads placed on the page.
     */
    private static List<OwnParseList> ad_type_2_list = new ArrayList<OwnParseList>();
    private static List<OwnParseList> ad_type_3_list = new ArrayList<OwnParseList>();

    /**
     * Parallel lists rebuilt by getopenInterstitialURL: index i of ad_type_5_spec holds the spec,
     * or null, matching ad i of ad_type_5_list, and both the weighted draw and
     * sendInterstitialDisplayData depend on that pairing.
     */
    private static List<OwnParseList> ad_type_5_list = new ArrayList<OwnParseList>();
    private static List<OwnParseSpec> ad_type_5_spec = new ArrayList<OwnParseSpec>();

    private static List<OwnParseUrl> OwnUrl = new ArrayList<OwnParseUrl>();

    /**
     * Created lazily by generateImpressionId and then reused in every target URL, every
     * [[IMPRESSION_ID]] substitution and every analytics report; nothing in this class sets it
     * back to null.
     */
    private static String impression_id = null;

    /**
     * initialize is read by loadLotteryData; the L14 and L15 flags make each response parse run
     * once until clearAllData, or an L-15 parse error, lowers them.
     */
    private static boolean initialize = false;
    private static boolean initialize_L14 = false;
    private static boolean initialize_L15 = false;

    /**
     * Top-level values taken from the L-14 response and substituted into templates as [[NS]] and
     * [[SELF]] and into target URLs as ad_id_from; they stay empty strings until a response
     * carries them.
     */
    private static String ad_id = "";
    private static String NS = "";
    private static String self = "";

    private static final boolean _debug_log_out_L14_list = false;
    private static final boolean _debug_log_out_L14_admodel = false;
    private static final boolean _debug_log_out_L14_spec = false;
    private static final boolean _debug_log_out_L14_locationspec = false;
    private static final boolean _debug_log_out_L14_banner = false;
    private static final boolean _debug_log_out_L15 = false;

    /**
     * Raising this flag makes loadLotteryData return without touching the saved counts.
     */
    public static void setInitialized() {
        initialize = true;
    }

    public static boolean IsInitialize() {
        return initialize;
    }

    /**
     * Empties all six parsed lists, wipes the whole cache directory on disk and lowers the three
     * flags, so the next L-14 and L-15 responses are parsed from scratch and their files must be
     * fetched again.
     */
    public static void clearAllData() {
        OwnList.clear();
        OwnAdModel.clear();
        OwnSpec.clear();
        OwnBanner.clear();
        OwnUrl.clear();
        OwnLocationSpec.clear();
        deleteAllAdFile();

        initialize = false;
        initialize_L14 = false;
        initialize_L15 = false;
    }

    /**
     * Removes only the cached JSON responses; the lists already parsed into memory and the files
     * on disk stay as they are.
     */
    public static void removeJsonCache() {
        ValdelixCache.removeCache(L14_ADDATA_DISPLAY_FOR_KEY);
        ValdelixCache.removeCache(L15_ADDATA_TEMPLATE_FOR_KEY);
    }

    /**
     * Deletes everything under the cache directory, templates and res/ images alike, but keeps the
     * directory itself (see deletefolder).
     */
    public static void deleteAllAdFile() {
        String path = StorageFileManager.getCacheDir();
        deletefolder(path);
    }

    /**
     * Narrower than deleteAllAdFile: only the res/ subfolder, where LotteryDownloadAdData and
     * getVideoPosterImages store images, is emptied.
     */
    public static void deleteAllResource() {
        String path = StorageFileManager.getCacheDir() + "res/";
        deletefolder(path);
    }

    /**
     * Caches the response, fills OwnList, OwnAdModel, OwnSpec, OwnLocationSpec and OwnBanner,
     * queues banner downloads and reports success with the same JSON object. An entry whose own
     * parsejson returns false is skipped rather than failing the whole response.
     */
    public static void AdjsonparseL14(final JSONObject jsonObject, final ValdelixNetworkHandler handler) {
        if (jsonObject == null) {
            LogUtils.debug("########## Error : parase L-14 jsonObject is null. ##########");
            handler.onFailure(new ValdelixException(
                    ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        }

        // A repeated call returns without calling the handler at all, so a caller waiting for
        // onSuccess or onFailure on a second response will get neither.
        if (initialize_L14) {
            LogUtils.debug("########## parase L-14 jsonObject is parsed. ##########");
            return;
        }

        // The flag is raised before any parsing so a repeated call is ignored even if this one
        // later fails; the catch block lowers it again through clearAllData.
        initialize_L14 = true;
        ValdelixCache.setCache(L14_ADDATA_DISPLAY_FOR_KEY,
                jsonObject, _cacheExpireTerm);

        try {
            LogUtils.debug("########## parase L-14 jsonObject start. ##########");

            if (jsonObject.has("ad_id")) {
                ad_id = jsonObject.getString("ad_id");
            }
            if (jsonObject.has("NS")) {
                NS = jsonObject.getString("NS");
            }
            if (jsonObject.has("self")) {
                self = jsonObject.getString("self");
            }

            // org.json's getJSONArray throws JSONException when the key is missing or holds
            // something other than an array, and that lands in the catch block at the end.
            JSONArray listjsonArray = jsonObject.getJSONArray("list");
            if (listjsonArray != null) {
                LogUtils.debug("--------------------- list jsonObject ---------------------");
                for (int i = 0; i < listjsonArray.length(); i++) {
                    OwnParseList list = new OwnParseList();
                    if (list.parsejson(listjsonArray.getJSONObject(i))) {
                        OwnList.add(list);
                    }
                }
            } else {
                LogUtils.debug("########## Error : parase L-14 jsonObject no list error. ##########");
                handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            JSONArray admodeljsonArray = jsonObject.getJSONArray("ad_model_setting_list");
            if (admodeljsonArray != null) {
                LogUtils.debug("--------------------- admodel jsonObject ---------------------");
                for (int i = 0; i < admodeljsonArray.length(); i++) {
                    OwnParseAdModel model = new OwnParseAdModel();
                    if (model.parsejson(admodeljsonArray.getJSONObject(i))) {
                        OwnAdModel.add(model);
                    }
                }
            } else {
                LogUtils.debug("########## Error : parase L-14 jsonObject no ad_model_setting_list error. ##########");
                handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }


            // interstitial_spec_list is an object holding two arrays: ad_display_spec becomes
            // OwnSpec, the per-ad display limits and priority, and ad_location_display_spec
            // becomes OwnLocationSpec, the per-location frequency rules.
            JSONObject specjsonObject = jsonObject.getJSONObject("interstitial_spec_list");
            if (specjsonObject != null) {
                LogUtils.debug("--------------------- spec jsonObject ---------------------");

                JSONArray specjsonArray = specjsonObject.getJSONArray("ad_display_spec");
                if (specjsonArray != null) {
                    for (int i = 0; i < specjsonArray.length(); i++) {
                        OwnParseSpec spec = new OwnParseSpec();
                        if (spec.parsejson(specjsonArray.getJSONObject(i))) {
                            OwnSpec.add(spec);
                        }
                    }
                } else {
                    LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
                    handler.onFailure(new ValdelixException(
                            ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                    return;
                }

                LogUtils.debug("--------------------- location spec jsonObject ---------------------");
                specjsonArray = specjsonObject.getJSONArray("ad_location_display_spec");
                if (specjsonArray != null) {
                    for (int i = 0; i < specjsonArray.length(); i++) {
                        OwnParseLocationSpec spec = new OwnParseLocationSpec();
                        if (spec.parsejson(specjsonArray.getJSONObject(i))) {
                            OwnLocationSpec.add(spec);
                        }
                    }
                } else {
                    LogUtils.debug("########## Error : parase L-14 jsonObject no ad_location_display_spec error. ##########");
                    handler.onFailure(new ValdelixException(
                            ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                    return;
                }
            } else {
                LogUtils.debug("########## Error : parase L-14 jsonObject no interstitial_spec_list error. ##########");
                handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }


            JSONArray bannerjsonArray = jsonObject.getJSONArray("banner_display_status_list");
            if (bannerjsonArray != null) {
                LogUtils.debug("--------------------- banner jsonObject ---------------------");
                for (int i = 0; i < bannerjsonArray.length(); i++) {
                    OwnParseBannerDisplayStatus banner = new OwnParseBannerDisplayStatus();
                    if (banner.parsejson(bannerjsonArray.getJSONObject(i))) {
                        OwnBanner.add(banner);
                    }
                }
            } else {
                LogUtils.debug("########## Error : parase L-14 jsonObject no banner_display_status_list error. ##########");
                handler.onFailure(new ValdelixException(
                        ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
                return;
            }

            LogUtils.debug("########## parase L-14 jsonObject end. ##########");
            // Called only after every list is filled, because it sorts OwnSpec and reads banner
            // URLs from OwnList; its downloads run in the background and do not delay onSuccess.
            LotteryDownloadAdData();

            handler.onSuccess(jsonObject);

        } catch (JSONException e) {
            LogUtils.debug("########## Error : parase L-14 jsonObject error. ##########");
            LogUtils.printStackTrace(e);
            clearAllData();
            handler.onFailure(e);
        }
    }

    /**
     * Parses the template list into OwnUrl; the template files themselves are fetched later by
     * getTemplateFiles.
     */
    public static void AdjsonparseL15(final JSONObject jsonObject, final ValdelixNetworkHandler handler) {
        LogUtils.debug("########## parase L-15 jsonObject start. ##########");

        if (jsonObject == null) {
            LogUtils.debug("########## Error : parase L-15 jsonObject is null. ##########");
            handler.onFailure(new ValdelixException(
                    ValdelixErrors.ErrorCode.VALDELIX_ADNATIVE_JSON_ERROR));
            return;
        }

        if (initialize_L15) {
            LogUtils.debug("########## parase L-15 jsonObject is parsed. ##########");
            return;
        }

        // Raised before parsing; the catch block lowers it so a later response can be parsed
        // again.
        initialize_L15 = true;
        ValdelixCache.setCache(L15_ADDATA_TEMPLATE_FOR_KEY,
                jsonObject, _cacheExpireTerm);


        try {
            // toString(4) pretty-prints with a four-space indent and can itself throw
            // JSONException, which would also count as a failed parse.
            LogUtils.debug("########## L-15 json : " + jsonObject.toString(4));
            JSONArray listjsonArray = jsonObject.getJSONArray("list");
            for (int i = 0; i < listjsonArray.length(); i++) {
                OwnParseUrl list = new OwnParseUrl();
                if (list.parsejson(listjsonArray.getJSONObject(i))) {
                    OwnUrl.add(list);
                }
            }

            LogUtils.debug("########## parase L-15 jsonObject end. ##########");
            handler.onSuccess(jsonObject);

        } catch (JSONException e) {
            LogUtils.debug("########## Error : parase L-15 jsonObject error. ##########");
            LogUtils.printStackTrace(e);
            handler.onFailure(e);
            initialize_L15 = false;
        }
    }

    /**
     * Starts one download per OwnUrl entry. getTemplateFile skips entries already downloading or
     * downloaded, so calling this again only retries failed or newly added ones.
     */
    public static void getTemplateFiles() {

        if (OwnUrl.size() <= 0) {
            LogUtils.debug("########## no parase L-15 data. ##########");
        } else {
            for (int i = 0; i < OwnUrl.size(); i++) {
                getTemplateFile(OwnUrl.get(i));
            }
        }
    }

    /**
     * Downloads one file into the cache unless its path leaves the cache directory. The status on
     * opu goes NOT_DOWNLOAD to NOW_DOWNLOAD when the request starts, to DOWNLOADED on success and
     * back to NOT_DOWNLOAD on failure, so a later call retries; any other status is only logged.
     */
    public static void getTemplateFile(final OwnParseUrl opu) {
        // Initialize runs on every request; the null check covers the case where no manager could
        // be created, and then nothing is downloaded and the status is left unchanged.
        StorageFileManager.Initialize();
        if (StorageFileManager.getInstance() == null) {
            LogUtils.debug("########## StorageFileManager not Initialize. ##########");
        } else {
            if (!isInsideCacheDir(opu.getPath())) {
                LogUtils.debug("########## getTemplateFile invalid path : " + opu.getPath() + " ##########");
            } else if (opu.GetDownloadStatus() == OwnParseUrl.DlStatus.NOT_DOWNLOAD) {
                opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOW_DOWNLOAD);
                StorageFileManager.getFile(opu.getUrl(), opu.getPath(),
                        new StorageFileManager.StorageManagerHandler() {
                            @Override
                            public void onFinished(String url, String path) {
                                LogUtils.debug("getFile OK URL : " + url);
                                LogUtils.debug("getFile OK LOCAL : " + path);
                                opu.SetDownloadStatus(OwnParseUrl.DlStatus.DOWNLOADED);
                            }
                            @Override
                            public void onFailed(String url, Exception exception) {
                                LogUtils.debug("getFile Failed : " + url);
                                opu.SetDownloadStatus(OwnParseUrl.DlStatus.NOT_DOWNLOAD);
                            }
                        });
            } else {
                LogUtils.debug("########## getTemplateFile Status" + opu.GetDownloadStatus().GetStatus() + " . ##########");
            }
        }
    }

    /**
     * Resolves the cache directory and the joined path canonically, collapsing "." and ".."
     * segments and symbolic links, and accepts only a target strictly beneath the directory.
     * Because a separator is appended to the base, "a/../../x" fails, the directory itself fails,
     * and so does a sibling folder whose name merely begins with the cache folder's name. Null
     * input or an IOException during resolution gives false.
     */
    private static boolean isInsideCacheDir(String name) {
        if (name == null) {
            return false;
        }
        try {
            File base = new File(StorageFileManager.getCacheDirPath()).getCanonicalFile();
            File target = new File(base, name).getCanonicalFile();
            return target.getPath().startsWith(base.getPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Reads the downloaded template, replaces each [[...]] placeholder and writes the result
     * beside it as "_" + filename, the file callers then load. Only existing files whose path ends
     * in "html" are processed, and read or write errors are logged and swallowed, so the caller is
     * never told whether a new file was written.
     */
    public static void ReplaceTemplateFile(String filename, String apps, ValdelixConsts.AdVerticalAlign vAlign, int adModel, String adLocation) {
        String path = StorageFileManager.getCacheDirPath() + "/" + filename;

        File file = new File(path);
        if ((file != null) && file.exists() &&
                path.endsWith("html")) {
            try {
                FileInputStream is = new FileInputStream(file);
                BufferedReader br =
                        new BufferedReader(new InputStreamReader(is));

                StringBuilder sb = new StringBuilder();
                String line;
                // Every line, including the last, gets a CRLF appended, whatever line endings the
                // template had.
                while ((line = br.readLine()) != null) {
                    sb.append(line);
                    sb.append("\r\n");
                }
                br.close();
                is.close();

                String replace = sb.toString();

                // replaceAll takes its pattern as a regex, hence the escaped brackets, and treats
                // $ and \ in its replacement text specially, so values substituted this way must
                // not contain those characters.
                replace = replace.replaceAll("\\[\\[SDK_PATH\\]\\]", "file://" + StorageFileManager.getCacheDirPath());
                replace = replace.replaceAll("\\[\\[BASE_URL\\]\\]", ValdelixSettings
                        .getEnvironment().getURL());

                if (apps != null) {
                    // apps is inserted with the literal replace so characters in the ad JSON are
                    // not read as replacement syntax. Its line breaks are first normalised to LF
                    // and then each CR or LF becomes the two characters backslash and n, so the
                    // inserted text contains no raw line breaks.
                    replace = replace.replace("[[SDK_APPS]]", apps.replaceAll("\r\n", "\n").replaceAll("[\n\r]", "\\\\n"));
                }
                if (vAlign != null) {
                    // With no alignment given, the page gets TOP's value.
                    replace = replace.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(vAlign.getAlign()));
                } else {
                    replace = replace.replaceAll("\\[\\[VARTICAL_ALIGN\\]\\]", String.valueOf(ValdelixConsts.AdVerticalAlign.TOP.getAlign()));
                }
                // Stays "sandbox" for any environment other than the three named below.
                String env = "sandbox";
                if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.RELEASE) {
                    env = "release";
                }
                if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.DEVELOP) {
                    env = "develop";
                }
                if (ValdelixSettings.getEnvironment() == ValdelixConsts.Environment.STAGING) {
                    env = "staging";
                }
                replace = replace.replaceAll("\\[\\[APPLILINK_ENV\\]\\]", env);
                replace = replace.replaceAll("\\[\\[COUNTRY_CODE\\]\\]", "JP");
                // Makes sure an impression id exists before it is substituted; the same id then
                // appears in the page and in the reports sent afterwards.
                generateImpressionId();
                replace = replace.replaceAll("\\[\\[IMPRESSION_ID\\]\\]", impression_id);
                replace = replace.replaceAll("\\[\\[NS\\]\\]", NS);
                replace = replace.replaceAll("\\[\\[AD_MODEL\\]\\]", String.valueOf(adModel));
                replace = replace.replaceAll("\\[\\[AD_LOCATION\\]\\]", adLocation);
                replace = replace.replaceAll("\\[\\[SELF\\]\\]", self);

                try {
                    path = StorageFileManager.getCacheDirPath() + "/_" + filename;

                    File outFile = new File(path);
                    if (outFile.exists()) {
                        outFile.delete();
                    }

                    FileOutputStream outStream = new FileOutputStream(path);
                    OutputStreamWriter writer = new OutputStreamWriter(outStream);
                    writer.write(replace);
                    writer.flush();
                    writer.close();

                    // Only in the storage manager's debug mode is the written file passed to the
                    // media scanner, and the scan result is ignored.
                    if (StorageFileManager.IsDebug()) {
                        MediaScannerConnection.scanFile(
                                ValdelixSettings.getContext(),
                                new String[]{path},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    public void onScanCompleted(String path, Uri uri) {
                                    }
                                });
                    }

                    LogUtils.debug("Template size : " + replace.length());
                    LogUtils.debug("Template Replace ok : " + path);
                } catch (FileNotFoundException e) {
                    LogUtils.debug("########## Replace Write Error : File Not Found. ##########");
                    LogUtils.printStackTrace(e);
                } catch (IOException e) {
                    LogUtils.debug("########## Replace Write Error : File IO Error. ##########");
                    LogUtils.printStackTrace(e);
                }
            } catch (FileNotFoundException e) {
                LogUtils.debug("########## Replace Error : File Not Found. ##########");
                LogUtils.printStackTrace(e);
            } catch (IOException e) {
                LogUtils.debug("########## Replace Error : File IO Error. ##########");
                LogUtils.printStackTrace(e);
            }
        }
    }

    /**
     * Delegates entirely to clearAllData, so it clears everything parsed, not just expired
     * entries.
     */
    public static void RemoveExpiredData() {
        clearAllData();
    }

    /**
     * Sorts OwnSpec by ascending priority, then gathers banner and interstitial-banner URLs from
     * OwnList and downloads each into res/ under the last segment of its URL, the same paths
     * getJSONData points templates at. Download results are only logged.
     */
    public static void LotteryDownloadAdData() {
        if (OwnSpec.size() > 1) {
            Collections.sort(OwnSpec, new OwnParseSpecComparator());
        }

        List<String> dl_list = new ArrayList<String>();
        List<String> dl_name = new ArrayList<String>();
        int cnt = 0;
        for (int i = 0; i < OwnList.size(); i++) {
            // checkPublication(false) is true only for ads inside their date window whose package
            // is not installed; here it can keep an entry's interstitial banner off the download
            // list.
            boolean disp = OwnList.get(i).checkPublication(false);

            String banner = OwnList.get(i).getBannerURL();
            String i_banner = OwnList.get(i).getInterstitialBannerURL();
            String banner_file = OwnList.get(i).getBannerName();
            String i_banner_file = OwnList.get(i).getInterstitialBannerName();
            // New entries are taken only while fewer than four URLs are queued, and one entry can
            // add two, so the queue can end at five: after three URLs, an entry with two new
            // images brings it to five and nothing more is added.
            if (cnt < 4) {
                int flg = 0;
                int i_flg = 0;
                // Scans the queue so an image already queued by an earlier entry is not requested
                // twice.
                for (int j = 0; j < dl_list.size(); j++) {
                    if (dl_list.get(j).equals(banner)) {
                        flg = 1;
                    }
                    if ((dl_list.get(j).equals(i_banner)) &&
                            (!banner.endsWith(i_banner))) {
                        i_flg = 1;
                    }

                    if ((disp == false) || (cnt > 4)) {
                        i_flg = 1;
                    }
                }
                if (flg == 0) {
                    dl_list.add(banner);
                    dl_name.add(banner_file);
                    cnt++;
                }
                if (i_flg == 0) {
                    dl_list.add(i_banner);
                    dl_name.add(i_banner_file);
                    cnt++;
                }
            }
        }

        // dl_list and dl_name were filled in step, so index i gives both the URL and the file name
        // it is stored under.
        for (int i = 0; i < dl_list.size(); i++) {
            StorageFileManager.getFile(dl_list.get(i), "res/" + dl_name.get(i),
                    new StorageFileManager.StorageManagerHandler() {
                        @Override
                        public void onFinished(String url, String path) {
                        }
                        @Override
                        public void onFailed(String url, Exception exception) {
                            LogUtils.debug("getFile Failed : " + url);
                            LogUtils.printStackTrace(exception);
                        }
                    });
        }
    }

    public static String CreateTargetURL(OwnParseList parse_status, int ad_model, String ad_location, int index, boolean isAdArea) {
        String ret = "";

        generateImpressionId();

        try {
            boolean install = Utils.isInstalledAppli(parse_status.default_package);

            String target = "";
            String param = "";
            if (install == true) {
                if (isAdArea) {
                    target += ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
                } else {
                    target += ValdelixApiUrl.URL.RECOMMEND_L6_APP_START_APP.getUrl();
                }
            } else {
                target += ValdelixApiUrl.URL.RECOMMEND_L5_APP_CLICK_REGIST.getUrl();
            }
            String sub = ValdelixApiUrl.URL.ANALYSIS_AN3_CLICK_REGIST.getUrl();

            // Each field starts with "&" so they join into one query fragment; values are inserted
            // unencoded here and encoded together below.
            param += "&ad_id_from=" + ad_id;

            param += "&ad_id_to=" + parse_status.ad_id;

            param += "&is_sdk=1";

            param += "&ad_type=" + parse_status.ad_type;

            param += "&ad_model=" + ad_model;

            param += "&system=ad";

            param += "&impression_id=" + impression_id;

            param += "&ad_location=" + ad_location;

            param += "&appli_id_to=" + parse_status.appli_id;

            param += "&creative_id=" + parse_status.banner_name;

            param += "&display_number=" + index;

            param += "&incentive_type=" + parse_status.incentive_type;

            // The install state is read again through Utils.isInstalledAppli, so it reflects the
            // moment the link is built.
            if (install == true) {
                param += "&install_flg=1";
            } else {
                param += "&install_flg=0";
            }

            String url = URLEncoder.encode(target, "UTF-8");
            String suburl = URLEncoder.encode(sub, "UTF-8");
            String urlparam = URLEncoder.encode(param, "UTF-8");

            // The encoded param string is appended straight after the suburl value, so its own &
            // and = travel percent-encoded inside that value; for example "&is_sdk=1" becomes
            // "%26is_sdk%3D1".
            ret = "valdelix://ext-app:80/send?url=" + url + "&suburl=" + suburl + urlparam;

            LogUtils.debug("Create Link URL : " + ret);
            LogUtils.debug("Create Link MAIN : " + target);
            LogUtils.debug("Create Link SUB : " + sub);
            LogUtils.debug("Create Link PARAM : " + param);
        } catch (UnsupportedEncodingException e) {
            LogUtils.debug("########## Error : URL Encord Error. ##########");
            LogUtils.printStackTrace(e);
        }

        return ret;
    }

    /**
     * Assigns the id only once; every later call keeps the first value.
     */
    public static void generateImpressionId() {
        if (impression_id == null) {
            impression_id = Utils.getImpressionId();
        }
    }

    /**
     * Returns the status of the last OwnBanner entry whose ad_model matches, or 0 when none does;
     * the page builders treat 0 as "show nothing".
     */
    public static int getBannerDisplayStatus(int ad_model) {
        int status = 0;

        for (int i = 0; i < OwnBanner.size(); i++) {
            if (OwnBanner.get(i).getAdMode() == ad_model) {
                status = OwnBanner.get(i).getAdStatus(ad_model);
            }
        }
        return status;
    }

    /**
     * Returns the ad_type of the last OwnAdModel entry matching both model and location, or 3 when
     * none matches; getAdtype returns -1 for a non-matching entry, which is skipped.
     */
    public static int getAdType(int ad_model, String ad_location) {
        int ad_type = 3;

        for (int i = 0; i < OwnAdModel.size(); i++) {
            int ret = OwnAdModel.get(i).getAdtype(ad_model, ad_location);
            if (ret != -1) {
                ad_type = ret;
            }
        }
        return ad_type;
    }

    /**
     * Draws the ads for one page from OwnList entries inside their date window, installed apps
     * included, that have the requested type. Type 2 yields one random ad and type 3 up to four
     * distinct ad ids, fewer when fewer qualify. Types 1, 4 and 5 pass the first check but no draw
     * runs for them, so plist stays empty and the final check returns null; null also means an
     * unknown type or no candidates.
     */
    public static List<OwnParseList> getLotteryAdData(int ad_type) {
        List<OwnParseList> plist = new ArrayList<OwnParseList>();
        List<OwnParseList> lotterylist = new ArrayList<OwnParseList>();
        int lottery_max = 4;
        if ((ad_type != 2) && (ad_type != 3) && (ad_type != 5) && (ad_type != 1) && (ad_type != 4)) {
            LogUtils.debug("########## Error : Not Match ad_type ");
            plist = null;
        } else {
            for (int i = 0; i < OwnList.size(); i++) {
                if ((OwnList.get(i).checkPublication(true) == true) &&
                        (OwnList.get(i).getAdType() == ad_type)) {
                    lotterylist.add(OwnList.get(i));
                }
            }

            if (lotterylist.size() <= 0) {
                LogUtils.debug("########## Error : Not Match ad_type list num : ad_type = " + ad_type);
                LogUtils.debug("########## Error : Not Match ad_type list num : num = " + lotterylist.size());
                plist = null;
            } else {
                Random rnd = new Random();
                int cnt = 0;
                if (ad_type == 2) {
                    ad_type_2_list.clear();
                    lottery_max = 1;
                    do {
                        // lotterylist already holds only this type, so the first draw always
                        // matches and breaks out of the loop.
                        int ret = rnd.nextInt(lotterylist.size());
                        if (lotterylist.get(ret).getAdType() == ad_type) {
                            plist.add(lotterylist.get(ret));
                            ad_type_2_list.add(lotterylist.get(ret));
                            break;
                        }
                        cnt++;
                    } while (cnt<1000);
                } else if (ad_type == 3) {
                    // With two candidates lottery_max drops to 2, so two distinct ads finish the
                    // draw; with six candidates it stays 4.
                    if (lotterylist.size() < lottery_max) {
                        lottery_max = lotterylist.size();
                    }

                    ad_type_3_list.clear();
                    do {
                        int ret = rnd.nextInt(lotterylist.size());
                        if (lotterylist.get(ret).getAdType() == ad_type) {
                            int hit = 0;
                            for (int i = 0; i < plist.size(); i++) {
                                // Duplicates are detected by ad_id, so two list entries sharing an
                                // ad_id count as one.
                                if (plist.get(i).getAdId() == lotterylist.get(ret).getAdId()) {
                                    hit = 1;
                                }
                            }
                            if (hit == 0) {
                                plist.add(lotterylist.get(ret));
                                ad_type_3_list.add(lotterylist.get(ret));
                            }

                            if (plist.size() >= lottery_max) {
                                break;
                            }
                        }
                        cnt++;
                    } while (cnt<1000);

                    // After 1000 draws without enough distinct ads, the first lottery_max
                    // candidates in list order are used instead, and cnt is reset so the check
                    // below does not reject them.
                    if (cnt >= 1000) {
                        cnt = 0;
                        plist.clear();
                        ad_type_3_list.clear();
                        for (int i = 0; i < lotterylist.size(); i++) {
                            if (i < lottery_max) {
                                plist.add(lotterylist.get(i));
                                ad_type_3_list.add(lotterylist.get(i));
                            }
                        }

                    }
                }

                // Only a result holding at least lottery_max ads is returned; anything shorter
                // becomes null.
                if ((cnt >= 1000) || (plist.size() < lottery_max)) {
                    LogUtils.debug("########## Error : Lottery Count Over ");
                    plist = null;
                }
            }
        }

        return plist;
    }

    /**
     * Returns the first OwnUrl file name that is an existing .html file inside the cache and whose
     * name contains the decimal ad_type anywhere (regex ".*5.*" for type 5), or "" when none
     * qualifies. Once a name longer than one character is found, later entries are skipped.
     */
    public static String getTemplateFileName(int ad_type) {
        String name = "";

        for (int i = 0; i < OwnUrl.size(); i++) {
            if (name.length() <= 1) {
                String path = OwnUrl.get(i).getFileName();
                File file = new File(StorageFileManager.getCacheDirPath() + "/" + path);
                if ((path != null) && (file != null) && isInsideCacheDir(path) && file.exists() && path.endsWith("html")) {
                    if (path.matches(".*" + String.valueOf(ad_type) + ".*")) {
                        name = path;
                    }
                }
                LogUtils.debug("template file : " + StorageFileManager.getCacheDirPath() + "/" + path);
            }
        }

        if (name.length() <= 1) {
            LogUtils.debug("########## Error : Not Open Templeate File  ad_type = " + ad_type);
        }
        return name;
    }

    public static void getOpenAdAreaUrl(int ad_model, String ad_location, ValdelixConsts.AdVerticalAlign vAlign, final ValdelixNetworkHandler handler) {
        String url = "";

        generateImpressionId();

        if (getBannerDisplayStatus(ad_model) == 0) {
            LogUtils.debug("########## Error : Not Match BannerDisplay Status. ad_model = " + ad_model);
            handler.onSuccess(url);
        } else {
            int ad_type = getAdType(ad_model, ad_location);

            // getAdType falls back to 3, so 0 can only come from a setting that explicitly holds
            // 0.
            if (ad_type == 0) {
                LogUtils.debug("########## Error : Not Match ad_type. ad_model = " + ad_model);
                handler.onSuccess(url);
            } else {
                List<OwnParseList> plist = getLotteryAdData(ad_type);
                if (plist == null) {
                    LogUtils.debug("########## Error : Not Match ad_type to list. ad_model = " + ad_model);
                    handler.onSuccess(url);
                } else {
                    String filename = getTemplateFileName(ad_type);
                    // TextUtils.isEmpty is true for the "" getTemplateFileName returns when no
                    // downloaded template fits.
                    if (TextUtils.isEmpty(filename)) {
                        handler.onSuccess(url);
                        return;
                    }

                    // Each ad becomes one JSON object with a 1-based display number; three ads
                    // give "[{...},{...},{...}]" with display_number 1, 2 and 3 inside their
                    // target URLs.
                    String apps = "[";
                    for (int i = 0; i < plist.size(); i++) {
                        if (i >= 1) {
                            apps += ",";
                        }
                        apps += plist.get(i).getJSONData(ad_model, ad_location, (i + 1), true);
                    }
                    apps += "]";

                    // The template is written before onSuccess so the URL given to the handler
                    // already points at the finished file.
                    ReplaceTemplateFile(filename, apps, vAlign, ad_model, ad_location);

                    url = "file://" + StorageFileManager.getCacheDirPath() + "/_" + filename;
                    handler.onSuccess(url);

                    // Reported after the handler call, using the ad_type_2 or ad_type_3 list the
                    // draw above just filled; saveLotteryData then persists the current counts.
                    sendAdAreaDisplayData(ad_type, ad_model, ad_location);

                    saveLotteryData();
                }
            }
        }
    }

    /**
     * Reports the ads chosen by the latest getLotteryAdData draw: one POST to the L-12 URL with an
     * ad_id_list[] value per ad, and one AnalysisNetwork.showOwnAd call with four lists aligned by
     * index. Other ad types are only logged, and both callbacks only log or do nothing, so
     * reporting never changes what is shown.
     */
    public static void sendAdAreaDisplayData(int ad_type, int ad_model, String ad_location) {
        String system = "ad";
        List<String> appli_id_to_list = new ArrayList<String>();
        List<String> creative_id_list = new ArrayList<String>();
        List<String> incentive_type_list = new ArrayList<String>();
        List<String> install_flg_list = new ArrayList<String>();
        String url = "";

        if ((ad_type == 2) || (ad_type == 3)) {
            ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object result) {
                }
                @Override
                public void onFailure(Throwable throwable) {
                }
            };

            List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
            parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type)));

            ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
                @Override
                protected void onSuccess(JSONObject responseJson) {
                    try {
                        // This exact error_code string is logged as success; any other value, or a
                        // missing key, is logged as an error.
                        if ("100000000".equals(responseJson.getString("error_code"))) {
                            LogUtils.debug("########## Success : L-12 Success. ##########");
                            LogUtils.debug(responseJson.toString(4));
                        } else {
                            LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                            LogUtils.debug(responseJson.toString(4));
                        }
                    } catch (JSONException e) {
                        LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                        LogUtils.printStackTrace(e);
                    }
                }
                @Override
                protected void onFailure(Throwable error, JSONObject responseJson) {
                    LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                    LogUtils.debug(responseJson.toString());
                    LogUtils.printStackTrace(error);
                }
            };

            if (ad_type == 2) {
                for (int i = 0; i < ad_type_2_list.size(); i++) {
                    // appli_id_to_list receives each ad's ad_id, and creative_id_list its
                    // URL-encoded target_url.
                    appli_id_to_list.add(String.valueOf(ad_type_2_list.get(i).ad_id));
                    try {
                        url = URLEncoder.encode(ad_type_2_list.get(i).target_url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    creative_id_list.add(url);
                    incentive_type_list.add(ad_type_2_list.get(i).incentive_type);
                    install_flg_list.add(String.valueOf(ad_type_2_list.get(i).checkInstall()));

                    parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_2_list.get(i).ad_id)));
                }
            } else if (ad_type == 3) {
                for (int i = 0; i < ad_type_3_list.size(); i++) {
                    appli_id_to_list.add(String.valueOf(ad_type_3_list.get(i).ad_id));
                    try {
                        url = URLEncoder.encode(ad_type_3_list.get(i).target_url, "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    creative_id_list.add(url);
                    incentive_type_list.add(ad_type_3_list.get(i).incentive_type);
                    install_flg_list.add(String.valueOf(ad_type_3_list.get(i).checkInstall()));

                    parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_3_list.get(i).ad_id)));
                }
            }

            ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
            client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), parameters, jsonhandler);

            AnalysisNetwork.showOwnAd(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, system, ad_type,
                    impression_id, ad_model, ad_location, appli_id_to_list,
                    creative_id_list, incentive_type_list, install_flg_list,
                    handler);
        } else {
            LogUtils.debug("-- sendAdAreaDisplayData -- ad_type error : No macth type = " + ad_type);
        }

    }

    /**
     * Asks every OwnLocationSpec whose location matches whether this call may show an
     * interstitial. Each such checkPublication call also advances that spec's frequency counter,
     * the last match's answer is returned, and false means no spec matched.
     */
    public static boolean LotteryInterstitial(String ad_location) {
        boolean ret = false;

        for (int i = 0; i < OwnLocationSpec.size(); i++) {
            if (OwnLocationSpec.get(i).checkMatchedLocation(ad_location) == true) {
                ret = OwnLocationSpec.get(i).checkPublication();
            }
        }

        return ret;
    }

    /**
     * Returns the first matching spec, or null; unlike LotteryInterstitial it leaves the frequency
     * counters untouched.
     */
    public static OwnParseLocationSpec getLotteryLinterstitialData(String ad_location) {
        OwnParseLocationSpec spec = null;

        for (int i = 0; i < OwnLocationSpec.size(); i++) {
            if (OwnLocationSpec.get(i).checkMatchedLocation(ad_location) == true) {
                spec = OwnLocationSpec.get(i);
                break;
            }
        }

        return spec;
    }

    public static void getopenInterstitialURL(final String ad_location, final ValdelixNetworkHandler handler, final ValdelixConsts.AdVerticalAlign vAlign) {
        String url = "";

        if (getBannerDisplayStatus(ValdelixConsts.AdModel.INTERSTITIAL.getAdModel()) == 0) {
            LogUtils.debug("########## Error : Not Match ad_type. ad_model = 5");
            handler.onSuccess(url);
        } else {
            if (LotteryInterstitial(ad_location) == false) {
                LogUtils.debug("########## Error : Lottery ad_location None = " + ad_location);
                handler.onSuccess(url);
                // LotteryInterstitial has already advanced the frequency counter, so the counts
                // are saved even though nothing is shown.
                saveLotteryData();
            } else {
                // Both lists are rebuilt on every call, and the download callbacks below read them
                // later by index.
                ad_type_5_list.clear();
                ad_type_5_spec.clear();
                List<OwnParseList> plist = new ArrayList<OwnParseList>();
                for (int i = 0; i < OwnList.size(); i++) {
                    if ((OwnList.get(i).getAdType() == 5) &&
                            (OwnList.get(i).checkPublication(true))) {

                        boolean ignore = false;
                        boolean over = false;
                        // Every spec aimed at this ad is checked: one whose limits are used up
                        // excludes the ad, and one with a nonzero installed-display flag lets it
                        // show even when its app is installed. The ad's priority is set from the
                        // last matching spec.
                        for (int j = 0; j < OwnSpec.size(); j++) {
                            if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {
                                OwnList.get(i).setPriority(OwnSpec.get(j).priority);
                                if (OwnSpec.get(j).checkPublication(OwnList.get(i).getDisplayCnt()) == false) {
                                    LogUtils.debug("Max Display Count Over");
                                    over = true;
                                } else if (OwnSpec.get(j).getDisplayFlg() != 0) {
                                    LogUtils.debug("installed Display");
                                    ignore = true;
                                }
                            }
                        }

                        // Kept when under its limits and either not installed, or installed with
                        // the flag set; an ad with no matching spec is kept only if not installed
                        // and is paired with a null spec.
                        if (!over && ((OwnList.get(i).checkInstall() == false) ||
                                (OwnList.get(i).checkInstall() && ignore))) {
                            plist.add(OwnList.get(i));
                            ad_type_5_list.add(OwnList.get(i));
                            OwnParseSpec spec = null;
                            for (int j = 0; j < OwnSpec.size(); j++) {
                                if (OwnList.get(i).getAdId() == OwnSpec.get(j).ad_id_to) {
                                    spec = OwnSpec.get(j);
                                }
                            }
                            ad_type_5_spec.add(spec);
                        }
                    }
                }

                if (plist.size() <= 0) {
                    LogUtils.debug("########## Error : No Match list. ");
                    handler.onFailure(new ValdelixException(
                            ValdelixErrors.ErrorCode.VALDELIX_PARAMETER_ERROR));
                } else {
                    // cumulative priorities give each ad a range for the weighted draw
                    int total = 0;
                    // With priorities 3, 5 and 2 the stored priorities become 3, 8 and 10 and
                    // total is 10; an ad with a null spec adds nothing to the total.
                    for (int i = 0; i < ad_type_5_list.size(); i++) {
                        if(ad_type_5_spec.get(i) != null){
                            total += ad_type_5_spec.get(i).priority;
                        }
                        ad_type_5_list.get(i).setPriority(total);
                    }

                    Random rnd = new Random();
                    // num is drawn from 0 to total - 1, or is 0 when every priority is 0.
                    int num = (total > 0) ? rnd.nextInt(total) : 0;
                    int index = 0;
                    // Each ad's range runs from its running total minus its own priority up to the
                    // running total, and a later match overwrites an earlier one, so shared
                    // boundaries go to the later ad. With totals 3, 8 and 10, num 0–2 picks index
                    // 0, 3–7 index 1 and 8–9 index 2, odds of 3, 5 and 2 in ten; an ad with a null
                    // spec covers 0 up to its running total.
                    for (int i = 0; i < ad_type_5_list.size(); i++) {
                        int max = ad_type_5_list.get(i).getPriority();
                        int min = 0;
                        if(ad_type_5_spec.get(i) != null)
                        {
                            min = max - ad_type_5_spec.get(i).priority;
                        }

                        if ((min <= num) && (max >= num)) {
                            index = i;
                        }
                    }

                    if (index >= ad_type_5_list.size()) {
                        index = ad_type_5_list.size() - 1;
                    }
                    if (index >= plist.size()) {
                        index = plist.size() - 1;
                    }

                    // Every OwnList entry with the chosen ad_id has its count raised before any
                    // download happens; this count is what the spec limits are checked against
                    // next time and what saveLotteryData persists.
                    for (int i = 0; i < OwnList.size(); i++) {
                        if (OwnList.get(i).getAdId() == ad_type_5_list.get(index).getAdId()) {
                            OwnList.get(i).UpdateDisplayCnt();
                        }
                    }

                    LogUtils.debug("Create Native URL:" + url);

                    // A single-ad L-12 request, posted only after the page has been built.
                    List<BasicNameValuePair> parameters = new ArrayList<BasicNameValuePair>();
                    parameters.add(new BasicNameValuePair("ad_type", String.valueOf(ad_type_5_list.get(index).getAdType())));
                    parameters.add(new BasicNameValuePair("ad_id_list[]", String.valueOf(ad_type_5_list.get(index).getAdId())));
                    final ValdelixHttpJsonResponseHandler jsonhandler = new ValdelixHttpJsonResponseHandler() {
                        @Override
                        protected void onSuccess(JSONObject responseJson) {
                            try {
                                if ("100000000".equals(responseJson.getString("error_code"))) {
                                    LogUtils.debug("########## Success : L-12 Success. ##########");
                                    LogUtils.debug(responseJson.toString(4));
                                } else {
                                    LogUtils.debug("########## Error 1 : L-12 Error. ##########");
                                    LogUtils.debug(responseJson.toString(4));
                                }
                            } catch (JSONException e) {
                                LogUtils.debug("########## Error 2 : L-12 Error. ##########");
                                LogUtils.printStackTrace(e);
                            }
                        }

                        @Override
                        protected void onFailure(Throwable error, JSONObject responseJson) {
                            LogUtils.debug("########## Error 3 : L-12 Error. ##########");
                            LogUtils.debug(responseJson.toString());
                            LogUtils.printStackTrace(error);
                        }
                    };

                    final int _index = index;
                    // The ad JSON is built now, with display number 1, and its priority field
                    // holds the running total assigned during the draw.
                    final String apps = "[" + plist.get(_index).getJSONData(ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(), ad_location, 1, true) + "]";
                    // Second step of the download chain: finds the type 5 template, fills it,
                    // passes the page URL to the handler, then posts L-12, reports the display and
                    // saves the counts. A missing template gives "".
                    final StorageFileManager.StorageManagerHandler interstitialhandler = new StorageFileManager.StorageManagerHandler() {
                        @Override
                        public void onFinished(String url, String path) {
                            LogUtils.debug("getFile OK URL : " + url);
                            LogUtils.debug("getFile OK LOCAL : " + path);

                            // The template is looked up only now, so it must already be listed in
                            // OwnUrl and present on disk by the time the banner download finishes.
                            String filename = getTemplateFileName(5);
                            if (TextUtils.isEmpty(filename)) {
                                handler.onSuccess("");
                                return;
                            }

                            ReplaceTemplateFile(filename, apps, vAlign, ValdelixConsts.AdModel.INTERSTITIAL.getAdModel(), ad_location);

                            String s = "file://" + StorageFileManager.getCacheDirPath() + "/_" + filename;

                            handler.onSuccess(s);

                            ValdelixHttpClient client = ValdelixHttpClient.getValdelixHttpClientInstance(
                                    ValdelixConstsForSDK.SdkType.SDK_RECOMMEND);
                            client.post(ValdelixApiUrl.URL.RECOMMEND_L12_APP_READ_REGUSTREAD.getUrl(), parameters, jsonhandler);

                            sendInterstitialDisplayData(ad_location, ad_type_5_list.get(_index), ad_type_5_spec.get(_index));

                            saveLotteryData();
                        }
                        @Override
                        public void onFailed(String url, Exception exception) {
                            LogUtils.debug("getFile Failed : " + url);
                            handler.onSuccess("");
                        }
                    };

                    // First step of the chain: when the interstitial banner download succeeds, it
                    // requests the same URL and path again through checkDownloadData with
                    // interstitialhandler, so the page is built only after both requests succeed.
                    // Either failure gives onSuccess("").
                    StorageFileManager.StorageManagerHandler bannerhandler = new StorageFileManager.StorageManagerHandler() {
                        @Override
                        public void onFinished(String url, String path) {
                            LogUtils.debug("getFile OK URL : " + url);
                            LogUtils.debug("getFile OK LOCAL : " + path);
                            checkDownloadData(ad_type_5_list.get(_index).getInterstitialBannerURL(),
                                    "res/" + ad_type_5_list.get(_index).getInterstitialBannerName(),
                                    interstitialhandler);
                        }
                        @Override
                        public void onFailed(String url, Exception exception) {
                            LogUtils.debug("getFile Failed : " + url);
                            handler.onSuccess("");
                        }
                    };

                    checkDownloadData(ad_type_5_list.get(_index).getInterstitialBannerURL(),
                            "res/" + ad_type_5_list.get(_index).getInterstitialBannerName(),
                            bannerhandler);
                }
            }
        }
    }

    /**
     * Reports one interstitial display to AnalysisNetwork. It is skipped when the type 5 lists are
     * empty or when the ad or its spec is null, so an ad drawn without a matching spec is never
     * reported; appli_id_to_list carries the spec's ad_id_to.
     */
    public static void sendInterstitialDisplayData(String ad_location, OwnParseList param, OwnParseSpec spec) {

        if ((ad_type_5_list.size() <= 0) || (ad_type_5_spec.size() <= 0)) {
            LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error : List = " + ad_type_5_list.size() + "spec = " + ad_type_5_spec.size());
        } else if ((param == null) || (spec == null)) {
            LogUtils.debug("-- sendInterstitialDisplayData -- ad_type_5 error");
        } else {
            String system = "ad";
            int ad_type = 5;
            int ad_model = ValdelixConsts.AdModel.INTERSTITIAL.getAdModel();

            List<String> appli_id_to_list = new ArrayList<String>();

            appli_id_to_list.add(String.valueOf(spec.ad_id_to));
            List<String> creative_id_list = new ArrayList<String>();
            String url = "";
            try {
                url = URLEncoder.encode(param.target_url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            creative_id_list.add(url);
            List<String> incentive_type_list = new ArrayList<String>();
            incentive_type_list.add(param.incentive_type);
            List<String> install_flg_list = new ArrayList<String>();
            install_flg_list.add(String.valueOf(param.checkInstall()));

            ValdelixNetworkHandler handler = new ValdelixNetworkHandler() {
                @Override
                public void onSuccess(Object result) {
                }
                @Override
                public void onFailure(Throwable throwable) {
                }
            };

            AnalysisNetwork.showOwnAd(ValdelixConstsForSDK.SdkType.SDK_RECOMMEND, system, ad_type,
                    impression_id, ad_model, ad_location, appli_id_to_list,
                    creative_id_list, incentive_type_list, install_flg_list,
                    handler);
        }
    }

    /**
     * Fails the handler at once with an unexpected-error exception when the storage manager cannot
     * be created; otherwise success and failure come from StorageFileManager.getFile.
     */
    public static void checkDownloadData(String url, String name, final StorageFileManager.StorageManagerHandler handler) {
        StorageFileManager.Initialize();
        if (StorageFileManager.getInstance() == null) {
            LogUtils.debug("########## StorageFileManager not Initialize. ##########");
            handler.onFailed(url, new ValdelixException(
                    ValdelixErrors.ErrorCode.VALDELIX_UNEXPECTED_ERROR));
            return;
        } else {
            StorageFileManager.getFile(url, name, handler);
        }
    }

    /**
     * Writes the display count of every OwnList entry and the frequency counter of every location
     * as JSON under LOTTERY_AD_DATA_FOR_KEY. loadLotteryData reads the same keys, including the
     * spelling "diplay_cnt", so both methods must change together.
     */
    public static void saveLotteryData() {
        String catch_string = "{\"ad_display_data\":[";

        for (int i = 0; i < OwnList.size(); i++) {
            if (i > 0) {
                catch_string += ",";
            }
            catch_string += "{";
            catch_string += "\"ad_id\":" + OwnList.get(i).ad_id + ",";
            catch_string += "\"appli_id\":\"" + OwnList.get(i).appli_id + "\",";
            catch_string += "\"diplay_cnt\":" + OwnList.get(i).diplay_cnt;
            catch_string += "}";
        }
        catch_string += "],";

        catch_string += "\"ad_location_data\":[";
        for (int i = 0; i < OwnLocationSpec.size(); i++) {
            if (i > 0) {
                catch_string += ",";
            }
            catch_string += "{";
            // The location goes through JSONObject.quote, which adds the surrounding quotes and
            // escapes quotes and backslashes inside it.
            catch_string += "\"ad_location\":" + JSONObject.quote(OwnLocationSpec.get(i).ad_location) + ",";
            catch_string += "\"ad_type\":" + OwnLocationSpec.get(i).ad_type + ",";
            catch_string += "\"frequency_cnt\":" + OwnLocationSpec.get(i).frequency_cnt;
            catch_string += "}";
        }
        catch_string += "],";

        // This stamp is what loadLotteryData compares with today's date string.
        catch_string += "\"date\":\"" + Utils.getDateString() + "\"";
        catch_string += "}";

        LogUtils.debug("########## Save Lottery Data : " + catch_string);

        ValdelixWorks _work = new ValdelixWorks();
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        _work.putSharedPrefs(LOTTERY_AD_DATA_FOR_KEY, catch_string);
    }

    /**
     * Copies counts saved by saveLotteryData into entries already in OwnList and OwnLocationSpec,
     * so it must run after the L-14 parse, and it does nothing once setInitialized has been
     * called. A save stamped with another date is deleted instead of loaded, so counts restart
     * from the values the parse gave them.
     */
    public static void loadLotteryData() {
        String catch_string = null;

        ValdelixWorks _work = new ValdelixWorks();
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        catch_string = _work.getSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);

        // A stored string of length 0 or 1 is treated as nothing saved.
        if ((catch_string != null) && (catch_string.length() > 1)) {
            if (IsInitialize() != true) {
                LogUtils.debug("########## Load Lottery Data : " + catch_string);

                JSONObject jsoncatch = null;

                try {
                    jsoncatch = new JSONObject(catch_string);
                } catch (JSONException e) {
                    LogUtils.printStackTrace(e);
                }

                if (jsoncatch == null) {
                    LogUtils.debug("########## Clear Lottery Data : null ");
                } else {
                    try {
                        if (jsoncatch.has("date") &&
                                jsoncatch.getString("date").equals(Utils.getDateString())) {
                            LogUtils.debug("########## Load Lottery Data : " + jsoncatch.toString(4));
                            JSONArray _array = jsoncatch.getJSONArray("ad_display_data");

                            for (int i = 0; i < _array.length(); i++) {
                                int _ad_id = _array.getJSONObject(i).optInt("ad_id");
                                String _appli_id = _array.getJSONObject(i).getString("appli_id");
                                int _diplay_cnt = _array.getJSONObject(i).optInt("diplay_cnt");

                                for (int j = 0; j < OwnList.size(); j++) {
                                    // An entry matches on both ad_id and appli_id; saved entries
                                    // with no match are ignored.
                                    if ((OwnList.get(j).ad_id == _ad_id) &&
                                            (_appli_id.equals(String.valueOf(OwnList.get(j).appli_id)))) {
                                        OwnList.get(j).diplay_cnt = _diplay_cnt;
                                    }
                                }
                            }

                            // ad_location_data is optional, so a save without it still restores
                            // the display counts.
                            if (jsoncatch.has("ad_location_data")) {
                                _array = jsoncatch.getJSONArray("ad_location_data");
                                if (_array != null) {
                                    for (int i = 0; i < _array.length(); i++) {
                                        int _ad_type = _array.getJSONObject(i).optInt("ad_type");
                                        String _ad_location = _array.getJSONObject(i).getString("ad_location");
                                        int _frequency_cnt = _array.getJSONObject(i).optInt("frequency_cnt");

                                        for (int j = 0; j < OwnLocationSpec.size(); j++) {
                                            // A location matches on ad_type together with the
                                            // exact location string.
                                            if ((OwnLocationSpec.get(j).ad_type == _ad_type) &&
                                                    (_ad_location.equals(OwnLocationSpec.get(j).ad_location))) {
                                                OwnLocationSpec.get(j).frequency_cnt = _frequency_cnt;
                                            }
                                        }
                                    }
                                }
                            }
                        } else {
                            LogUtils.debug("########## Clear Lottery Data : " + jsoncatch.toString(4));
                            clearLotteryData();
                        }
                    } catch (JSONException e) {
                        LogUtils.printStackTrace(e);
                    }
                }
            }
        }
    }

    public static void clearLotteryData() {
        ValdelixWorks _work = new ValdelixWorks();
        _work.setSharedPreferences(Utils.getSDKSharedPreferences(RecommendNetworkConsts.sdkType));
        _work.delSharedPrefs(LOTTERY_AD_DATA_FOR_KEY);
    }

    /**
     * For each OwnList entry with a poster URL, downloads it to res/ under the URL's last path
     * segment, so ".../img/p1.jpg" goes to res/p1.jpg. Each call creates fresh OwnParseUrl objects
     * in the NOT_DOWNLOAD state, so every call requests every poster again; any exception is only
     * logged.
     */
    public static void getVideoPosterImages() {
        try {
            LogUtils.debug("########## getVideoPosterImages start. ##########");

            for (OwnParseList list : OwnList) {
                if (TextUtils.isEmpty(list.poster_url_rect)) {
                } else {
                    final String fileName = list.poster_url_rect.substring(list.poster_url_rect.lastIndexOf("/") + 1);
                    OwnParseUrl parts = new OwnParseUrl("res/" + fileName, fileName, list.poster_url_rect);
                    ValdelixAdViewOwn.getTemplateFile(parts);
                }
            }

            LogUtils.debug("########## getVideoPosterImages end. ##########");

        } catch (Exception e) {
            LogUtils.debug("########## Error : getVideoPosterImages error. ##########");
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Downloads the six media player images from VIDEO_AD_UI_URL_PREFIX plus each relative path
     * and stores each under that same relative path in the cache. For a locale other than "ja" the
     * back and download images and the error text switch to their English versions first.
     */
    public static void getVideoParts() {
        try {
            LogUtils.debug("########## getVideoParts start. ##########");

            String lang = ValdelixSettings.getContext().getResources().getConfiguration().locale.getLanguage();
            if (!"ja".equals(lang)) {
                VIDEO_AD_UI_URL_BACK = VIDEO_AD_UI_URL_BACK_EN;
                VIDEO_AD_UI_URL_DL = VIDEO_AD_UI_URL_DL_EN;
                VIDEO_AD_UI_ERROR_TEXT = VIDEO_AD_UI_ERROR_TEXT_EN;
            }

            String[] partsUrls = {
                    VIDEO_AD_UI_URL_BACK,
                    VIDEO_AD_UI_URL_DL,
                    VIDEO_AD_UI_URL_PLAY,
                    VIDEO_AD_UI_URL_STOP,
                    VIDEO_AD_UI_URL_SOUND_OFF,
                    VIDEO_AD_UI_URL_SOUND_ON
            };

            for (int i = 0; i < partsUrls.length; i++) {
                OwnParseUrl parts = new OwnParseUrl(partsUrls[i], partsUrls[i].substring(partsUrls[i].lastIndexOf("/") + 1), ValdelixAdViewOwn.VIDEO_AD_UI_URL_PREFIX + partsUrls[i]);
                ValdelixAdViewOwn.getTemplateFile(parts);
            }

            LogUtils.debug("########## getVideoParts end. ##########");

        } catch (Exception e) {
            LogUtils.debug("########## Error : getVideoParts error. ##########");
            LogUtils.printStackTrace(e);
        }
    }

    /**
     * Returns the first entry with this appli_id whose primary_flg is set, else the last entry
     * with that id, else null; a null or empty id gives null.
     */
    public static OwnParseList getOwnParseList(String appliId) {
        if (TextUtils.isEmpty(appliId)) return null;

        OwnParseList opl = null;
        List<OwnParseList> narrowedList = new ArrayList<OwnParseList>();
        for (OwnParseList o : OwnList) {
            if (appliId.equals(o.appli_id)) {
                narrowedList.add(o);
            }
        }

        for (OwnParseList o : narrowedList) {
            opl = o;
            if (opl.primary_flg) break;
        }
        return opl;
    }

    /**
     * True when the file exists; a missing file is logged together with its path.
     */
    public static boolean exists(String filename) {
        boolean success = true;

        File file = new File(filename);
        if (file.exists()) {
        } else {
            LogUtils.debug("########## file not exist. ##########");
            LogUtils.debug(filename);
            success = false;
        }

        return success;
    }

    /**
     * Copies the first entry of the ZIP archive at filename to filepath, creating its parent
     * folders, and stops. Returns false when the archive is missing or reading or writing fails;
     * an archive with no entries returns true. The CRC of the copied bytes is compared with the
     * entry's recorded CRC only for logging, so a mismatch still returns true, and a recorded CRC
     * of -1 means none was stored.
     */
    public static boolean extract(String filename, String filepath) {
        boolean success = true;

        if (exists(filename) == false) {
            success = false;
        } else {
            ZipInputStream in = null;
            try {
                in = new ZipInputStream(new FileInputStream(filename));

                String entryname;

                ZipEntry entry = null;
                BufferedOutputStream out = null;
                try {

                    LogUtils.debug("########## extract ZIP file start. ##########");
                    LogUtils.debug("Master ZIP File : " + filename);

                    while ((entry = in.getNextEntry()) != null) {
                        entryname = entry.getName();

                        // The entry name is only logged; the output always goes to filepath.
                        File newfile = new File(entryname);
                        LogUtils.debug("ZIP Entry File : " + newfile.getPath());

                        File file = new File(filepath);
                        File dir = file.getParentFile();
                        // getParentFile is null for a bare file name, so filepath must include a
                        // folder.
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        out = new BufferedOutputStream(new FileOutputStream(filepath));

                        try {
                            CRC32 crc = new CRC32();
                            byte[] buffer = new byte[1024];
                            while (true) {
                                // ZipInputStream.read returns -1 at the end of the current entry,
                                // not of the whole archive.
                                int len = in.read(buffer);
                                if (len == -1) {
                                    long expected = entry.getCrc();
                                    if (expected == -1) {
                                        LogUtils.debug("CRC CHECK OK : expected -1");
                                    } else {
                                        if (crc.getValue() == expected) {
                                            LogUtils.debug("CRC CHECK OK");
                                        } else {
                                            LogUtils.debug("CRC CHECK FAILED");
                                        }
                                    }
                                    // Closing the stream and setting in to null here ends the
                                    // entry loop and keeps the finally block from closing it a
                                    // second time.
                                    in.closeEntry();
                                    in.close();
                                    out.close();
                                    in = null;
                                    break;
                                } else {
                                    out.write(buffer, 0, len);
                                    crc.update(buffer, 0, len);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            LogUtils.debug("########## failed ZIP file extract. ##########");
                            success = false;
                            LogUtils.printStackTrace(e);
                            return success;
                        } catch (IOException e) {
                            LogUtils.debug("########## failed ZIP file extract. ##########");
                            success = false;
                            LogUtils.printStackTrace(e);
                            return success;
                        }

                        // the stream is closed once an entry has been extracted
                        if (in == null) {
                            break;
                        }
                    }

                    LogUtils.debug("########## extract ZIP file end. ##########");
                } catch (FileNotFoundException e) {
                    LogUtils.debug("########## failed ZIP file extract. ##########");
                    success = false;
                    LogUtils.printStackTrace(e);
                } catch (IOException e) {
                    LogUtils.debug("########## failed ZIP file extract. ##########");
                    success = false;
                    LogUtils.printStackTrace(e);
                }
            } catch (FileNotFoundException e) {
                LogUtils.debug("########## failed ZIP file extract. ##########");
                success = false;
                LogUtils.printStackTrace(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtils.debug("########## failed ZIP file extract. ##########");
                        success = false;
                        LogUtils.printStackTrace(e);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Recursively deletes the contents of path, nested folders included, but leaves path itself.
     * Returns false only when path cannot be listed because it is missing or not a folder; failed
     * deletions inside it and the results of the recursive calls are not reported.
     */
    public static boolean deletefolder(String path) {
        boolean success = true;
        File path_obj = new File(path);
        File[] objFiles = path_obj.listFiles();

        if (objFiles != null) {
            for (int i = 0; i < objFiles.length; i++) {
                if (objFiles[i].isDirectory()) {
                    // The folder is emptied first because File.delete does not remove a directory
                    // that still has contents.
                    deletefolder(objFiles[i].getPath());
                    objFiles[i].delete();
                } else if (objFiles[i].isFile()) {
                    objFiles[i].delete();
                }
                LogUtils.debug("delfile : " + objFiles[i].getPath());
            }
        } else {
            LogUtils.debug("########## error: not exist folder. ##########");
            LogUtils.debug("folder path : " + path);
            success = false;
        }

        return success;
    }

    /**
     * Searches the ZIP at filepath for the first entry whose base name equals filename, ignoring
     * folders inside the archive so "a/b/x.png" matches "x.png", writes it to outpath and returns
     * true. It returns false when the archive is missing, no entry matches or I/O fails; a CRC
     * mismatch is only logged.
     */
    public static boolean extractFile(String filepath, String filename, String outpath) {
        boolean success = false;

        if (exists(filepath) == false) {
            success = false;
        } else {
            ZipInputStream in = null;
            try {
                in = new ZipInputStream(new FileInputStream(filepath));

                String entryname;

                ZipEntry entry = null;
                BufferedOutputStream out = null;
                try {

                    LogUtils.debug("########## extract ZIP file start. ##########");
                    LogUtils.debug("Master ZIP File : " + filepath);

                    while ((entry = in.getNextEntry()) != null) {
                        entryname = entry.getName();

                        File newfile = new File(entryname);
                        // closeEntry skips the rest of a non-matching entry so getNextEntry can
                        // move on.
                        if (newfile.getName().equals(filename) == false) {
                            in.closeEntry();
                            continue;
                        }

                        File file = new File(outpath);
                        File dir = file.getParentFile();
                        if (!dir.exists()) {
                            dir.mkdirs();
                        }

                        out = new BufferedOutputStream(new FileOutputStream(outpath));

                        try {
                            CRC32 crc = new CRC32();
                            byte[] buffer = new byte[1024];
                            while (true) {
                                int len = in.read(buffer);
                                if (len == -1) {
                                    long expected = entry.getCrc();
                                    if (expected == -1) {
                                        LogUtils.debug("CRC CHECK OK : expected -1");
                                    } else {
                                        if (crc.getValue() == expected) {
                                            LogUtils.debug("CRC CHECK OK");
                                        } else {
                                            LogUtils.debug("CRC CHECK FAILED");
                                        }
                                    }
                                    in.closeEntry();
                                    in.close();
                                    out.close();
                                    in = null;
                                    // success becomes true only here, after the matching entry has
                                    // been written out in full.
                                    success = true;
                                    break;
                                } else {
                                    out.write(buffer, 0, len);
                                    crc.update(buffer, 0, len);
                                }
                            }
                        } catch (FileNotFoundException e) {
                            LogUtils.debug("########## failed ZIP file extract. ##########");
                            success = false;
                            LogUtils.printStackTrace(e);
                            return success;
                        } catch (IOException e) {
                            LogUtils.debug("########## failed ZIP file extract. ##########");
                            success = false;
                            LogUtils.printStackTrace(e);
                            return success;
                        }

                        // the stream is closed once the requested entry has been extracted
                        if (in == null) {
                            break;
                        }
                    }

                    LogUtils.debug("########## extract ZIP file end. ##########");
                } catch (FileNotFoundException e) {
                    LogUtils.debug("########## failed ZIP file extract. ##########");
                    success = false;
                    LogUtils.printStackTrace(e);
                } catch (IOException e) {
                    LogUtils.debug("########## failed ZIP file extract. ##########");
                    success = false;
                    LogUtils.printStackTrace(e);
                }
            } catch (FileNotFoundException e) {
                LogUtils.debug("########## failed ZIP file extract. ##########");
                success = false;
                LogUtils.printStackTrace(e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        LogUtils.debug("########## failed ZIP file extract. ##########");
                        success = false;
                        LogUtils.printStackTrace(e);
                    }
                }
            }
        }
        return success;
    }

    /**
     * Reads the named entry in full and compares its computed CRC32 with the recorded value: false
     * only on a mismatch, true when they agree or the entry records -1. Errors opening the archive
     * or reading the entry propagate to the caller, and the ZipFile is closed in every case.
     */
    public static boolean CRCCheck(File file, String name) throws Exception{
        boolean ret = true;
        ZipFile zf = new ZipFile(file);
        try {
            ZipEntry entry = zf.getEntry(name);
            InputStream is = zf.getInputStream(entry);
            byte buf[] = new byte[256];
            CRC32 crc = new CRC32();

            while (true) {
                int len = is.read(buf);
                if (len < 0) {
                    break;
                }
                crc.update(buf, 0, len);
            }
            is.close();

            if (entry.getCrc() == -1) {
                LogUtils.debug("CRC CHECK OK : expected -1");
            } else {
                if (crc.getValue() == entry.getCrc()) {
                } else {
                    ret = false;
                }
            }
        } finally {
            zf.close();
        }
        return ret;
    }

    /**
     * One ad from the L-14 list: parsejson fills it, the lottery methods read it, and getJSONData
     * writes it out for templates. diplay_cnt and priority are changed at runtime by the
     * interstitial lottery and by loadLotteryData.
     */
    public static class OwnParseList {
        private int ad_id = 0;
        private String genre = null;
        private String title = null;
        private String short_title = null;
        private String country_code = null;
        private String category_id = null;
        private String appli_id = null;
        private String target_url = null;
        private String banner_icon_url = null;
        private String banner_url = null;
        private String interstitial_banner_url = null;
        private String banner_name = null;
        private String interstitial_banner_name = null;
        private String description = null;
        private String introduction = null;
        private String indicator = null;
        private String carrier = null;
        private String pay = null;
        private String default_scheme = null;
        private String default_package = null;
        private String launch_class = null;
        private String incentive_type = null;
        private int read_flg = 0;
        private boolean primary_flg = false;
        private int ad_type = 0;

        private String poster_url_rect = null;
        private String movie_url = null;
        private String movie_end_img_url = null;

        private String delete_flg = null;
        private String popup_image_url = null;
        private String last_update = null;
        private String entry_date = null;
        private String save_target_url = null;

        private int _sort_no = 0;
        private String _indicator_start_date = "";
        private String _start_date = "";
        private String _end_date = "";
        private String _indicator = "";
        private int _special_frame_flg = 0;
        private String _indicator_end_date = "";
        private int _indicator_status = 0;
        private int _movie_voice_flg = 0;
        private int _ad_content_kind = 0;

        /**
         * Runtime state, not read from the JSON: diplay_cnt counts interstitial selections and is
         * persisted by saveLotteryData, and priority holds the running total from the latest
         * weighted draw.
         */
        private int diplay_cnt = 0;
        private String apps_url = null;
        private int priority = 0;

        /**
         * Copies each key that is present, leaving defaults for absent ones, and returns false on
         * a JSONException so the caller drops the entry. That includes an entry without the
         * external_ad_disp_mng object, because getJSONObject throws for a missing key.
         */
        public boolean parsejson(JSONObject json) {
            boolean ret = true;
            try {
                if (json.has("ad_id")) {
                    ad_id = json.optInt("ad_id");
                }
                if (json.has("genre")) {
                    genre = json.getString("genre");
                }
                if (json.has("title")) {
                    title = json.getString("title");
                }
                if (json.has("short_title")) {
                    short_title = json.getString("short_title");
                }
                if (json.has("country_code")) {
                    country_code = json.getString("country_code");
                }
                if (json.has("category_id")) {
                    category_id = json.getString("category_id");
                }
                if (json.has("appli_id")) {
                    appli_id = json.getString("appli_id");
                }
                if (json.has("target_url")) {
                    target_url = json.getString("target_url");
                }
                if (json.has("banner_icon_url")) {
                    banner_icon_url = json.getString("banner_icon_url");
                }
                if (json.has("banner_url")) {
                    banner_url = json.getString("banner_url");
                }
                if (json.has("interstitial_banner_url")) {
                    interstitial_banner_url = json.getString("interstitial_banner_url");
                }
                if (json.has("description")) {
                    description = json.getString("description");
                }
                if (json.has("introduction")) {
                    introduction = json.getString("introduction");
                }
                if (json.has("indicator")) {
                    indicator = json.getString("indicator");
                }
                if (json.has("carrier")) {
                    carrier = json.getString("carrier");
                }
                if (json.has("pay")) {
                    pay = json.getString("pay");
                }
                if (json.has("default_scheme")) {
                    default_scheme = json.getString("default_scheme");
                }
                if (json.has("default_package")) {
                    default_package = json.getString("default_package");
                }
                if (json.has("launch_class")) {
                    launch_class = json.getString("launch_class");
                }
                if (json.has("incentive_type")) {
                    incentive_type = json.getString("incentive_type");
                }
                if (json.has("read_flg")) {
                    read_flg = json.optInt("read_flg");
                }
                if (json.has("primary_flg")) {
                    // org.json's getBoolean accepts a boolean or the strings "true" and "false";
                    // any other value throws and the whole entry is rejected.
                    primary_flg = json.getBoolean("primary_flg");
                }
                if (json.has("ad_type")) {
                    ad_type = json.optInt("ad_type");
                }
                if (json.has("poster_url_rect")) {
                    poster_url_rect = json.getString("poster_url_rect");
                }
                if (json.has("movie_url")) {
                    movie_url = json.getString("movie_url");
                }
                if (json.has("movie_end_img_url")) {
                    movie_end_img_url = json.getString("movie_end_img_url");
                }
                if (json.has("delete_flg")) {
                    delete_flg = json.getString("delete_flg");
                }
                if (json.has("popup_image_url")) {
                    popup_image_url = json.getString("popup_image_url");
                }
                if (json.has("last_update")) {
                    last_update = json.getString("last_update");
                }
                if (json.has("entry_date")) {
                    entry_date = json.getString("entry_date");
                }
                if (json.has("save_target_url")) {
                    save_target_url = json.getString("save_target_url");
                }

                // banner_name is the text after the last "/", so ".../b/ad_10.png" gives
                // "ad_10.png", the same name LotteryDownloadAdData saves the image under in res/.
                if (banner_url != null) {
                    String pathElements[] = banner_url.split("/");
                    banner_name = pathElements[pathElements.length - 1];
                }
                if (interstitial_banner_url != null) {
                    String pathElements[] = interstitial_banner_url.split("/");
                    interstitial_banner_name = pathElements[pathElements.length - 1];
                }

                JSONObject external_mng = json.getJSONObject("external_ad_disp_mng");

                if (external_mng != null) {

                    if (external_mng.has("sort_no")) {
                        _sort_no = external_mng.optInt("sort_no");
                    }
                    if (external_mng.has("special_frame_flg")) {
                        _special_frame_flg = external_mng.optInt("special_frame_flg");
                    }
                    if (external_mng.has("indicator")) {
                        _indicator = external_mng.getString("indicator");
                    }
                    if (external_mng.has("start_date")) {
                        _start_date = external_mng.getString("start_date");
                    }
                    if (external_mng.has("end_date")) {
                        _end_date = external_mng.getString("end_date");
                    }

                    if (external_mng.has("indicator_start_date")) {
                        _indicator_start_date = external_mng.getString("indicator_start_date");
                    }
                    if (external_mng.has("indicator_end_date")) {
                        _indicator_end_date = external_mng.getString("indicator_end_date");
                    }

                    if (external_mng.has("indicator_status")) {
                        _indicator_status = external_mng.optInt("indicator_status");
                    }
                    if (external_mng.has("movie_voice_flg")) {
                        _movie_voice_flg = external_mng.optInt("movie_voice_flg");
                    }
                    if (external_mng.has("ad_content_kind")) {
                        _ad_content_kind = external_mng.optInt("ad_content_kind");
                    }
                }

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        /**
         * Null or empty text becomes the bare JSON literal null; any other text is quoted and
         * escaped.
         */
        private String get(String text) {
            return TextUtils.isEmpty(text) ? "null" : JSONObject.quote(text);
        }

        /**
         * Serialises this ad as one JSON object for the [[SDK_APPS]] placeholder. target_url is
         * replaced by the link from CreateTargetURL, banner URLs point at the cached res/ copies,
         * install_flg is "1" or "0" from the current install state, and index is the 1-based
         * position on the page.
         */
        public String getJSONData(int ad_model, String ad_location, int index, boolean isAdArea) {
            String _url = ValdelixAdViewOwn.CreateTargetURL(this, ad_model, ad_location, index, isAdArea);
            String _banner = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + banner_name;
            String _i_banner = "file://" + StorageFileManager.getCacheDirPath() + "/res/" + interstitial_banner_name;

            StringBuilder sb = new StringBuilder();
            sb.append("{");

            sb.append("\"pay\":").append(get(pay)).append(",");
            sb.append("\"banner_icon_url\":").append(get(banner_icon_url)).append(",");
            // creative_id carries the poster URL.
            sb.append("\"creative_id\":").append(get(poster_url_rect)).append(",");
            sb.append("\"read_flg\":").append(read_flg).append(",");
            sb.append("\"default_package\":").append(get(default_package)).append(",");
            sb.append("\"default_scheme\":").append(get(default_scheme)).append(",");
            sb.append("\"ad_type\":").append(ad_type).append(",");
            sb.append("\"poster_url_rect\":").append(get(poster_url_rect)).append(",");
            sb.append("\"primary_flg\":").append(primary_flg).append(",");
            sb.append("\"movie_url\":").append(get(movie_url)).append(",");
            sb.append("\"indicator\":").append(get(indicator)).append(",");
            sb.append("\"genre\":").append(get(genre)).append(",");
            sb.append("\"target_url\":").append(get(_url)).append(",");
            sb.append("\"priority\":").append(priority).append(",");
            sb.append("\"delete_flg\":").append(get(delete_flg)).append(",");
            sb.append("\"incentive_type\":").append(get(incentive_type)).append(",");
            sb.append("\"popup_image_url\":").append(get(popup_image_url)).append(",");
            sb.append("\"banner_url\":").append(get(_banner)).append(",");
            sb.append("\"last_update\":").append(get(last_update)).append(",");
            sb.append("\"interstitial_banner_url\":").append(get(_i_banner)).append(",");
            sb.append("\"entry_date\":").append(get(entry_date)).append(",");
            sb.append("\"category_id\":").append(get(category_id)).append(",");
            sb.append("\"appli_id\":").append(get(appli_id)).append(",");
            sb.append("\"ad_id\":").append(ad_id).append(",");
            sb.append("\"category_id\":").append(get(category_id)).append(",");
            sb.append("\"install_flg\":").append(get(checkInstall() ? "1" : "0")).append(",");
            sb.append("\"country_code\":").append(get(country_code)).append(",");
            sb.append("\"launch_class\":").append(get(launch_class)).append(",");
            sb.append("\"movie_end_img_url\":").append(get(movie_end_img_url)).append(",");
            sb.append("\"save_target_url\":").append(get(save_target_url)).append(",");
            sb.append("\"carrier\":").append(get(carrier)).append(",");
            sb.append("\"title\":").append(get(title)).append(",");
            sb.append("\"short_title\":").append(get(short_title)).append(",");
            sb.append("\"description\":").append(get(description)).append(",");
            sb.append("\"introduction\":").append(get(introduction)).append(",");

            sb.append("\"external_ad_disp_mng\":{");
            sb.append("\"sort_no\":").append(_sort_no).append(",");
            sb.append("\"special_frame_flg\":").append(_special_frame_flg).append(",");
            sb.append("\"start_date\":").append(get(_start_date)).append(",");
            sb.append("\"end_date\":").append(get(_end_date)).append(",");
            sb.append("\"indicator_start_date\":").append(get(_indicator_start_date)).append(",");
            sb.append("\"indicator_end_date\":").append(get(_indicator_end_date)).append(",");
            sb.append("\"indicator_status\":").append(_indicator_status).append(",");
            sb.append("\"ad_content_kind\":").append(_ad_content_kind);
            sb.append("}");

            sb.append("}");
            return sb.toString();
        }

        public int getDisplayCnt() {
            return diplay_cnt;
        }

        public void UpdateDisplayCnt() {
            diplay_cnt++;
        }

        /**
         * True when the current date and time lie after _start_date (exclusive) and up to
         * _end_date (inclusive), and the app is either not installed or ignore_installed is set.
         * Dates are compared as strings, so they must share the sortable format of
         * Utils.getDateString() + " " + Utils.getTimeString(); an empty _end_date sorts before any
         * time and puts the ad out of period, while an empty _start_date never blocks it.
         */
        public boolean checkPublication(boolean ignore_installed) {
            boolean ret = false;

            String todayDate = Utils.getDateString() + " " + Utils.getTimeString();
            boolean inPeriod = _start_date.compareTo(todayDate) < 0 &&
                    _end_date.compareTo(todayDate) >= 0;

            if (inPeriod) {
                if (Utils.isInstalledAppli(default_package) == false || ignore_installed) {
                    ret = true;
                }
            } else {
                LogUtils.debug("ad_id " + ad_id + " : publication over");
                LogUtils.debug("now : " + todayDate);
                LogUtils.debug("start : " + _start_date);
                LogUtils.debug("end : " + _end_date);
            }

            return ret;
        }

        /**
         * Checked on every call, so the answer follows installs and removals while the app is
         * running.
         */
        public boolean checkInstall() {
            return Utils.isInstalledAppli(default_package);
        }

        public void setappsURL(String url) {
            apps_url = url;
        }

        public String getappsURL() {
            return apps_url;
        }

        public void setPriority(int prio) {
            priority = prio;
        }

        public int getPriority() {
            return priority;
        }

        public String getBannerURL() {
            return banner_url;
        }

        public String getInterstitialBannerURL() {
            return interstitial_banner_url;
        }

        public String getBannerName() {
            return banner_name;
        }

        public String getInterstitialBannerName() {
            return interstitial_banner_name;
        }

        public int getAdType() {
            return ad_type;
        }

        public int getAdId() {
            return ad_id;
        }

        public String getTargetUrl() {
            return target_url;
        }

        public String getDefaultPackage() {
            return default_package;
        }

        public String getLaunchClass() {
            return launch_class;
        }
    }

    /**
     * One ad model setting, saying which ad_type a given ad_model and ad location use.
     */
    public static class OwnParseAdModel {
        private int ad_model = 0;
        private String ad_location = null;
        private int ad_type = 0;
        private String last_update = null;
        private int delete_flg = 0;
        private String entry_date = null;
        private String carrier = null;
        private String category_id = null;
        private int ad_model_setting_id = 0;

        public boolean parsejson(JSONObject json) {
            boolean ret = true;
            try {
                if (json.has("ad_model")) {
                    ad_model = json.optInt("ad_model");
                }
                if (json.has("ad_location")) {
                    ad_location = json.getString("ad_location");
                }
                if (json.has("ad_type")) {
                    ad_type = json.optInt("ad_type");
                }
                if (json.has("last_update")) {
                    last_update = json.getString("last_update");
                }
                if (json.has("delete_flg")) {
                    delete_flg = json.optInt("delete_flg");
                }
                if (json.has("entry_date")) {
                    entry_date = json.getString("entry_date");
                }
                if (json.has("carrier")) {
                    carrier = json.getString("carrier");
                }
                if (json.has("category_id")) {
                    category_id = json.getString("category_id");
                }
                if (json.has("ad_model_setting_id")) {
                    ad_model_setting_id = json.optInt("ad_model_setting_id");
                }

            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        /**
         * Returns this setting's ad_type when both model and location match, else -1.
         */
        public int getAdtype(int _ad_model, String _ad_location) {

            int ret = -1;
            if ((ad_model == _ad_model) && ad_location.equals(_ad_location)) {
                ret = ad_type;
            }

            return ret;
        }
    }

    /**
     * Display switch for one ad_model; getBannerDisplayStatus treats status 0 as off.
     */
    public static class OwnParseBannerDisplayStatus {
        private String entry_date = null;
        private String category_id = null;
        private String last_update = null;
        private int delete_flg = 0;
        private int ad_model = 0;
        private int mng_id = 0;
        private int status = 0;

        public boolean parsejson(JSONObject json) {
            boolean ret = true;
            try {
                if (json.has("entry_date")) {
                    entry_date = json.getString("entry_date");
                }
                if (json.has("category_id")) {
                    category_id = json.getString("category_id");
                }
                if (json.has("last_update")) {
                    last_update = json.getString("last_update");
                }
                if (json.has("delete_flg")) {
                    delete_flg = json.optInt("delete_flg");
                }
                if (json.has("ad_model")) {
                    ad_model = json.optInt("ad_model");
                }
                if (json.has("mng_id")) {
                    mng_id = json.optInt("mng_id");
                }
                if (json.has("status")) {
                    status = json.optInt("status");
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        /**
         * -1 on a model mismatch; getBannerDisplayStatus calls it only for an entry whose model
         * already matches.
         */
        public int getAdStatus(int _ad_model) {

            int ret = -1;
            if (ad_model == _ad_model) {
                ret = status;
            }

            return ret;
        }

        public int getAdMode() {
            return ad_model;
        }
    }

    /**
     * Display limits and draw weight for one target ad, linked to OwnList entries through
     * ad_id_to.
     */
    public static class OwnParseSpec {
        private int max_display_count_total = 0;
        private String last_update = null;
        private int installed_ad_display_flg = 0;
        private int max_display_count_daily = 0;
        private int priority = 0;
        private int ad_id_to = 0;
        private String entry_date = null;
        private int ad_type = 0;
        private int diplay_cnt = 0;

        public boolean parsejson(JSONObject json) {
            boolean ret = true;
            try {
                if (json.has("max_display_count_total")) {
                    max_display_count_total = json.optInt("max_display_count_total");
                }
                if (json.has("last_update")) {
                    last_update = json.getString("last_update");
                }
                if (json.has("installed_ad_display_flg")) {
                    installed_ad_display_flg = json.optInt("installed_ad_display_flg");
                }
                if (json.has("max_display_count_daily")) {
                    max_display_count_daily = json.optInt("max_display_count_daily");
                }
                if (json.has("priority")) {
                    priority = json.optInt("priority");
                }
                if (json.has("ad_id_to")) {
                    ad_id_to = json.optInt("ad_id_to");
                }
                if (json.has("entry_date")) {
                    entry_date = json.getString("entry_date");
                }
                if (json.has("ad_type")) {
                    ad_type = json.optInt("ad_type");
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        public int getDisplayCnt() {
            return diplay_cnt;
        }

        public void UpdateDisplayCnt() {
            diplay_cnt++;
        }

        /**
         * True only while cnt is below both limits: a total of 10 and a daily limit of 3 allow
         * counts 0, 1 and 2. A limit missing from the JSON stays 0 and blocks the ad at every
         * count.
         */
        public boolean checkPublication(int cnt) {
            boolean ret = false;

            if ((cnt < max_display_count_total) && (cnt < max_display_count_daily)) {
                ret = true;
            }

            return ret;
        }

        public int getDisplayFlg() {
            return installed_ad_display_flg;
        }

        public int getAdType() {
            return ad_type;
        }

    }

    /**
     * Frequency rule for one ad location, tracked in frequency_cnt, which saveLotteryData persists
     * and loadLotteryData restores.
     */
    public static class OwnParseLocationSpec {
        private int frequency_m = 0;
        private String entry_date = null;
        private int frequency_n = 0;
        private String category_id = null;
        private String last_update = null;
        private int ad_type = 0;
        private String ad_location = null;
        private int diplay_cnt = 0;
        private int frequency_cnt = 0;

        public boolean parsejson(JSONObject json) {
            boolean ret = true;
            try {
                if (json.has("frequency_m")) {
                    frequency_m = json.optInt("frequency_m");
                }
                if (json.has("entry_date")) {
                    entry_date = json.getString("entry_date");
                }
                if (json.has("frequency_n")) {
                    frequency_n = json.optInt("frequency_n");
                }
                if (json.has("category_id")) {
                    category_id = json.getString("category_id");
                }
                if (json.has("last_update")) {
                    last_update = json.getString("last_update");
                }
                if (json.has("ad_type")) {
                    ad_type = json.optInt("ad_type");
                }
                if (json.has("ad_location")) {
                    ad_location = json.getString("ad_location");
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        public int getDisplayCnt() {
            return diplay_cnt;
        }

        public void UpdateDisplayCnt() {
            diplay_cnt++;
        }

        /**
         * Exact, case-sensitive comparison against this spec's location.
         */
        public boolean checkMatchedLocation(String location) {
            boolean ret = false;

            if (ad_location.equals(location)) {
                ret = true;
            }

            return ret;
        }

        /**
         * Answers and advances the counter in one step. When m equals n every call is true and the
         * counter climbs to n, then wraps to 0 on the next call. Otherwise the first m calls of
         * each cycle of n are true: with m = 1 and n = 3 the counter goes 0, 1, 2 and the answers
         * are true, false, false, then repeat; with n of 0 or less the counter resets on every
         * call.
         */
        public boolean checkPublication() {
            boolean ret = false;

            LogUtils.debug("     frequency_m = " + frequency_m);
            LogUtils.debug("     frequency_n = " + frequency_n);
            LogUtils.debug("     frequency_cnt = " + frequency_cnt);

            if (frequency_n == frequency_m) {
                ret = true;
                frequency_cnt++;
                if (frequency_cnt > frequency_n) {
                    frequency_cnt = 0;
                }
            } else {
                if (frequency_cnt < frequency_m) {
                    ret = true;
                }
                frequency_cnt++;
                if (frequency_cnt >= frequency_n) {
                    frequency_cnt = 0;
                }
            }
            return ret;
        }

        public int getAdType() {
            return ad_type;
        }

    }

    /**
     * Orders specs by ascending priority; equal priorities compare as 0, and Collections.sort is
     * stable, so such specs keep their existing order.
     */
    public static class OwnParseSpecComparator implements Comparator<OwnParseSpec> {
        @Override
        public int compare(OwnParseSpec p1, OwnParseSpec p2) {
            return p1.priority > p2.priority ? 1 : p1.priority == p2.priority ? 0 : -1;
        }
    }

    /**
     * One downloadable file: its path in the cache, the file name getTemplateFileName matches on,
     * the source URL, and an in-memory download status. Instances parsed from L-15 persist in
     * OwnUrl, so their status stops repeat downloads.
     */
    public static class OwnParseUrl {
        /**
         * The numeric values appear only in log output.
         */
        enum DlStatus{
            NOT_DOWNLOAD(0),
            NOW_DOWNLOAD(1),
            DOWNLOADED(2);
            private int status;
            DlStatus(int st) {
                status = st;
            }
            public int GetStatus() {
                return status;
            }
        }

        private String path = null;
        private String file_name = null;
        private String url = null;
        private DlStatus status = DlStatus.NOT_DOWNLOAD;

        public OwnParseUrl(){}
        public OwnParseUrl(String _path, String _file_name, String _url){
            path = _path;
            file_name = _file_name;
            url = _url;
        }

        public boolean parsejson(JSONObject json) {
            boolean ret = true;
            try {
                if (json.has("path")) {
                    path = json.getString("path");
                }
                if (json.has("file_name")) {
                    file_name = json.getString("file_name");
                }
                if (json.has("url")) {
                    url = json.getString("url");
                }
            } catch (JSONException e) {
                LogUtils.printStackTrace(e);
                ret = false;
            }
            return ret;
        }

        public String getUrl() {
            return url;
        }

        public String getPath() {
            return path;
        }

        public String getFileName() {
            return file_name;
        }

        public DlStatus GetDownloadStatus(){
            return status;
        }

        public void SetDownloadStatus(DlStatus downloadStatus) {
            status = downloadStatus;
        }
    }
}
