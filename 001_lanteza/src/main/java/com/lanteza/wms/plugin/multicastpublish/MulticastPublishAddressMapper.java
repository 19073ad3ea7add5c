package com.lanteza.wms.plugin.multicastpublish;

/**
 * Named as the logger of the multicast address mapping (VerimatrixStreamToResourceMapper).
 */
public class MulticastPublishAddressMapper
{
}
