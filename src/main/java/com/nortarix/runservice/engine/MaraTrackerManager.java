/*
 * Singleton front door to the native tracking engine: it authenticates the host app, configures
 * and starts the engine, and sends saved run records to a server. init reads an app key from
 * manifest meta-data, asks the engine for an authentication URL on an I/O thread, fetches it with
 * Retrofit, and hands the reply (or null when no usable reply came) to the engine. The engine's
 * integer verdict is then reported to a callback on the main thread. initAndGetRunEngine asks the
 * engine for a verdict again, without a server reply, before initialising and configuring it. save
 * writes a record file and uploads each tagged file, using the authentication reply kept from
 * init.
 */
package com.nortarix.runservice.engine;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.support.annotation.NonNull;

import com.nortarix.runservice.MaraTrackerConfig;
import com.nortarix.runservice.util.ApiService;
import com.nortarix.runservice.util.MD5;
import com.nortarix.runservice.util.MaraLogger;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.NoSuchAlgorithmException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

import rx.Observable;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

/**
 * [外部入口]
 * MaraTrackerManager为SDK提供的外部管理对象。
 * 通过<code>MaraTrackerManager.getInstance()</code>即可获得此类的单例对象。
 * 此对象中的方法便是MaraRun外部接口的入口点。
 * 可以通过其进行引擎初始化，身份认证以及返回MaraRunEngine引入跑步记录相关。
 * <p>
 * 具体参考：
 * <p>
 * {@link #init(Context, MaraAuthenticationCallBack)} 身份认证<p>
 * {@link #getNortaRixEngine(Context)} 获取引擎
 */
public final class MaraTrackerManager {
    /**
     * On/off values passed to the engine's feature setters in applyRunningEngineConfig;
     * package-visible rather than private.
     */
    static final int ENGINE_FEATURE_OFF = 0;
    static final int ENGINE_FEATURE_ON = 1;
    private static final int ENGINE_FEATURE_DENOISE_ON = 3;
    /**
     * Fixed session number passed to every maraInitRunnerTracker call.
     */
    private static final int SESSION_ID = 42195;

    /**
     * Relative to the app's internal files directory; ensureCachePath appends it to that
     * directory's absolute path, so the leading slash is needed.
     */
    private static final String CACHE_FOLDER_PATH = "/nortarix/nativeRunJson/";
    private static MaraTrackerManager singleton = null;
    /**
     * Static, so one engine instance is shared by every call; created by the constructor when
     * still null.
     */
    private static NortaRixEngine nortaRixEngine;
    /**
     * Verdict codes from the engine's maraGetAuthenticationResult, plus -1, which maraAuth also
     * uses when authentication throws; handleAuthResult maps each to one of the messages below.
     */
    private static final int AUTH_ONLINE_SUCCESS = 0;
    private static final int AUTH_ONLINE_FAIL = 1;
    private static final int AUTH_OFFLINE_SUCCESS = 2;
    private static final int AUTH_OFFLINE_FAIL = 3;
    private static final int AUTH_ERROR = -1;
    /**
     * Value of the reply's need_upload_record field that lets save store and upload records.
     */
    private static final int NEED_UP = 1;
    private static final String AUTH_ONLINE_SUCCESS_STR = "在线身份验证通过";
    private static final String AUTH_ONLINE_FAIL_STR = "在线身份验证不通过";
    private static final String AUTH_OFFLINE_SUCCESS_STR = "离线身份验证通过";
    private static final String AUTH_OFFLINE_FAIL_STR = "离线身份验证不通过";
    private static final String AUTH_ERROR_STR = "发生错误";
    /**
     * Manifest meta-data name that getMetadataApplicationId reads as the app key.
     */
    private static final String NORTARIX_KEY = "com.nortarix.sdk.key";
    /**
     * Prefix of each record file name; save uploads only files in the cache folder whose name
     * contains it.
     */
    private static final String RECORD_FILE_TAG = "feature_tag_key_leet";
    /**
     * Absolute cache folder path, set by ensureCachePath only when the folder exists or was
     * created; null until then and passed to the engine as-is.
     */
    private String engineCachePath;


    private static final String MARA_BASE_URL = "https://api.runtracker.example";


    /**
     * Last server authentication reply, set by maraAuth on an I/O thread and read later by save
     * and upload; stays null until a 200 response with a body arrives, and while null no records
     * are uploaded.
     */
    private AuthenticationBean authenticationBean;
    /**
     * Device identifier stored by save so that upload, called right after, can hash it.
     */
    private String androidID;

    //<editor-fold desc="初始化">
    private MaraTrackerManager() {
        // Creates the static engine only when none exists yet.
        if (nortaRixEngine == null) {
            nortaRixEngine = new NortaRixEngine();
        }

    }

    /**
     * Double-checked locking: the outer check skips the lock once the singleton exists, and the
     * inner check stops two threads that both saw null from each creating a manager.
     */
    public static MaraTrackerManager getInstance() {
        if (singleton == null) {
            synchronized (MaraTrackerManager.class) {
                if (singleton == null) {
                    singleton = new MaraTrackerManager();
                }
            }
        }
        return singleton;
    }

//</editor-fold>

    //<editor-fold desc="身份认证">
    /**
     * [入口]
     *
     * @param context                   上下文
     * @param maraAuthenticationCallBack 认证回调
     */
    public void init(Context context, MaraAuthenticationCallBack maraAuthenticationCallBack) {

        //获取Mara.key
        String key = getMetadataApplicationId(context);
        // The key is read on the caller's thread, authentication (disk and network) runs on an I/O
        // thread, and both result handlers run on the main thread. maraAuth catches I/O and
        // hashing errors itself, so this error handler sees only other exceptions.
        Observable.just(key)
                .subscribeOn(Schedulers.io())
                .flatMap(new Func1<String, Observable<Integer>>() {
                    @Override
                    public Observable<Integer> call(String key) {
                        return maraAuth(context, key);
                    }
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(result -> handleAuthResult(result, maraAuthenticationCallBack),
                        throwable -> {
                            MaraLogger.e(throwable);
                            // Only this error path tolerates a null callback; the success path
                            // passes it to handleAuthResult, which calls it directly, so callers
                            // should pass one.
                            if (maraAuthenticationCallBack != null) {
                                maraAuthenticationCallBack.authResult(false, AUTH_ERROR_STR);
                            }
                        });

    }

    /**
     * @return NortaRixEngine 跑步记录引擎
     * @apiNote 请在跑步时调用此引擎进行一系列的操作。<p>
     * 具体详见{@link NortaRixEngine}
     */
    public NortaRixEngine getNortaRixEngine(Context context) {
        // Returns the shared engine whether or not it was initialised; the context is not used.
        return nortaRixEngine;
    }

    /**
     * @param context           上下文
     * @param maraTrackerConfig 引擎各项参数
     * @return 引擎实体 如果认证成功，会初始化引擎，并返回引擎实体。
     * 具体查看{@link MaraTrackerConfig}
     */
    public NortaRixEngine initAndGetRunEngine(Context context,
                                             @NonNull MaraTrackerConfig maraTrackerConfig) {
        // When the local verdict fails, the engine is returned without being initialised or
        // configured.
        if (checkAuth(context)) {
            // The HA flag decides whether initRunningEngine gives the engine a cache folder path.
            boolean enablesCache = maraTrackerConfig.isEnableHA();
            if (enablesCache) {
                ensureCachePath(context);
            }
            // A null user id is replaced by an empty string before reaching the engine.
            String userId = maraTrackerConfig.getUserId() == null ? "" : maraTrackerConfig.getUserId();
            initRunningEngine(userId, maraTrackerConfig.getLapDistance(), enablesCache);
            applyRunningEngineConfig(maraTrackerConfig);
        }
        return getNortaRixEngine(context);
    }

//</editor-fold>

    //<editor-fold desc="引擎相关">

    /**
     * 引擎的初始化
     *
     * @param userId       编号<p>
     *                     如果没有使用此参数，可不填
     * @param lapDistance  每圈距离
     * @param cacheEnables 是否开启本地缓存功能<p>
     *                     开启后会产生本地文件（路径为{@link #engineCachePath}）
     */
    public synchronized void initRunningEngine(String userId, int lapDistance, boolean cacheEnables) {
        // With caching off the engine gets a null path; with it on, engineCachePath, which is
        // still null if the folder could never be created. The status is only logged, 0 counting
        // as success, and nothing is returned.
        int status = nortaRixEngine.maraInitRunnerTracker(userId, SESSION_ID, lapDistance,
                cacheEnables ? engineCachePath : null);
        MaraLogger.i("initRunningEngine status " + status);
        MaraLogger.i("MaraApi maraInitRunnerTracker " + (status == 0));
    }


    /**
     * @return 目前所处的状态。具体查看{@link NortaRixEngine#maraGetTrackerStatus()}
     */
    public int getRunStatus() {
        // A status of -1 is logged as failure, any other value as success.
        int status = nortaRixEngine.maraGetTrackerStatus();
        MaraLogger.i("getRunStatus " + status);
        MaraLogger.i("MaraApi maraUpdateTrackerTime " + (status != -1));
        return status;
    }

    public boolean hasRunStarted() {
        return hasRunStarted(getRunStatus());
    }

    /**
     * Statuses 1, 2 and 3 count as started; any other value, including -1 from getRunStatus, does
     * not. Example: 0 gives false, 3 gives true.
     */
    public boolean hasRunStarted(int runnerStatus) {
        return runnerStatus == 1
                || runnerStatus == 3
                || runnerStatus == 2;
    }

    /**
     * Auto-pause true sends 1, false sends 0; the environment value is forwarded unchanged.
     */
    private void applyRunningEngineConfig(@NonNull MaraTrackerConfig maraTrackerConfig) {
        nortaRixEngine.maraSetAutoPause(maraTrackerConfig.isEnableAutoPause() ? ENGINE_FEATURE_ON : ENGINE_FEATURE_OFF);
        // Filtering uses 3 rather than ENGINE_FEATURE_ON. Debug mode is always forced off.
        nortaRixEngine.maraSetDenoiseMode(maraTrackerConfig.isEnableExceptionalPointFilter() ? ENGINE_FEATURE_DENOISE_ON : ENGINE_FEATURE_OFF);
        nortaRixEngine.maraSetEnvironment(maraTrackerConfig.getEnvironment());
        nortaRixEngine.maraSetDebugMode(ENGINE_FEATURE_OFF);
    }
    //</editor-fold>

    //<editor-fold desc="远程文件上传">
    protected void save(Context context, String nativeCache) {
        // The empty string only triggers the work: file writing and the upload loop run on an I/O
        // thread, and the method returns at once.
        Observable.just("")
                .subscribeOn(Schedulers.io())
                .observeOn(Schedulers.io())
                .subscribe(retString -> {
                    // Unless init stored a reply asking for uploads, nothing is written and this
                    // record is dropped.
                    if (authenticationBean != null && authenticationBean.getNeed_upload_record() == NEED_UP) {
                        ensureCachePath(context);
                        androidID = getDeviceIdentity(context);

                        File fileAll = new File(engineCachePath);
                        // The millisecond timestamp keeps successive file names distinct.
                        String fileName = RECORD_FILE_TAG + System.currentTimeMillis() + ".txt";
                        String finalFileName = engineCachePath
                                + File.separator + fileName;
                        File file = new File(finalFileName);
                        try {
                            // Strips all whitespace, including line breaks, before writing;
                            // example: "{ "a": 1 }" becomes "{"a":1}". Spaces inside string values
                            // are removed too.
                            String tracker = nativeCache.replaceAll("\r|\n|\\s", "");
                            FileOutputStream outputStream = new FileOutputStream(file);
                            // try-with-resources closes the buffered stream and with it the file
                            // stream.
                            try (BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream)) {
                                bufferedOutputStream.write(tracker.getBytes());
                                bufferedOutputStream.flush();
                            }
                            // Every tagged file in the folder is uploaded, not only the one just
                            // written, so files whose earlier upload did not succeed are sent
                            // again here.
                            File[] files = fileAll.listFiles();
                            if (files.length > 0) {
                                for (int i = 0; i < files.length; i++) {
                                    if (files[i].getName().contains(RECORD_FILE_TAG)) {
                                        upload(context, files[i]);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            MaraLogger.e(e);
                        }
                    }
                }, throwable -> {
                    MaraLogger.e(throwable);
                });
    }

    /**
     * Sends one file with the hashed device id, the app package name and the file bytes, to the
     * upload URL and with the token from the stored reply. The call is asynchronous and the file
     * is deleted only on HTTP 200.
     */
    private void upload(Context context, File file) {
        if (authenticationBean == null) {
            return;
        }
        String userId = "";
        // If hashing fails, an empty user id is sent.
        try {
            userId = MD5.MD5_32bit(androidID);
        } catch (NoSuchAlgorithmException e) {
            MaraLogger.e(e);
        }
        RequestBody requestBodyUserID = RequestBody.create(MediaType.parse("text/plain"), userId);
        RequestBody requestBodyBundleID = RequestBody.create(MediaType.parse("text/plain"), context.getPackageName());

        byte[] buf = null;

        //将file转换为byte数组
        try {
            // buf stays null only when opening or reading throws, which the check below turns into
            // an early return with no request.
            InputStream in = new FileInputStream(file);
            buf = new byte[in.available()];
            while (buf.length > 0 && in.read(buf) != -1) {

            }
            in.close();
        } catch (IOException e) {
            MaraLogger.e(e);
        }

        //读取失败时返回
        if (buf == null) {
            return;
        }

        //转换内容
        RequestBody requestBodyFile = RequestBody.create(MediaType.parse("application/octet-stream"), buf);

        // A new Retrofit service is built for each upload.
        Call<ResponseBody> call = createService().upload(authenticationBean.getRecord_upload_url(),
                authenticationBean.getUser_token(),
                requestBodyUserID, requestBodyBundleID, requestBodyFile);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Only status 200 deletes the file; other codes and failures leave it for the next
                // save to send again.
                if (response.code() == 200) {
                    //上传成功时删除此path文件
                    file.delete();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                MaraLogger.e(t);
            }
        });


    }
    //</editor-fold>

    //<editor-fold desc="私有属性方法">
    private Observable<Integer> maraAuth(Context context, String appKey) {
        // Produces one engine verdict code. A 200 reply with a body is stored and its result
        // string handed to the engine with the cache folder; a non-200 reply, an unknown host or a
        // timeout hands null instead, as checkAuth does; other I/O or hashing errors give -1. It
        // blocks, so it relies on running on the I/O thread chosen by init.
        int irv = -1;
        try {
            // Sets engineCachePath before it is passed to the engine below.
            ensureCachePath(context);
            String appBundle = context.getPackageName();
            String androidID = getDeviceIdentity(context);
            String userID = MD5.MD5_32bit(androidID);
            String url = nortaRixEngine.maraGetAuthenticationURI(appBundle, appKey, userID);

            // execute() blocks the current thread until the response or an exception arrives.
            Response<AuthenticationBean> response = createService().authentication(url).execute();

            if (response.code() == 200 && response.body() != null) {
                authenticationBean = response.body();
                irv = nortaRixEngine.maraGetAuthenticationResult(authenticationBean.getAuthentication_result(), engineCachePath);
            } else {
                irv = nortaRixEngine.maraGetAuthenticationResult(null, engineCachePath);
                // The error body is read after the engine call; if reading it throws IOException,
                // the catch below replaces the verdict with -1.
                MaraLogger.e(response.errorBody().string());
            }
        } catch (UnknownHostException | SocketTimeoutException e) {
            MaraLogger.e(e);
            irv = nortaRixEngine.maraGetAuthenticationResult(null, engineCachePath);
        } catch (IOException | NoSuchAlgorithmException e) {
            MaraLogger.e(e);
            irv = -1;
        }
        return Observable.just(irv);
    }

    /**
     * A new Retrofit instance is built on every call, with Gson converting response bodies such as
     * AuthenticationBean.
     */
    private ApiService createService() {
        return new Retrofit.Builder()
                .baseUrl(MaraTrackerManager.MARA_BASE_URL)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(ApiService.class);
    }

    //<editor-fold desc="身份认证">
    private void handleAuthResult(int localResult, @NonNull MaraAuthenticationCallBack maraAuthenticationCallBack) {
        // Only codes 0 and 2 set authSuc to true. An unknown code leaves the message empty and
        // reports failure; example: code 5 gives (false, "").
        String localResultStr = "";
        boolean authSuc = false;
        switch (localResult) {
            case AUTH_OFFLINE_SUCCESS:
                localResultStr = AUTH_OFFLINE_SUCCESS_STR;
                authSuc = true;
                break;
            case AUTH_OFFLINE_FAIL:
                localResultStr = AUTH_OFFLINE_FAIL_STR;
                break;
            case AUTH_ONLINE_SUCCESS:
                authSuc = true;
                localResultStr = AUTH_ONLINE_SUCCESS_STR;
                break;
            case AUTH_ONLINE_FAIL:
                localResultStr = AUTH_ONLINE_FAIL_STR;
                break;
            case AUTH_ERROR:
                localResultStr = AUTH_ERROR_STR;
                break;
            default:
                break;
        }
        // 通过返回字符串提示身份信息
        MaraLogger.i("auth result:" + localResult + ", reason" + localResultStr);
        // Runs on the main thread, as arranged by init.
        maraAuthenticationCallBack.authResult(authSuc, localResultStr);
    }

    /**
     * Local verdict with no network request: the engine gets a null reply and the cache folder,
     * and codes 0 or 2 count as authenticated, matching handleAuthResult. As in maraAuth, the URI
     * is requested before the verdict; its return value is not used here.
     */
    private boolean checkAuth(Context context) {
        int irv = -1;
        ensureCachePath(context);
        String androidID = getDeviceIdentity(context);
        String userID = "";
        try {
            userID = MD5.MD5_32bit(androidID);
        } catch (NoSuchAlgorithmException e) {
            MaraLogger.e(e);
        }
        String appBundle = context.getPackageName();
        String appKey = getMetadataApplicationId(context);
        nortaRixEngine.maraGetAuthenticationURI(appBundle, appKey, userID);
        irv = nortaRixEngine.maraGetAuthenticationResult(null, engineCachePath);
        return irv == 0 || irv == 2;
    }

    /**
     * If the folder already exists or mkdirs succeeds, engineCachePath is set; otherwise it keeps
     * its previous value, possibly null.
     */
    private void ensureCachePath(Context context) {
        boolean folderCreated = true;
        File folder = new File(context.getFilesDir().getAbsolutePath() + CACHE_FOLDER_PATH);
        if (!folder.exists()) {
            folderCreated = folder.mkdirs();
        }
        if (folderCreated) {
            engineCachePath = folder.getAbsolutePath();
        }
    }
    //</editor-fold>

    private String getMetadataApplicationId(Context context) {
        // Returns the manifest string under NORTARIX_KEY: an empty string when there is no
        // meta-data or the package lookup fails, and whatever Bundle.getString gives when the key
        // is absent.
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData == null) {
                return "";
            }
            return ai.metaData.getString(NORTARIX_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            MaraLogger.e("NortaRix key read fail");
        }
        return "";
    }

    /**
     * 获取设备唯一id
     *
     * @param context 上下文
     * @return 唯一标识
     */
    private String getDeviceIdentity(Context context) {
        // Callers hash this value with MD5 before passing it to the engine or sending it.
        String id = null;
        id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id;
    }
    //</editor-fold>
}
