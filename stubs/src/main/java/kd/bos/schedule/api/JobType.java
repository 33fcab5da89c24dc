/*
 * Stand-in for the host platform's job types; the stand-in runs every job at once, in process.
 */
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
