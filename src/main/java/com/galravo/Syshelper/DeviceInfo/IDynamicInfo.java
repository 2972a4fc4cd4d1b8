/*
 * Contract for info objects that refresh their fields and return themselves from update.
 */
package com.galravo.Syshelper.DeviceInfo;

public interface IDynamicInfo<T extends IDynamicInfo> {
    T update ();
}
