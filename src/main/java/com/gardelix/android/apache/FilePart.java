/*
 * Builds a file part of a multipart body from this package's PartSource. It wraps that source in
 * an adapter to commons-httpclient's PartSource, and the library then encodes and writes the part.
 */
package com.gardelix.android.apache;

import java.io.IOException;
import java.io.InputStream;

public class FilePart extends Part {
    public FilePart(String name, final PartSource source) {
        super(new org.apache.commons.httpclient.methods.multipart.FilePart(name,
                new org.apache.commons.httpclient.methods.multipart.PartSource() {
                    public long getLength() {
                        return source.getLength();
                    }

                    public String getFileName() {
                        return source.getFileName();
                    }

                    public InputStream createInputStream() throws IOException {
                        return source.createInputStream();
                    }
                }));
    }
}
