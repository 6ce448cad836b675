package tw.mivetra.easyreader.dao;

import java.util.List;

/**
 * A category of a site, from the site's category file (see NovelCategoryDeserialiser); more marks
 * a category whose subs are listed below it.
 */
public class NovelCategory {
    public String name;
    public String url;
    public String host;
    public String catName;
    public String catId;
    public boolean more;
    public List<NovelCategory> subs;
    public boolean adult;
    public boolean testing;
    public boolean only_click;
}
