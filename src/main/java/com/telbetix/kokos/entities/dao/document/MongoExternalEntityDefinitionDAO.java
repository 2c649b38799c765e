package com.telbetix.kokos.entities.dao.document;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.ReplaceOptions;
import com.telbetix.kokos.entities.config.KokosTelbetixEntityConfiguration;
import com.telbetix.kokos.entities.model.definition.EntityDefinition;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import org.bson.Document;
import org.bson.conversions.Bson;

/**
 * Entity definitions kept outside the libraries, in the "entity_definitions" collection of the
 * "data_general" database: one document per app, type and parameter, holding the definition as
 * its JSON. Each call opens its own MongoClient.
 */
public class MongoExternalEntityDefinitionDAO {

    private static final String DATABASE_NAME = "data_general";
    private static final String COLLECTION_NAME = "entity_definitions";

    private final String uri = MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getUri();

    /**
     * The definition stored for the app, or null.
     */
    public EntityDefinition find(String app, String type, String parameter) throws Exception {
        try (MongoClient client = MongoClients.create(uri)) {
            Document doc = collection(client).find(filter(app, type, parameter)).first();
            return doc == null ? null : KokosTelbetixEntityConfiguration.getInstance().getJsonEntityDefinitionMapper()
                    .readValue(doc.get("definition", Document.class).toJson(), EntityDefinition.class);
        }
    }

    /**
     * Stores the definition for the app, in place of the one of the same type and parameter.
     */
    public void save(String app, EntityDefinition definition) throws Exception {
        String json = KokosTelbetixEntityConfiguration.getInstance().getJsonEntityDefinitionMapper().writeValueAsString(definition);
        Document doc = new Document("app", app).append("type", definition.getType())
                .append("parameter", definition.getParameter()).append("definition", Document.parse(json));
        try (MongoClient client = MongoClients.create(uri)) {
            collection(client).replaceOne(filter(app, definition.getType(), definition.getParameter()), doc,
                    new ReplaceOptions().upsert(true));
        }
    }

    /**
     * Removes the definitions stored for the app; the count removed.
     */
    public long delete(String app, String type, String parameter) {
        try (MongoClient client = MongoClients.create(uri)) {
            return collection(client).deleteMany(filter(app, type, parameter)).getDeletedCount();
        }
    }

    private static MongoCollection<Document> collection(MongoClient client) {
        return client.getDatabase(DATABASE_NAME).getCollection(COLLECTION_NAME);
    }

    private static Bson filter(String app, String type, String parameter) {
        return Filters.and(Filters.eq("app", app), Filters.eq("type", type), Filters.eq("parameter", parameter));
    }
}
