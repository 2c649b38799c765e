package com.telbetix.kokos.entities.tools;

import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.result.DeleteResult;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;
import com.telbetix.kokos.sdk.events.model.TelbetixBusinessLevelData;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * The audit of business events, in the "audit" collection of the "data_general" database: each
 * document holds the event as sent ({@code object}, {@code eventType}, {@code user},
 * {@code level}, {@code data.before} and {@code data.after}) and {@code createdAt}, when it was
 * stored.
 */
public class AuditDataToolManager {

    private static final String DATABASE_NAME = "data_general";
    private static final String COLLECTION_NAME = "audit";

    /**
     * One client per URI, kept open: the lists returned are read after the call.
     */
    private static final Map<String, MongoClient> CLIENTS = new ConcurrentHashMap<>();

    private final MongoCollection<Document> collection;

    public AuditDataToolManager() {
        String uri = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getUri();
        collection = CLIENTS.computeIfAbsent(uri, MongoClients::create).getDatabase(DATABASE_NAME).getCollection(COLLECTION_NAME);
    }

    /**
     * Stores the event, given as Base64 of its UTF-8 JSON.
     */
    public void saveBase64Audit(String eventBase64) {
        String json = new String(Base64.getDecoder().decode(eventBase64), StandardCharsets.UTF_8);
        collection.insertOne(new Document("createdAt", new Date()).append("event", Document.parse(json)));
    }

    /**
     * The audit of the events of the type.
     */
    public FindIterable<Document> getAuditList(String eventName) {
        return collection.find(Filters.eq("event.eventType", eventName));
    }

    /**
     * Removes, for each level, the audit of its events stored before its date.
     */
    public DeleteResult deleteAudit(Map<TelbetixBusinessLevelData, Date> dates) {
        List<Bson> filters = new ArrayList<>();
        dates.forEach((level, date) -> filters.add(Filters.and(Filters.eq("event.level", level.name()), Filters.lt("createdAt", date))));
        return collection.deleteMany(Filters.or(filters));
    }
}
