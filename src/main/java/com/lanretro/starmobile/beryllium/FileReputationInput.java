package com.lanretro.starmobile.beryllium;

import java.util.List;

/**
 * The files of one query and its timeout.
 */
public interface FileReputationInput {
    List<FileInfo> getFileInfos();

    void setFileInfos(List fileInfos);

    long getTimeout();

    void setTimeout(long timeout);
}
