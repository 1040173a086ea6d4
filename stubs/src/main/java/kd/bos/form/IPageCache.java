package kd.bos.form;

/** Stand-in host: a page's string cache, kept while the page is open. */
public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);
}
