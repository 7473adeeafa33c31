// Stand-in for the platform: the data-set engine's entry point.
package kd.bos.algo;

public class Algo {

    public static AlgoContext newContext() {
        return new AlgoContext();
    }
}
