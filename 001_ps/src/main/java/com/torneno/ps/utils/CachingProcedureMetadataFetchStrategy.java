/*
 * Wraps another metadata fetch strategy with an in-memory cache keyed by data source and procedure
 * name, and uses it only for MariaDB, MySQL and Oracle. Each call first asks the database for the
 * procedure's last-altered timestamp. If that lookup fails, the cache is skipped entirely.
 * Otherwise a cached list is reused unless its stored timestamp is earlier than the current one,
 * in which case the list is refetched and replaced. A single shared instance, reached through the
 * static accessor, pairs the JDBC-querying strategy with the last-altered provider.
 */
package com.torneno.ps.utils;

import com.torneno.ps.exceptions.InvalidParameterException;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Suppliers;
import com.google.common.base.Ticker;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.EnumSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

public class CachingProcedureMetadataFetchStrategy implements ProcedureMetadataFetchStrategy {
    private static final Logger LOG = Logger.getLogger(CachingProcedureMetadataFetchStrategy.class);
    
    /**
     * These are exactly the types the last-altered provider has queries for; any other type would
     * make it throw, so they are kept out of the cache path.
     */
    private static final Set<DatabaseType> CACHE_ELIGIBLE_DBS = EnumSet.of(DatabaseType.MARIADB,DatabaseType.MYSQL,DatabaseType.ORACLE);
    /**
     * Cap on the summed entry weights. For example, procedures with 4 parameters weigh 5 each, so
     * at most 10,000 of them fit before eviction starts.
     */
    private static final int MAX_CACHE_WEIGHT_ALLOWED = 50_000;
    private static final int CACHE_EXPIRE_AFTER_ACCESS_DAYS = 30;

    private final ProcedureMetadataFetchStrategy delegate;
    private final ProcedureLastAlteredProvider lastAlteredProvider;
    /**
     * The cache is built lazily on the first getCache call and reused afterwards; the ticker field
     * is read only at that moment.
     */
    private final Supplier<Cache<StoredProcedureCacheKey, StoredProcedureCachedData>> cacheSupplier;
    private Ticker ticker = Ticker.systemTicker();

    private static final CachingProcedureMetadataFetchStrategy SINGLETON =
            new CachingProcedureMetadataFetchStrategy(new QueryingProcedureMetadataFetchStrategy(), new ProcedureLastAlteredProvider());

    public static CachingProcedureMetadataFetchStrategy getCachingMetadataFetchStrategy() {
        return SINGLETON;
    }

    private CachingProcedureMetadataFetchStrategy(ProcedureMetadataFetchStrategy delegate, ProcedureLastAlteredProvider lastAlteredProvider) {
        this.delegate = delegate;
        this.lastAlteredProvider = lastAlteredProvider;
        // Protect against out of memory by limiting the total weight (parameter count + 1 per entry) of the cached data.
        // Additionally, expire entries that have not been accessed for a while to prevent storing stale data for long periods of time.
        cacheSupplier = Suppliers.memoize(() -> CacheBuilder.newBuilder()
                .weigher((StoredProcedureCacheKey k, StoredProcedureCachedData v) -> v.getMetadata().size()+1)
                .maximumWeight(MAX_CACHE_WEIGHT_ALLOWED)
                .expireAfterAccess(CACHE_EXPIRE_AFTER_ACCESS_DAYS, TimeUnit.DAYS)
                .ticker(ticker)
                .build());
    }

    @Override
    public List<DbProcedureInputMetadata> getProcedureMetadata(String dataSourceName, ProcedureNameParts procedureNameParts,
                                                               DatabaseMetaData metaData, DatabaseType databaseType)
            throws SQLException, InvalidParameterException {
        // Other database types go straight to the delegate, so nothing is read from or written to
        // the cache for them.
        if (!shouldUseCache(databaseType)) {
            LOG.debug("Bypassing cache. databaseType: "+databaseType);
            return delegate.getProcedureMetadata(dataSourceName, procedureNameParts, metaData, databaseType);
        }

        // The connection behind the metadata object is reused to run the last-altered query.
        Connection conn = metaData.getConnection();

        // request lastAltered timestamp from the database
        Optional<Timestamp> actualLastAlteredOptional = lastAlteredProvider.getLastAlteredTimestamp(conn, procedureNameParts, databaseType);

        // if the query failed for some reason, don't use the cached value because there's no way to ensure that it's actually valid;
        // instead, delegate to the underlying logic and return directly
        if (!actualLastAlteredOptional.isPresent()) {
            LOG.debug("lastAltered timestamp not found; bypassing cache. procedureName: "+ procedureNameParts.getProcedureName());
            return delegate.getProcedureMetadata(dataSourceName, procedureNameParts, metaData, databaseType);
        }

        Timestamp actualLastAltered = actualLastAlteredOptional.get();

        // compare the lastAltered timestamp against the cached timestamp, if there is one
        StoredProcedureCacheKey key = new StoredProcedureCacheKey(procedureNameParts, dataSourceName);
        // A getIfPresent hit counts as an access, which restarts this entry's 30-day expiry clock.
        StoredProcedureCachedData cachedData = getCache().getIfPresent(key);

        final List<DbProcedureInputMetadata> metadataList;
        if (cachedData != null) {
            Timestamp cachedLastAltered = cachedData.getTimestamp();

            // A cached stamp of 10:00 against a current 10:05 triggers a refetch. Equal stamps, or
            // a cached stamp later than the current one, reuse the cached list.
            if (cachedLastAltered.before(actualLastAltered)) {
                // stored procedure was altered at some point after we cached its data:
                // => invalidate cache and re-fetch values
                LOG.debug("Updating cached metadata. procedureName: " + procedureNameParts.getProcedureName() +
                        "; cachedLastAltered: " + cachedLastAltered + ", actualLastAltered: " + actualLastAltered);

                // If the delegate throws, the exception propagates and the older entry stays in
                // the cache unchanged.
                metadataList = delegate.getProcedureMetadata(dataSourceName, procedureNameParts, metaData, databaseType);
                // put the newly fetched metadata into the cache
                getCache().put(key, new StoredProcedureCachedData(metadataList, actualLastAltered));
            } else {
                LOG.debug("Using cached metadata. procedureName: " + procedureNameParts.getProcedureName() +
                        "; cachedLastAltered: " + cachedLastAltered + ", actualLastAltered: " + actualLastAltered);
                // The cached list object itself is returned, so every caller on a hit gets the
                // same list instance the cache holds.
                metadataList = cachedData.getMetadata();
            }

        } else {
            // could not find cached data for this procedure:
            // => fetch it from the delegate and store it
            LOG.debug("No metadata found in cache, fetching and caching now. procedureName: " + procedureNameParts.getProcedureName() +
                    ", actualLastAltered: " + actualLastAltered);
            // The entry is stored with the timestamp read before this fetch, so any later
            // alteration appears as a newer stamp on the next call and forces a refetch.
            metadataList = delegate.getProcedureMetadata(dataSourceName, procedureNameParts, metaData, databaseType);
            // put the newly fetched metadata into the cache
            getCache().put(key, new StoredProcedureCachedData(metadataList, actualLastAltered));
        }

        return metadataList;
    }

    private boolean shouldUseCache(final DatabaseType databaseType) {
        return CACHE_ELIGIBLE_DBS.contains(databaseType);
    }

    @VisibleForTesting
    Cache<StoredProcedureCacheKey, StoredProcedureCachedData> getCache() {
        return cacheSupplier.get();
    }

    @VisibleForTesting
    int getCacheExpireAfterAccessDays() {
        return CACHE_EXPIRE_AFTER_ACCESS_DAYS;
    }

    /**
     * Must be called before the first getCache call. The cache captures the ticker only when it is
     * built, so later calls change the field but not the cache's clock.
     */
    @VisibleForTesting
    void setTicker(Ticker ticker) {
        this.ticker = ticker;
    }

    /**
     * Value held per key: the fetched parameter list plus the last-altered timestamp it was
     * fetched against.
     */
    static class StoredProcedureCachedData {
        private final List<DbProcedureInputMetadata> metadata;
        private final Timestamp timestamp;

        public StoredProcedureCachedData(List<DbProcedureInputMetadata> metadata, Timestamp timestamp) {
            this.metadata = metadata;
            this.timestamp = timestamp;
        }

        public List<DbProcedureInputMetadata> getMetadata() {
            return metadata;
        }

        public Timestamp getTimestamp() {
            return timestamp;
        }
    }

    /**
     * Key combining the procedure name parts with the data source name, so the same procedure name
     * in two data sources is cached separately.
     */
    static class StoredProcedureCacheKey {
        private final ProcedureNameParts procedureNameParts;
        private final String dataSourceName;

        public StoredProcedureCacheKey(ProcedureNameParts procedureNameParts, String dataSourceName) {
            this.procedureNameParts = procedureNameParts;
            this.dataSourceName = dataSourceName;
        }

        /**
         * Both fields are dereferenced directly, so equality needs non-null name parts and data
         * source name. hashCode hashes the same two fields to stay consistent with this.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            StoredProcedureCacheKey that = (StoredProcedureCacheKey) o;
            return procedureNameParts.equals(that.procedureNameParts) &&
                    dataSourceName.equals(that.dataSourceName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(procedureNameParts, dataSourceName);
        }
    }

}
