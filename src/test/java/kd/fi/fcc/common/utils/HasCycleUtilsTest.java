package kd.fi.fcc.common.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

class HasCycleUtilsTest {
    @Test
    void onlyALoopBackToTheTaskItselfCounts() {
        assertTrue(HasCycleUtils.hasCycle(1L, Map.of(1L, List.of(2L), 2L, List.of(3L), 3L, List.of(1L))));
        assertFalse(HasCycleUtils.hasCycle(1L, Map.of(1L, List.of(2L), 2L, List.of(3L))));
        // 2 and 3 wait for each other, but nothing leads back to 1
        assertFalse(HasCycleUtils.hasCycle(1L, Map.of(1L, List.of(2L), 2L, List.of(3L), 3L, List.of(2L))));
        assertFalse(HasCycleUtils.hasCycle(4L, Map.of(1L, List.of(4L))));
    }
}
