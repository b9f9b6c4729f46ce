package com.lanretro.starmobile.beryllium.net.common.http;

import com.google.protobuf.InvalidProtocolBufferException;

import java.io.InputStream;

/**
 * Receives the status code and body of an HTTP response.
 */
public interface ResponseListener {
    void onResponse(int statusCode, InputStream input) throws InvalidProtocolBufferException;
}
