/*
 * A text form field, encoded by commons-httpclient's StringPart with the library's defaults.
 */
package com.gardelix.android.apache;

public class StringPart extends Part {
    public StringPart(String name, String value) {
        super(new org.apache.commons.httpclient.methods.multipart.StringPart(name, value));
    }
}
