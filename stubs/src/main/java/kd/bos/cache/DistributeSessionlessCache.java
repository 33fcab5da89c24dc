/*
 * Stand-in for the host platform's distributed cache of one region. Nothing in the project reads it
 * back, so it keeps nothing.
 */
package kd.bos.cache;

public class DistributeSessionlessCache {
    public void put(String key, String value) {
    }
}
