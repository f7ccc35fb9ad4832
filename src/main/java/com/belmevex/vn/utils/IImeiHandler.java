/*
 * Single-method callback that delivers an imei string on success; it has no failure method.
 */
package com.belmevex.vn.utils;

public interface IImeiHandler {
    void onSuccess(String imei);
}
