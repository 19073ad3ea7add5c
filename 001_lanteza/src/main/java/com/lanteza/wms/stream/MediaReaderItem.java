/*
 * Definition of a media reader type. Its name and reader class are set at construction. It also
 * holds a description, a file extension, a content type and a properties set that
 * MediaReaderFactory passes to every reader it creates.
 */
package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
    private String name = null;
    private String description = "";
    private String baseClass = null;
    private String fileExtension = null;
    /**
     * Stays 1 unless setContentType changes it.
     */
    private int contentType = 1;
    /**
     * One object per item; getProperties returns it directly rather than a copy.
     */
    private WMSProperties properties = new WMSProperties();

    public MediaReaderItem(String name, String baseClass)
    {
        this.name = name;
        this.baseClass = baseClass;
    }

    public String getBaseClass()
    {
        return baseClass;
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    /**
     * Leaves out the description.
     */
    @Override
    public String toString()
    {
        return "MediaReaderItem[name=" + name + ", baseClass=" + baseClass + ", fileExtension=" + fileExtension + ", contentType=" + contentType + ", properties=" + properties + "]";
    }

    public int getContentType()
    {
        return contentType;
    }

    public void setContentType(int contentType)
    {
        this.contentType = contentType;
    }

    public String getFileExtension()
    {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension)
    {
        this.fileExtension = fileExtension;
    }
}
