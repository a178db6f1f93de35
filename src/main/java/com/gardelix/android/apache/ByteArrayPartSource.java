/*
 * Gives commons-httpclient's in-memory part source this package's PartSource type, so a byte array
 * can feed a FilePart.
 */
package com.gardelix.android.apache;

public class ByteArrayPartSource extends org.apache.commons.httpclient.methods.multipart.ByteArrayPartSource
        implements PartSource {
    public ByteArrayPartSource(String fileName, byte[] bytes) {
        super(fileName, bytes);
    }
}
