/*
 * Fills one QueryRequest through chained calls. Each setter stores a single field on the request
 * held by the builder and returns the builder. addFileInfo appends to the request's file list, and
 * build hands back that same request object.
 */
package com.lanretro.starmobile.beryllium.proto;

import com.google.protobuf.ByteString;

public final class QueryRequestBuilder {
    /**
     * Created once per builder and never replaced, so calls made after build still change the
     * request that build returned.
     */
    private final QueryRequest request = new QueryRequest();

    QueryRequestBuilder() {
    }

    public QueryRequestBuilder setVersion(int version) {
        request.version = version;
        return this;
    }

    public QueryRequestBuilder setHostPackageName(String hostPackageName) {
        request.hostPackageName = hostPackageName;
        return this;
    }

    public QueryRequestBuilder setHostPackageVersion(int hostPackageVersion) {
        request.hostPackageVersion = hostPackageVersion;
        return this;
    }

    public QueryRequestBuilder setBerylliumVersion(String berylliumVersion) {
        request.berylliumVersion = berylliumVersion;
        return this;
    }

    public QueryRequestBuilder setClientId(ByteString clientId) {
        request.clientId = clientId;
        return this;
    }

    public QueryRequestBuilder setRevocationRuleSequence(int revocationRuleSequence) {
        request.revocationRuleSequence = revocationRuleSequence;
        return this;
    }

    public QueryRequestBuilder addFileInfo(IndexedFileInfo fileInfo) {
        // Files are kept in the order they are added; adding one twice lists it twice.
        request.fileInfos.add(fileInfo);
        return this;
    }

    public QueryRequest build() {
        return request;
    }
}
