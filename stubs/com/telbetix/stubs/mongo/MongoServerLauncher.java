// Stand-in for a MongoDB server, the document database of component setups (KS_203_05), the audit
// (KS_194_02) and external entity definitions (KS_202_04): it starts mongo-java-server with its
// memory backend on localhost, so what it holds is lost when it stops.
package com.telbetix.stubs.mongo;

import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;

/**
 * Serves MongoDB on localhost, on the port given (27017 by default), until stopped.
 */
public class MongoServerLauncher {

    public static void main(String[] args) throws InterruptedException {
        MongoServer server = new MongoServer(new MemoryBackend());
        server.bind("localhost", args.length > 0 ? Integer.parseInt(args[0]) : 27017);
        Runtime.getRuntime().addShutdownHook(new Thread(server::shutdownNow));
        System.out.println("MongoDB stand-in at " + server.getConnectionString());
        Thread.currentThread().join();
    }
}
