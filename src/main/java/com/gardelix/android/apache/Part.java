/*
 * Wraps a commons-httpclient part so that subclasses can hand it to MultipartEntity, which reads
 * mPart directly from this package.
 */
package com.gardelix.android.apache;

/*
 * A part of a multipart request; the encoding is that of commons-httpclient's part it wraps.
 */
public abstract class Part {
    final org.apache.commons.httpclient.methods.multipart.Part mPart;

    protected Part(org.apache.commons.httpclient.methods.multipart.Part part) {
        mPart = part;
    }
}
