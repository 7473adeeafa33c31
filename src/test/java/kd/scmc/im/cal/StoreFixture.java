package kd.scmc.im.cal;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.schedule.executor.JobClient;

/**
 * Fills the stand-in store for a test: the example store, then the test's own objects, written as
 * JSON with single quotes.
 */
public class StoreFixture {

    public static void example(String... more) throws Exception {
        Store.reset();
        JobClient.clear();
        Store.load(new String(Files.readAllBytes(Paths.get("stubs/example-store.json")), StandardCharsets.UTF_8));
        for (String json : more) {
            Store.load(json.replace('\'', '"'));
        }
    }

    public static DynamicObject find(String entity, long id) {
        return Store.find(entity, id);
    }
}
