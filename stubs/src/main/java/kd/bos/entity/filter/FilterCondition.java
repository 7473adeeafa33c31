// Stand-in for the platform: a stored filter condition, its rows and-ed.
package kd.bos.entity.filter;

import java.util.ArrayList;
import java.util.List;

public class FilterCondition {

    private List<SimpleFilterRow> filterRow = new ArrayList<>();

    public List<SimpleFilterRow> getFilterRow() {
        if (filterRow == null) {
            filterRow = new ArrayList<>();
        }
        return filterRow;
    }
}
