/*
 * Adapts commons-httpclient's multipart writer to HttpCore's entity type. The wrapped parts are
 * unwrapped into the library's own parts, and the library works out the boundary, content type and
 * length. Every read of the body makes the library write all the parts again.
 */
package com.gardelix.android.apache;

import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.http.entity.AbstractHttpEntity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/*
 * A multipart/form-data HttpEntity; commons-httpclient's MultipartRequestEntity writes the body.
 */
public class MultipartEntity extends AbstractHttpEntity {
    private final MultipartRequestEntity mEntity;

    public MultipartEntity(Part[] parts) {
        org.apache.commons.httpclient.methods.multipart.Part[] p =
                new org.apache.commons.httpclient.methods.multipart.Part[parts.length];
        for (int i = 0; i < parts.length; i++) {
            // mPart is package-private in Part, which is why this unwrapping can only be done from
            // this package.
            p[i] = parts[i].mPart;
        }
        mEntity = new MultipartRequestEntity(p, new HttpMethodParams());
        // The content type carries the boundary the library chose, so it is taken from mEntity
        // rather than set to a fixed string.
        setContentType(mEntity.getContentType());
    }

    public boolean isRepeatable() {
        // Each call to writeTo or getContent makes the library write the whole body again from the
        // parts.
        return true;
    }

    public long getContentLength() {
        return mEntity.getContentLength();
    }

    public InputStream getContent() throws IOException {
        // The whole body is buffered in memory, so a large file part costs its full size here.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeTo(out);
        return new ByteArrayInputStream(out.toByteArray());
    }

    public void writeTo(OutputStream out) throws IOException {
        mEntity.writeRequest(out);
    }

    public boolean isStreaming() {
        return false;
    }
}
