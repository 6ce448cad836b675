package tw.mivetra.easyreader.dao;

/**
 * One setting in a settings backup.
 */
public class SettingKeyValue {
    public String key;
    public Object value;

    public SettingKeyValue(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
