/*
 * Wraps a single Jedis connection built from the data source's URI and passes each call straight
 * through to it, so callers issue Redis commands without handling Jedis types themselves.
 */
package com.telbetix.kokos.sdk.db;

import com.telbetix.kokos.sdk.model.datasource.KeyValueDBDataSource;

import java.net.URI;
import java.util.Set;

import redis.clients.jedis.Jedis;

/**
 * A connection to the Redis server of a key-value database data source.
 */
public class RedisClient {

    private final Jedis jedis;

    public RedisClient(KeyValueDBDataSource dataSource) {
        // URI.create throws IllegalArgumentException when the data source's URI string is not a
        // valid URI, so a bad configuration fails here.
        this.jedis = new Jedis(URI.create(dataSource.getUri()));
    }

    public void connect() {
        jedis.connect();
    }

    public void select(int index) {
        jedis.select(index);
    }

    public String get(String key) {
        return jedis.get(key);
    }

    public void set(String key, String value) {
        jedis.set(key, value);
    }

    public void expire(String key, int seconds) {
        jedis.expire(key, seconds);
    }

    /**
     * Redis KEYS matches a glob-style pattern such as "cube:*" against the whole selected
     * database.
     */
    public Set<String> keys(String pattern) {
        return jedis.keys(pattern);
    }

    public void del(String... keys) {
        jedis.del(keys);
    }

    public String ping() {
        return jedis.ping();
    }

    public boolean isConnected() {
        return jedis.isConnected();
    }

    public void close() {
        jedis.close();
    }
}
