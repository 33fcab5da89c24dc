/*
 * Tests the predecessor picker fcc_checkout_pretasks, opened for task row 8011 of flow 8001 with a
 * plan form as its parent. The taskentry param carries the candidate tasks. The tests check which
 * candidates the new button offers to a child picker, how the picked ids fill entryentity, and
 * what save hands back before the form closes.
 */
package kd.fi.fcc.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.stub.Store;

/** The predecessors of task row 8011 of flow 8001, whose task row 8012 already comes after 8011. */
class CheckoutFlowPreTaskFormPluginTest {
    private FormView form;

    /**
     * Builds one candidate in the map shape the form reads. othertaskid is the task row id and
     * tasknumber is the task id. endtime is parsed by Timestamp.valueOf from yyyy-mm-dd hh:mm:ss
     * text.
     */
    private static Map<String, Object> candidate(long rowId, long taskId, String end) {
        Map<String, Object> task = new HashMap<>();
        task.put("othertaskid", rowId);
        task.put("tasknumber", taskId);
        task.put("endtime", Timestamp.valueOf(end));
        return task;
    }

    @BeforeEach
    void open() {
        Store.reset();
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("fcc_checkout_pretasks");
        parameter.setCustomParam("flowId", 8001L);
        parameter.setCustomParam("taskId", 8011L);
        parameter.setCustomParam("method", "M");
        // Wrapped in an ArrayList because List.of would be unmodifiable. Of the three candidates,
        // rows 8012 and 8014 share task 8002.
        parameter.setCustomParam("taskentry", new ArrayList<>(List.of(candidate(8012L, 8002L, "2026-12-04 18:00:00"),
                candidate(8013L, 8003L, "2026-12-05 18:00:00"), candidate(8014L, 8002L, "2026-12-06 18:00:00"))));
        // The parent is a plan form, and save below closes this form and leaves its return data.
        form = FormView.open(parameter, FormView.open("fcc_checkout_plan"));
    }

    @SuppressWarnings("unchecked")
    private List<Object> offered(int child) {
        // Reads the taskentry param of the child picker at the given index. The result is null
        // when the form opened that picker without candidates.
        List<Map<String, Object>> tasks = (List<Map<String, Object>>) form.getChildren().get(child).getFormShowParameter().getCustomParam("taskentry");
        return tasks == null ? null : tasks.stream().map(t -> t.get("othertaskid")).toList();
    }

    @Test
    void newOffersNoLoopNorRepeatAndASaveReturnsTheNamesAndLatestEnd() {
        form.itemClick("advcontoolbarap", "tb_new");
        // 8012 would close the loop 8011 -> 8012 -> 8011
        assertEquals(List.of(8013L, 8014L), offered(0));
        FormView picker = form.getChildren().get(0);
        // The picked row ids become two rows of entryentity.
        picker.returnDataToParent(List.of(8013L, 8014L));
        picker.close();
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        form.itemClick("advcontoolbarap", "tb_new");
        // Once both remaining candidates are taken, a second picker is opened with no taskentry at
        // all, rather than an empty one.
        assertNull(offered(1));
        form.invokeOperation("save");
        assertTrue(form.isClosed());
        Map<?, ?> returned = (Map<?, ?>) form.getReturnData();
        // Save joins the picked task names with commas. It also returns the latest end time of the
        // picked tasks: 8013 ends at 12-05 and 8014 at 12-06, so maxEndDate is 12-06 18:00.
        assertEquals("Asset set,Depreciate", returned.get("preTaskName"));
        // The method param M given at open is passed back unchanged.
        assertEquals("M", returned.get("method"));
        assertEquals(Timestamp.valueOf("2026-12-06 18:00:00"), returned.get("maxEndDate"));
    }
}
