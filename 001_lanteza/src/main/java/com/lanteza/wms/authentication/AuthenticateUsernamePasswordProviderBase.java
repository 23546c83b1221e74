package com.lanteza.wms.authentication;

public class AuthenticateUsernamePasswordProviderBase
{
}
