package foodie.models;

/**
 * Information needed to store data into a cache
 */
public class CacheInfo {
    // Cache key is a string with enough information to make it unique within given namespace
    public String cacheKey = null;

    // Name of the cache where this info should be cached
    public String namespace;

    // Hours for caching
    public int cachedHours;

    // If cache is per store
    public String storeGuid = null;
}
