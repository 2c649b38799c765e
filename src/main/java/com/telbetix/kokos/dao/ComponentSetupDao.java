/*
 * Stores and reads per-user component setups in a MongoDB collection, with one document for each
 * combination of structure, context, user, name and app. Each of list, save and delete opens its
 * own client from the shared settings, runs one query keyed on those fields, and closes the client
 * before returning. Every method upper-cases the user value, so stored and queried users always
 * compare in upper case. Any failure is rethrown as a generic Exception that keeps the original as
 * its cause.
 */
package com.telbetix.kokos.dao;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.mongodb.ConnectionString;
import com.mongodb.MongoClientSettings;
import com.mongodb.client.FindIterable;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.UpdateOptions;
import com.telbetix.kokos.model.ComponentSetupDto;
import com.telbetix.kokos.sdk.configuration.MicroExecutorBaseConfiguration;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.bson.Document;
import org.bson.codecs.configuration.CodecRegistries;
import org.bson.codecs.configuration.CodecRegistry;
import org.bson.codecs.pojo.PojoCodecProvider;
import org.bson.conversions.Bson;

public class ComponentSetupDao {

	// MongoDB connection properties
	private static final String DATABASE_NAME = "data_general";
	private static final String COLLECTION_SAVE_DATA = "setups";
	/**
	 * Combines the default codecs with an automatic POJO provider. The collections below are still
	 * read and written as Document, and this registry is applied both to the client settings and
	 * to each database handle.
	 */
	private final CodecRegistry codec = CodecRegistries.fromRegistries(
			MongoClientSettings.getDefaultCodecRegistry(),
			CodecRegistries.fromProviders(PojoCodecProvider.builder().automatic(true).build())
		);
	/**
	 * This is built while the object is constructed, so it depends on codec being declared above
	 * it. It also needs the configuration singleton to supply a data source URI at that moment,
	 * and the URI is read only once per DAO instance.
	 */
	private final MongoClientSettings settings = MongoClientSettings.builder()
		.applyConnectionString(new ConnectionString(getUri()))
		.codecRegistry(codec)
		.build();

	private String getUri() {
		return MicroExecutorBaseConfiguration.getInstance().getDataDocumentDBDataSource().getUri();
	}

    /**
     * Returns every document matching all four fields, each converted to ComponentSetupDto through
     * its JSON form; if nothing matches, the list is empty. The user must be non-null because it
     * is upper-cased before the query.
     */
    public List<ComponentSetupDto> list(final String structure, final String context, String user, final String app) throws Exception {
        user = user.toUpperCase();
        // List of data
        List<ComponentSetupDto> list = new LinkedList<>();
        try {
			try(MongoClient client = MongoClients.create(settings)){
				// Retrieve collection
				MongoDatabase db = client.getDatabase(DATABASE_NAME).withCodecRegistry(codec);
				MongoCollection<Document> collection = db.getCollection(COLLECTION_SAVE_DATA);
				
				// Create filter
				Bson filter = Filters.and(Filters.eq("structure", structure), Filters.eq("context", context),
							Filters.eq("user", user), Filters.eq("app", app));

				// Extract data
				FindIterable<Document> docs = collection.find(filter);
				for(Iterator<Document> iterator = docs.iterator(); iterator.hasNext();) {
					Document doc = iterator.next();
					list.add(new ObjectMapper().readValue(doc.toJson(), ComponentSetupDto.class));
				}
			}
        } catch (Exception ex) {
            throw new Exception("Error while listing data", ex);
        }
        
        return list;
    }
    
    public void save(ComponentSetupDto dto) throws Exception {
    	String user = dto.getUser().toUpperCase();
        try {
        	
			// Create connection
        	try(MongoClient client = MongoClients.create(settings)){
				// Retrieve collection
				MongoDatabase db = client.getDatabase(DATABASE_NAME).withCodecRegistry(codec);
				MongoCollection<Document> collection = db.getCollection(COLLECTION_SAVE_DATA);
				
				// Create filter
				Bson filter = Filters.and(Filters.eq("structure", dto.getStructure()), Filters.eq("context", dto.getContext()),
						Filters.eq("user", user), Filters.eq("name", dto.getName()),  Filters.eq("app", dto.getApp()));
				
				// With upsert, a missing document is inserted, and MongoDB also copies the
				// filter's equality fields, app included, into the new document. An existing
				// document keeps any fields not named in $set.
				UpdateOptions options = new UpdateOptions().upsert(true);
				Document payload = new Document();
				payload.put("structure", dto.getStructure());
				payload.put("context", dto.getContext());
				payload.put("user", user);
				payload.put("name", dto.getName());
				payload.put("setup", dto.getSetup());
				
				// Create and apply update
				Document update = new Document("$set", payload);
				collection.updateOne(filter, update, options);
	        }
        } catch (Exception ex) {
            throw new Exception("Error while saving data", ex);
        }

    }
    
    public void delete(String structure, String context, String user, String name, String app) throws Exception {
    	user = user.toUpperCase();
        try {
			// Create connection
        	try(MongoClient client = MongoClients.create(settings)){
				// Retrieve collection
				MongoDatabase db = client.getDatabase(DATABASE_NAME).withCodecRegistry(codec);
				MongoCollection<Document> collection = db.getCollection(COLLECTION_SAVE_DATA);
				
				// Create filter
				Bson filter = Filters.and(Filters.eq("structure", structure), Filters.eq("context", context),
						Filters.eq("user", user), Filters.eq("name", name),  Filters.eq("app", app));
				
				// Removes at most one matching document; when nothing matches, the call completes
				// without error.
				collection.deleteOne(filter);
			}
        } catch (Exception ex) {
            throw new Exception("Error while saving data", ex);
        }

    }

    
    
}
