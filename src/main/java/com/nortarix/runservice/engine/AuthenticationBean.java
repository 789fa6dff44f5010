/*
 * Carries the fields of an authentication outcome: an upload-needed value, an upload URL, a user
 * token and a result string. It has no logic, and each field keeps its default of 0 or null until
 * its setter runs.
 */
package com.nortarix.runservice.engine;

public class AuthenticationBean {
    /**
     * Stored as an int, and nothing here says which values mean an upload is required.
     */
    private int need_upload_record;
    private String record_upload_url;
    private String user_token;
    private String authentication_result;

    public int getNeed_upload_record() {
        return need_upload_record;
    }

    public void setNeed_upload_record(int need_upload_record) {
        this.need_upload_record = need_upload_record;
    }

    public String getRecord_upload_url() {
        return record_upload_url;
    }

    public void setRecord_upload_url(String record_upload_url) {
        this.record_upload_url = record_upload_url;
    }

    public String getUser_token() {
        return user_token;
    }

    public void setUser_token(String user_token) {
        this.user_token = user_token;
    }

    public String getAuthentication_result() {
        return authentication_result;
    }

    public void setAuthentication_result(String authentication_result) {
        this.authentication_result = authentication_result;
    }
}
