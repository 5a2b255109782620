/*
 * Reply holding an error code and a token string, readable through getters.
 */
package com.meltabex.mydaynewv.BonTour;

public class GetTokenResponse {
    private int err;
    private String token;

    public int getErr() {
        return err;
    }

    public String getToken() {
        return token;
    }
}
