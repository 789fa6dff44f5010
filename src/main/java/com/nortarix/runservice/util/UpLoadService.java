/*
 * Declares a Retrofit multipart POST upload to a caller-supplied URL, sending an auth header, user
 * id, bundle id and file parts; the returned Call is executed by callers.
 */
package com.nortarix.runservice.util;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

/**
 * 文件传输服务接口
 *
 */
public interface UpLoadService {
    /**
     * The part name embeds a quoted filename, so the part header reads name="file";
     * filename="upload" and the server sees a file upload.
     */
    @Multipart
    @POST
    Call<ResponseBody> upload(@Url String url, @Header("X-Maratrack-Authentication") String token, @Part("userid") RequestBody userId, @Part("bundleid") RequestBody bundleId, @Part("file\"; filename=\"upload") RequestBody file);
}
