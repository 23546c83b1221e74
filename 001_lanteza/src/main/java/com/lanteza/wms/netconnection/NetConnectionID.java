package com.lanteza.wms.netconnection;

public class NetConnectionID
{
}
