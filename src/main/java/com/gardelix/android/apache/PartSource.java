package com.gardelix.android.apache;

import java.io.IOException;
import java.io.InputStream;

/*
 * This interface defines a generic source of data.
 */
public interface PartSource {

    /**
     * Gets the number of bytes contained in this source.
     * 
     * @return a value >= 0
     */
    public long getLength();

    /**
     * Gets the name of the file this source represents.
     * 
     * @return the file name
     */
    public String getFileName();

    /**
     * Creates a new InputStream to offer acces to the source data.
     * 
     * @return a new InputStream
     * @throws IOException
     *             if an IO problem occurs
     */
    public InputStream createInputStream() throws IOException;

}
