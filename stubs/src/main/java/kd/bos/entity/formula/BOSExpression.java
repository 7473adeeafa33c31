// Stand-in for the platform: a parsed expression.
package kd.bos.entity.formula;

import kd.bos.host.Expr;

public class BOSExpression {

    private final String expr;
    private final Expr parsed;

    public BOSExpression(String expr) {
        this.expr = expr;
        this.parsed = Expr.parse(expr);
    }

    public String getExpr() {
        return expr;
    }

    Expr getParsed() {
        return parsed;
    }
}
