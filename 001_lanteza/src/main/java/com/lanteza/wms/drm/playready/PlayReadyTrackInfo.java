/*
 * Carries per-track PlayReady settings, a data-type string, algorithm id, IV size and key id, as
 * plain mutable fields with getters and setters. Nothing is validated, and the key id array is
 * stored and returned by reference, so a caller changing the array also changes this object.
 */
package com.lanteza.wms.drm.playready;

import com.lanteza.util.Base64;

public class PlayReadyTrackInfo
{
    private String dataType  = Base64.insert("", 41 * 53);
    private int algorithmId = 0;
    private int ivSize = 0;
    private byte[] keyId = null;

    public String getDataType()
    {
        return this.dataType;
    }
    
    public void setDataType(String dataType)
    {
        this.dataType = dataType;
    }
    
    public int getAlgorithmID()
    {
        return this.algorithmId;
    }
    
    public void setAlgorithmID(int algorithmID)
    {
        this.algorithmId = algorithmID;
    }
    
    public int getIvSize()
    {
        return this.ivSize;
    }
    
    public void setIvSize(int ivSize)
    {
        this.ivSize = ivSize;
    }
    
    public byte[] getKeyID()
    {
        return this.keyId;
    }
    
    public void setKeyID(byte[] keyId)
    {
        this.keyId = keyId;
    }

}
