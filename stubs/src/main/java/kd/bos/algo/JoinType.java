// Stand-in for the platform: join kinds of DataSet.join.
package kd.bos.algo;

public enum JoinType {
    INNER
}
