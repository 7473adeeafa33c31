/*
 * Checks a set of business bills against a serialized filter condition and reports which bill ids
 * fail it or no longer exist. Callers set the filter with the three-argument constructor or
 * setFilterStr, then load bills with loadSyncBillsByID or setInvBills, before calling
 * doCheckErrorInfo. The filter is compiled to one expression and evaluated on every row at the
 * deepest entry level that any filter field lives on, reached by walking the bill's entry
 * collections. A bill passes if any such row matches; for failing rows the first failing
 * sub-condition's text goes into its FilterResult.
 */
package kd.scmc.im.cal.common.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.entity.formula.BOSExpressionContext;
import kd.bos.entity.formula.CalcExprParser;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.entity.function.FunctionManage;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.util.StringUtils;

public class FilterInfoChecker {

    private String entity = "";
    private String filterStr = "";
    /**
     * Only the three-argument constructor and setFilterStr set this; after the two-argument
     * constructor it stays null until setFilterStr runs.
     */
    private FilterCondition filterCondition;
    private MainEntityType bizbillentitytype;
    private DynamicObject[] invBills;
    /**
     * Ids already reported as deleted by earlier doCheckErrorInfo calls on this instance, kept so
     * they are not reported again.
     */
    private HashSet<Long> deletedBillIds =new HashSet<>(16);
    private Set<Long> bizBillIds;
    private String bizSelector;

    public FilterInfoChecker(String entity,Set<Long> bizBillIds) {
        this.bizBillIds = bizBillIds;
        this.entity = entity;
        this.bizbillentitytype = EntityMetadataCache.getDataEntityType(this.entity);
    }
    public FilterInfoChecker(String entity, Set<Long> bizBillIds, String filterStr) {
        this.entity = entity;
        this.bizbillentitytype = EntityMetadataCache.getDataEntityType(this.entity);
        this.filterStr = filterStr;
        this.bizBillIds = bizBillIds;
        this.filterCondition=SerializationUtils.fromJsonString(this.filterStr, FilterCondition.class);
    }

    /**
     * Needs invBills and filterCondition set beforehand; the deepest entry prefix decides which
     * rows the expression runs on.
     */
    public List<FilterResult> doCheckFilterResult() {
        String entryName = getMaxEntryPrefix();
        return checkBizBillsByRule(entryName, invBills);
    }
    /**
     * Returns bill id mapped to error text, covering bills with no matching row plus ids missing
     * from invBills. With no filter rows the map comes back empty and the deleted-bill check is
     * skipped as well.
     */
    public Map<Long,String> doCheckErrorInfo(){
        Map<Long,String> unValidIdMap = new HashMap<>(16);
        if (filterCondition.getFilterRow().isEmpty()){
            return unValidIdMap;
        }
        List<FilterResult> filterResults = doCheckFilterResult();
        //找到不满足过滤条件的业务单ID
        for (FilterResult rs : filterResults){
            if (!rs.hasValidEntry()){
                unValidIdMap.put(rs.getBillHead().getLong("id"),rs.getErrorInfo());
            }
        }
        Set<Long>existBillIds =new HashSet<>(16);
        for (DynamicObject invBillDyc :invBills){
            // getPkValue is cast to Long, so the entity's primary key must be a long id.
            existBillIds.add((Long) invBillDyc.getPkValue());
        }
        //求差集筛选已经删除的业务单号
        HashSet<Long> curDeletedBillIds=new HashSet<>(bizBillIds);
        // Example: bizBillIds {1,2,3} and loaded bills {1,2} leave {3}; on a second call 3 is
        // already in deletedBillIds and drops out, so each deleted id is reported once per
        // instance.
        curDeletedBillIds.removeAll(existBillIds);
        curDeletedBillIds.removeAll(deletedBillIds);
        //添加到删除记录中，下次排除不检查
        deletedBillIds.addAll(curDeletedBillIds);
        //检查结果,
        String notExistLog = ResManager.loadKDString("业务单据已删除。", "FilterInfoChecker_0", "scmc-im-cal", new Object[0]);
        for (Long item : curDeletedBillIds){
            unValidIdMap.put(item,notExistLog);
        }
        return unValidIdMap;
    }

    private List<FilterResult> checkBizBillsByRule(String entryPrefix, DynamicObject[] billDycs) {
        if (billDycs.length < 1) {
            return new ArrayList<>(0);
        }
        // The type of the first bill is used for the row model shared by every bill, so all bills
        // must be of that type.
        MainEntityType mainType = (MainEntityType) billDycs[0].getDataEntityType();
        //规则组成： 单据标识.单据分录标识[.分录子分录标识]
        List<String> entryKeyList = new ArrayList<>(3);
        entryKeyList.add(this.entity);
        if (!StringUtils.isEmpty(entryPrefix)) {
            // A prefix such as "entry.subentry." splits into entry and subentry, because split
            // drops trailing empty strings, giving the key list [entity, entry, subentry].
            String[] entryArr = entryPrefix.split("\\.");
            for (String entryKey : entryArr) {
                entryKeyList.add(entryKey);
            }
        }
        //过滤表达式转换
        FilterBuilder builder = new FilterBuilder(this.bizbillentitytype, filterCondition);
        // The whole filter becomes one expression built against the configured entity's metadata.
        String[] script = builder.buildFilterScript();
        BOSExpression expr = new BOSExpression(script[0]);
        //初始化单据模型
        RowDataModel rowModel = new RowDataModel(entryKeyList.get(entryKeyList.size() - 1), mainType);
        BOSExpressionContext expContext = new BOSExpressionContext(rowModel);
        //过滤结果列表
        List<FilterResult> resultList = new ArrayList<>(billDycs.length);
        for (DynamicObject bill : billDycs) {//单据
            FilterResult result = new FilterResult(bill);
            resultList.add(result);
            //区分主子分录,逐层计算分录
            recursionCheck(entryKeyList, bill, filterCondition, expr, expContext, result);
        }
        return resultList;
    }

    /**
     * Loads full bills for every id in bizBillIds; ids missing from the result are what
     * doCheckErrorInfo reports as deleted.
     */
    public DynamicObject[] loadSyncBillsByID(){
        this.invBills = BusinessDataServiceHelper.load(bizBillIds.toArray(), bizbillentitytype);
        return invBills;
    }

    /**
     * Uses only the first segment of each field name and keeps the longest prefix string, so a
     * sub-entry field outweighs an entry field; head fields yield "".
     */
    private String getMaxEntryPrefix() {
        String maxEntryPrefix = "";
        for( SimpleFilterRow row : this.filterCondition.getFilterRow()){
            String fieldName = row.getFieldName();
            String firstKey =fieldName.contains(".")?fieldName.split("\\.")[0]:fieldName;
            String entryPrefix = getParentEntryName(firstKey);
            if (entryPrefix.length() > maxEntryPrefix.length()) {
                maxEntryPrefix = entryPrefix;
            }
        }
        return maxEntryPrefix;
    }

    /**
     * 获取字段属性的父级实体名称
     *
     * @param fieldKey 字段唯一标识
     * @return 父级实体名称
     */
    private  String getParentEntryName(String fieldKey) {
        // Sub-entry fields give parent and own names such as "entry.subentry.", entry fields
        // "entry.", and head fields an empty string; the trailing dot is later dropped by split.
        IDataEntityType parentType = this.bizbillentitytype.findProperty(fieldKey).getParent();
        if (parentType instanceof SubEntryType) {
            return parentType.getParent().getName() + '.' + parentType.getName() + '.';
        } else if (parentType instanceof EntryType) {
            return parentType.getName() + '.';
        } else {
            return "";
        }
    }

    /**
     * 递归校验过滤分录
     *
     * @param entryKeyList    单据分录标识
     * @param bill            单据数据包
     * @param filterCondition 过滤条件
     * @param expr            表达式
     * @param expContext      表达式上下文
     * @param result          过滤结果
     */
    private  void recursionCheck(List<String> entryKeyList, DynamicObject bill, FilterCondition filterCondition, BOSExpression expr, BOSExpressionContext expContext, FilterResult result) {
        String lastEntryKey = entryKeyList.get(entryKeyList.size() - 1);
        String currentEntry = bill.getDataEntityType().getName();
        // Recursion stops when the object's entity type name equals the last key; otherwise the
        // key after the current one names the child collection to walk.
        if (currentEntry.equals(lastEntryKey)) {//从头递归到表达式分录
            checkValid(filterCondition, expr, expContext, result, bill);
        } else {
            // indexOf finds the first match, so entity and entry names in the list must be
            // distinct for each level to resolve to its own child.
            String nextEntry = entryKeyList.get(entryKeyList.indexOf(currentEntry) + 1);
            for (DynamicObject entry : bill.getDynamicObjectCollection(nextEntry)) {
                recursionCheck(entryKeyList, entry, filterCondition, expr, expContext, result);
            }
        }
    }

    private void checkValid(FilterCondition filterCondition, BOSExpression expr, BOSExpressionContext expContext, FilterResult result, DynamicObject entry) {
        // Points the shared row model at this row, since one context serves every row of every
        // bill.
        expContext.getRowDataModel().setRowContext(entry, 0);
        //校验结果
        Boolean exprValue = (Boolean) CalcExprParser.getExpressionValue(expr, expContext, FunctionManage.get());
        // A failing row is re-checked one sub-condition at a time only to find a reason; the first
        // false sub-condition is recorded and the loop ends, and if all pass nothing is recorded.
        if (!exprValue) {//条件不满足时，逐条查询
            SyncConditionCompiler compiler = new SyncConditionCompiler();
            compiler.compileSubCondition(filterCondition, this.bizbillentitytype);
            List<SyncConditionCompiler> rs = compiler.getSubCondCompilers();
            for (SyncConditionCompiler syncConditionCompiler : rs) {
                //子条件校验
                Boolean rowCheckRs = (Boolean) CalcExprParser.getExpressionValue(syncConditionCompiler.getFullExpression(), expContext, FunctionManage.get());
                //记录不符合的条件
                if (!rowCheckRs) {
                    String errorMsg = syncConditionCompiler.getDescription();
                    // Runs once per failing row, so a bill gathers one line per failing row even
                    // when another of its rows passes.
                    result.appendErrorInfo(errorMsg);
                    return;
                }
            }
        } else {
            //记录有效值
            result.addValidEntry(entry);
        }
    }

    public DynamicObject[] getInvBills() {
        return invBills;
    }

    /**
     * Alternative to loadSyncBillsByID; these bills are what doCheckErrorInfo treats as existing.
     */
    public void setInvBills(DynamicObject[] invBills) {
        this.invBills = invBills;
    }

    public Set<Long> getBizBillIds() {
        return bizBillIds;
    }

    public void setBizBillIds(Set<Long> bizBillIds) {
        this.bizBillIds = bizBillIds;
    }

    public void setBizSelector(String bizSelector) {
        this.bizSelector = bizSelector;
    }

    public String getFilterStr() {
        return filterStr;
    }

    public String getBizSelector() {
        return this.bizSelector;
    }

    public void setFilterStr(String filterStr) {
        this.filterStr = filterStr;
        // The condition is re-parsed at once, so a new string replaces the filter used by later
        // checks.
        this.filterCondition=SerializationUtils.fromJsonString(this.filterStr, FilterCondition.class);
    }
}
