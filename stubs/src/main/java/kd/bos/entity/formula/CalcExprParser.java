// Stand-in for the platform: evaluates an expression on the context's row (a Boolean for a condition).
package kd.bos.entity.formula;

import kd.bos.entity.function.FunctionManage;

public class CalcExprParser {

    public static Object getExpressionValue(BOSExpression expr, BOSExpressionContext context, FunctionManage functions) {
        return expr.getParsed().eval(context.getRowDataModel().names());
    }
}
