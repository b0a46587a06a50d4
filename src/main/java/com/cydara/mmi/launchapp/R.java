package com.cydara.mmi.launchapp;

public final class R
{
}
