package es.privolin.nfg;

import java.util.List;

/**
 * One entry of the server's drawer menu: a level 1 header, a level 2 item or group, or a level 3
 * item. Only groups have subitems; the others give null.
 */
public class ItemsMenu {

    private int level;
    private String name;
    private String url;
    private List<ItemsMenu> subitems;

    public ItemsMenu(int level, String name) {
        this.level = level;
        this.name = name;
    }

    public ItemsMenu(int level, String name, String url) {
        this(level, name);
        this.url = url;
    }

    public ItemsMenu(int level, String name, List<ItemsMenu> subitems) {
        this(level, name);
        this.subitems = subitems;
    }

    public int getLevel() {
        return level;
    }

    public String getName() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public List<ItemsMenu> getSubitems() {
        return subitems;
    }
}
