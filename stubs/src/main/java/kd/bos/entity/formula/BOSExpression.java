// Stand-in for the platform: a parsed expression.
package kd.bos.entity.formula;

import kd.bos.host.Expr;

public class BOSExpression {

    private final Expr parsed;

    public BOSExpression(String expr) {
        this.parsed = Expr.parse(expr);
    }

    Expr getParsed() {
        return parsed;
    }
}
