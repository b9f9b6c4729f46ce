/*
 * Receives the HTTP status and body stream and parses a protobuf ServerResponse only for a success
 * status with a stream; queryWithRetry then reads getStatusCode and getBody.
 */
package com.lanretro.starmobile.beryllium.querytask;

import com.google.protobuf.InvalidProtocolBufferException;
import com.lanretro.starmobile.beryllium.proto.ServerResponse;
import com.lanretro.starmobile.beryllium.net.common.http.HttpStatus;
import com.lanretro.starmobile.beryllium.net.common.http.ResponseListener;
import com.lanretro.starmobile.beryllium.signature.DigestUtils;

import java.io.InputStream;

/**
 * Holds response status code and decoded body.
 */
final class ResponseHandler implements ResponseListener {
	private int statusCode;
	private ServerResponse body;

	public int getStatusCode() {
		return statusCode;
	}

	/**
	 * {@inheritDoc}
	 * 
	 */
	@Override
	public void onResponse(int statusCode, InputStream input)
			throws InvalidProtocolBufferException {
		this.statusCode = statusCode;
		// On a non-success status or a missing stream, the body is cleared and the stream drained,
		// so getBody returns null and the caller treats the reply as a failure.
		if (HttpStatus.isSuccess(statusCode) && input != null) {
			body = ServerResponse.fromStream(input);
		} else {
			body = null;
			DigestUtils.drain(input);
		}
	}

	public ServerResponse getBody() {
		return body;
	}
}
