/*
 * Describes file content that FileCacheHelper writes out and verifies when reading it back.
 */
package com.dalvolin.husubao.filecache;

public interface CachedFile {

    String getFilePath();

    byte[] getContent();

    boolean verify(byte[] content);

}
