// Stand-in for the platform: the scheduler; it records jobs and does not run them.
package kd.bos.schedule.executor;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private static final List<JobInfo> DISPATCHED = new ArrayList<>();

    private JobClient() {
    }

    public static synchronized String dispatch(JobInfo job) {
        DISPATCHED.add(job);
        System.out.println("job dispatched: " + job.getName() + " task " + job.getTaskClassname()
                + " type " + job.getJobType() + " app " + job.getAppId() + " params " + job.getParams());
        return UUID.randomUUID().toString();
    }

    public static synchronized List<JobInfo> getDispatched() {
        return new ArrayList<>(DISPATCHED);
    }

    public static synchronized void clear() {
        DISPATCHED.clear();
    }
}
