/*
 * Checks that a task's predecessors, followed through the predecessor map, never lead back to
 * the task itself.
 */
package kd.fi.fcc.common.utils;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 前置任务环图校验
 */
public class HasCycleUtils {
    /**
     * Whether the predecessor links, each id mapped to the ids it waits for, lead from the id back
     * to itself. For example A→B, B→A gives true for A; A→B, B→C gives false; a loop B→C→B that
     * A only reaches gives false for A.
     */
    public static boolean hasCycle(Long id, Map<Long, List<Long>> preTaskMap) {
        Set<Long> visited = new HashSet<>();
        Deque<Long> toVisit = new ArrayDeque<>(preTaskMap.getOrDefault(id, Collections.emptyList()));
        while (!toVisit.isEmpty()) {
            Long next = toVisit.pop();
            if (id.equals(next)) {
                return true;
            }
            if (visited.add(next)) {
                toVisit.addAll(preTaskMap.getOrDefault(next, Collections.emptyList()));
            }
        }
        return false;
    }
}
