package com.lorlanor.talk;

public final class BuildConfig
{

    private BuildConfig()
    {
    }

    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.lorlanor.talk";
}
