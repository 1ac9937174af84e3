package com.dormetro;

import android.content.Context;
import android.provider.Settings;

import com.dormetro.utility.SharedPrefManager;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * A stable per-device UUID: made once from ANDROID_ID (or at random when that is missing or the
 * known shared value) and kept in the preferences.
 */
public class DeviceUuidFactory {
    private static final String KEY_DEVICE_UUID = "KEY_DEVICE_UUID";
    private static UUID _uuid;

    public DeviceUuidFactory(Context context) {
        synchronized (DeviceUuidFactory.class) {
            if (_uuid != null)
                return;
            String szId = SharedPrefManager.getRegisterString(context, KEY_DEVICE_UUID, "");
            if (szId.length() == 0) {
                String szAndroidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
                if (szAndroidId != null && szAndroidId.length() > 0 && !"9774d56d682e549c".equals(szAndroidId))
                    szId = UUID.nameUUIDFromBytes(szAndroidId.getBytes(StandardCharsets.UTF_8)).toString();
                else
                    szId = UUID.randomUUID().toString();
                SharedPrefManager.setRegisterString(context, KEY_DEVICE_UUID, szId);
            }
            _uuid = UUID.fromString(szId);
        }
    }

    public UUID getDeviceUuid() {
        return _uuid;
    }
}
