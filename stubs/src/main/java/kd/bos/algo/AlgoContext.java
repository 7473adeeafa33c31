// Stand-in for the platform: the scope of the data sets made inside it; the in-memory store holds nothing to free.
package kd.bos.algo;

public class AlgoContext implements AutoCloseable {

    @Override
    public void close() {
    }
}
