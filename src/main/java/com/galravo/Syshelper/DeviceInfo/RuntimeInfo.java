package com.galravo.Syshelper.DeviceInfo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class RuntimeInfo
{
    @Expose
    @SerializedName("available_processors")
    public final Integer available_processors;

    public RuntimeInfo()
    {
        // Read once at construction; later changes are not reflected.
        available_processors = Runtime.getRuntime().availableProcessors();
    }
}
