package com.dormetro;

import android.content.Context;
import android.provider.Settings;

import com.dormetro.utility.SharedPrefManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable per-device UUID: the one saved as the device hardware id, else made from ANDROID_ID (or
 * at random when that is missing or the known shared value) and saved there.
 */
public class DeviceUuidFactory {
    private final UUID _uuid;

    public DeviceUuidFactory(Context context) {
        String szId = SharedPrefManager.getDeviceHardwareID(context);
        if (szId.length() == 0) {
            String szAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            if (szAndroidId != null && szAndroidId.length() > 0 && !"9774d56d682e549c".equals(szAndroidId))
                szId = UUID.nameUUIDFromBytes(szAndroidId.getBytes(StandardCharsets.UTF_8)).toString();
            else
                szId = UUID.randomUUID().toString();
            SharedPrefManager.setDeviceHardwareID(context, szId);
        }
        _uuid = UUID.fromString(szId);
    }

    public UUID getDeviceUuid() {
        return _uuid;
    }
}
