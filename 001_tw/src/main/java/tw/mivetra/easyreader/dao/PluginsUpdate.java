/*
 * Plain holder for the fields of a plug-ins update notice, filled elsewhere and read as public
 * fields.
 */
package tw.mivetra.easyreader.dao;

import java.util.List;

/**
 * The plug-ins' update notice (see PluginsUpdateDeserialiser).
 */
public class PluginsUpdate {
    public String version;
    public String ap_version;
    public int ap_version_code;
    public String changelog;
    public String updatefile;
    public List<String> dropjsons;
}
