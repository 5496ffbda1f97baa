package it.calsarix.comeintomycar;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Identificativo del dispositivo: creato a caso al primo uso e salvato nelle SharedPreferences
 * dell'app, cosi' resta lo stesso a ogni avvio.
 */
public class DeviceUuidFactory {
    private final String MY_SETTINGS = "SETTINGS_COMEINTOMYCAR";
    private final String MY_DEVICE_UUID = "DEVICE_UUID";

    private UUID m_uuid;

    public DeviceUuidFactory(Context context) {
        SharedPreferences sharedPreferences = context.getSharedPreferences(MY_SETTINGS, Context.MODE_PRIVATE);
        String cUuid = sharedPreferences.getString(MY_DEVICE_UUID, "");
        if (cUuid.isEmpty()) {
            cUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putString(MY_DEVICE_UUID, cUuid);
            editor.commit();
        }
        m_uuid = UUID.fromString(cUuid);
    }

    public UUID getDeviceUuid() {
        return m_uuid;
    }

    public String getStringByUUID(UUID uuid) {
        return uuid.toString();
    }
}
