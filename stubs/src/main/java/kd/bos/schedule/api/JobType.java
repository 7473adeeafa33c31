// Stand-in for the platform: the kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
