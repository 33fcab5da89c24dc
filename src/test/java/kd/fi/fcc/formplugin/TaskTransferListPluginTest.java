/*
 * Checks that the transfer list shows only bills whose transferor or receiver is the current user,
 * using the sample transfers noted in the test.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.stub.Store;

class TaskTransferListPluginTest {
    @BeforeEach
    void seed() {
        Store.reset();
    }

    private List<Object> listedIds(long userId) {
        // The user is set before each open because the list reads the current user when it loads
        // its rows.
        RequestContext.get().setCurrUserId(userId);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("fcc_task_transfer");
        // A ListShowParameter opens a list, so the returned view is cast to ListView.
        ListView list = (ListView) FormView.open(parameter, null);
        return list.getRows().stream().map(row -> row.getPkValue()).toList();
    }

    @Test
    void listShowsOnlyTransfersFromOrToTheCurrentUser() {
        // sample transfers: 1 from user 1 to 2, 2 from 2 to 3, 3 from 3 to 1
        assertEquals(List.of(1L, 3L), listedIds(1L));
        // User 2 sees transfer 1, made to them, and transfer 2, made by them, but not transfer 3.
        assertEquals(List.of(1L, 2L), listedIds(2L));
    }
}
