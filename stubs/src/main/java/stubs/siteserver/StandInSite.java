package stubs.siteserver;

import java.util.Map;

/**
 * Stand-in for one novel site: answers a request for one of its host names with a page in the
 * structure the site's plug-in class parses, or null (404) for a page that isn't there.
 */
public interface StandInSite {

    boolean serves(String host);

    /** params: the query and form fields, decoded. */
    String page(String host, String method, String path, Map<String, String> params);

    /** A file (a cover image) at the path, or null: none. */
    default byte[] file(String host, String path) {
        return null;
    }
}
