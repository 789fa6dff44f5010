/*
 * Retrofit interface with two calls whose paths are given whole at call time: a GET returning an
 * AuthenticationBean, and a multipart POST.
 */
package com.nortarix.runservice.util;

import com.nortarix.runservice.engine.AuthenticationBean;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Url;

public interface ApiService {

    @GET
    Call<AuthenticationBean> authentication(@Url String path);

    /**
     * The file part's name carries a quoted filename, so its Content-Disposition header names the
     * upload as a file called upload.
     */
    @Multipart
    @POST
    Call<ResponseBody> upload(@Url String path,
                              @Header("X-Maratrack-Authentication") String token,
                              @Part("userid") RequestBody userid,
                              @Part("bundleid") RequestBody bundleid,
                              @Part("file\"; filename=\"upload") RequestBody file);

}
