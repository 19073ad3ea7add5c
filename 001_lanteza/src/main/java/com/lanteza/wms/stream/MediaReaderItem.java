package com.lanteza.wms.stream;

import com.lanteza.wms.application.WMSProperties;

public class MediaReaderItem
{
    private String name = null;
    private String description = "";
    private String baseClass = null;
    private String fileExtension = null;
    private int contentType = 1;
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

    public void setBaseClass(String baseClass)
    {
        this.baseClass = baseClass;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setProperty(String name, String value)
    {
        properties.setProperty(name, value);
    }

    public void clearProperty(String name)
    {
        properties.remove(name);
    }

    public String getProperty(String name)
    {
        return properties.getPropertyStr(name);
    }

    public WMSProperties getProperties()
    {
        return properties;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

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
