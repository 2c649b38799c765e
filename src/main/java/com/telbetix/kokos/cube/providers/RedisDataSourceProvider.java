/*
 * Stores cube entity lists in Redis as JSON strings and gives each key a one-day lifetime. The
 * constructor reads the develop flag, app and session id from the context, then connects and
 * selects database 1, so every later call runs on that open connection. get, set and listKeys all
 * build their keys through getFormattedKey. Each client call made after construction, except the
 * ping in testConnection, runs under a lock on the client, so threads sharing one provider do not
 * interleave commands.
 */
package com.telbetix.kokos.cube.providers;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.telbetix.kokos.cube.model.CubeEntity;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.db.RedisClient;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;

import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("unchecked")
public class RedisDataSourceProvider extends DataSourceProvider<List<CubeEntity>> {

    private static final Logger LOGGER = LoggerFactory.getLogger(RedisDataSourceProvider.class.getName());
    /**
     * The three parts are namespace, environment id and cube key, e.g. session s1, app a and cube
     * k give s1:a:k.
     */
    private static final String REDIS_KEY_PATTERN = "%s:%s:%s";
    /**
     * 86400 seconds is 24 hours; set calls expire after every write, so rewriting a key restarts
     * its lifetime.
     */
    private static final int EXPIRE_TIME = 86400; // seconds
    private final RedisClient client;
    private final boolean isDevelopEnv;
    private final String environmentId;
    private final String sessionId;

    public RedisDataSourceProvider(ExecutionContext context) {
        super(context);

        // Kokos Context variables
        this.isDevelopEnv = context.getApp().getDevelop();
        this.environmentId = context.getUser().getApp();
        this.sessionId = context.getUser().getSessionId();

        // Establish Connection to Redis instance and select the database
        this.client = new RedisClient(
                MicroExecutorBaseConfiguration.getInstance().getDataKeyValueDBDataSource()
        );
        this.client.connect();
        this.client.select(1);
    }

    /**
     * Passing "*" as cubeKey yields the glob that listKeys uses to match every cube key in the
     * same namespace.
     */
    private String getFormattedKey(String cubeKey) {
        // In Develop Environment, return a Key with sessionId as namespace
        // otherwise, in production return Keys across all sessions
        return this.isDevelopEnv
                ? String.format(REDIS_KEY_PATTERN, this.sessionId, this.environmentId, cubeKey)
                : String.format(REDIS_KEY_PATTERN, "cubes_session", this.environmentId, cubeKey);
    }

    @Override
    public List<CubeEntity> get(String key) throws Exception {

        String redisKey = getFormattedKey(key);

        synchronized (client) {
            String redisValue = this.client.get(redisKey);

            // A missing key and a blank stored value both yield null, so callers cannot tell the
            // two cases apart.
            if (redisValue != null && !redisValue.isBlank()) {
                // Jackson reads the JSON array back into a list of CubeEntity, using a new
                // ObjectMapper on each call.
                return new ObjectMapper().readerForListOf(CubeEntity.class).readValue(redisValue);
            } else {
                return null;
            }
        }

    }

    @Override
    public void set(String key, List<CubeEntity> entities) throws Exception {

        // The span covers building the key and both Redis writes, and try-with-resources closes it
        // even if a write throws.
        try (TelbetixSpan telbetixSpan = new TelbetixSpan()) {
            telbetixSpan.startSpan("Caching Cube Results");

            // Create the Redis instance key
            String redisKey = getFormattedKey(key);

            synchronized (client) {
                // Save the string representation to redis key-value database
                client.set(redisKey, new ObjectMapper().writeValueAsString(entities));
                // Set an expire time
                client.expire(redisKey, EXPIRE_TIME);
            }
        }
    }

    @Override
    public void close() throws Exception {
        synchronized (client) {
            // The isConnected check skips the close call when the client reports no open
            // connection.
            if (this.client.isConnected()) {
                this.client.close();
            }
        }
    }

    public void testConnection() throws Exception {
        String pingResponse = this.client.ping();

        // Any reply other than the exact string PONG, including null, is treated as a dead
        // connection and raises an exception.
        if (!"PONG".equals(pingResponse)) {
            throw new Exception("Redis Connection not alive: " + pingResponse);
        }

        LOGGER.info("Redis Connection alive");
    }

    public Set<String> listKeys() {

        String keyPattern = getFormattedKey("*");

        synchronized (client) {
            return this.client.keys(keyPattern);
        }
    }

    /**
     * Keys are listed under one lock and deleted under a second, so keys written between the two
     * steps survive; an empty set skips the del call entirely.
     */
    public void clearKeys() {

        Set<String> keys = listKeys();

        synchronized (client) {

            if (!keys.isEmpty()) {
                this.client.del(keys.toArray(new String[0]));
            }
        }
    }

}
