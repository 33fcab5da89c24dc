/*
 * Stand-in for the host platform's save service: writes objects with their entries to the
 * stand-in database; a new object gets its id.
 */
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] objects) {
        Object[] ids = new Object[objects.length];
        for (int i = 0; i < objects.length; i++) {
            Store.save(objects[i]);
            ids[i] = objects[i].getPkValue();
        }
        return ids;
    }
}
