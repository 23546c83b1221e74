package com.lanteza.wms.httpstreamer.util;

public interface IEncryptionInfo
{
}
