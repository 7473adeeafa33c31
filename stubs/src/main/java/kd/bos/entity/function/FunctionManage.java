// Stand-in for the platform: the function library handed to the expression evaluator; it holds nothing.
package kd.bos.entity.function;

public class FunctionManage {

    private static final FunctionManage INSTANCE = new FunctionManage();

    private FunctionManage() {
    }

    public static FunctionManage get() {
        return INSTANCE;
    }
}
