/*
 * Builds business-group records that link source bills (type "0") to destination bills (type "1")
 * for a batch of bills of one entity. The constructor loads the enabled group settings that name
 * this entity on the current side, in priority order. It splits each setting's bill entries into
 * the current side and the side to search. createRecord processes the ids in slices of 1000 and
 * hands each setting and current entry either to an extension plugin or to the standard
 * query-and-join path. All results collect in one BizGroupRecordHolder, whose processed bill ids
 * are removed from later passes. The holder is saved once at the end.
 */
package kd.scmc.im.cal.business.bizgroup;

import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoContext;
import kd.bos.algo.DataSet;
import kd.bos.algo.JoinDataSet;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.cache.ThreadCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scmc.im.cal.common.helper.CalDebugModelHelper;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

/**
 * 根据业务单据，生成据以单->业务单据的成组明细
 */
public class BizGroupRecordCreater {

    /**
     * Shared logger. Per-setting progress lines are written only when showLog reports debug mode.
     */
    private static Log log = LogFactory.getLog(BizGroupRecordCreater.class);
    /**
     * 成组对应的单据体标识
     */
    public final static String KEY_GROUPBILLENTRY = "groupbillentry";

    /**
     * ThreadCache key for the map in which showLog keeps the debug flag. createRecord removes it
     * at the end, so each run reads the flag again.
     */
    public final static String CACHE_KEY = "cal_debug_model_im_bizgroup";

    // 含利润中心的成组字段
    private static final String FINALSELECTFIELDS =
        "src_bizbillid,src_bizentryid,src_billno,src_bookdate,src_bizdate,src_material,src_owner,src_profitcenter,"
            + "src_islastentry,src_ischargeoffed,src_baseqty,src_formid,dest_bizbillid,dest_bizentryid,dest_billno,dest_bookdate,dest_bizdate,dest_material,dest_owner,dest_profitcenter,"
            + "dest_islastentry,dest_ischargeoffed,dest_baseqty,dest_formid,";

    // 不含利润中心的成组字段
    private static final String NOPROFITFINALSELECTFIELDS =
            "src_bizbillid,src_bizentryid,src_billno,src_bookdate,src_bizdate,src_material,src_owner,"
                + "src_islastentry,src_ischargeoffed,src_baseqty,src_formid,dest_bizbillid,dest_bizentryid,dest_billno,dest_bookdate,dest_bizdate,dest_material,dest_owner,"
                + "dest_islastentry,dest_ischargeoffed,dest_baseqty,dest_formid,";

    /**
     * 业务单据id
     */
    private Set<Long> bizbillids;
    /**
     * 业务单据实体
     */
    private String entity;

    /**
     * Setting ids in priority order as loaded, which is the order createRecord tries them in.
     */
    private List<Long> bizGroupSettingIdList = new ArrayList<>(4);

    /**
     * 配置id  业务单据-据以单据
     */
    private Map<Long, Set<DynamicObject>> currentBizGroupSettingEntryMap = new HashMap<>(4);
    /**
     * 配置id  业务单据-相关单据
     */
    private Map<Long, Set<DynamicObject>> findBizGroupSettingEntrysMap = new HashMap<>(4);

    /**
     * 是否以当前单据为目的单据查找据以单据（false 则以当前单据为据以单据查找目的单据）
     */
    private boolean isByDestBill;

    /**
     * "1" when the given bills are destinations, else "0"; findType is always the other value.
     */
    private String currentType;
    private String findType;

    /**
     * Collects records and processed bill ids across all slices and settings until the single save
     * in createRecord.
     */
    private BizGroupRecordHolder holder = new BizGroupRecordHolder();

    /**
     * 必填构造函数
     *
     * @param bizbillids 业务单据id
     * @param entity 业务单据实体
     * @param isByDestBill 当前单据是否为目的单据
     */
    public BizGroupRecordCreater(final Set<Long> bizbillids, final String entity, final boolean isByDestBill) {
        // The ids are copied into a new set, so later changes to the caller's set do not affect
        // this instance.
        this.bizbillids = new HashSet<Long>(bizbillids);
        this.entity = entity;
        this.isByDestBill = isByDestBill;
        if (isByDestBill) {
            currentType = "1";
            findType = "0";
        } else {
            currentType = "0";
            findType = "1";
        }
        // Settings are read once, here, so a setting changed after construction is not seen by
        // this instance.
        initBizGroupSettings();
    }

    /**
     * 根据单据类型与动作类型，初始化配置信息
     */
    private void initBizGroupSettings() {
        // Only enabled settings of grouptype "A" with an entry for this entity on the current side
        // are loaded, sorted by priority.
        QFilter filter = new QFilter("enable", QCP.equals, "1");
        filter.and("grouptype", QCP.equals, "A");
        filter.and("groupbillentry.formid", QCP.equals, entity);
        filter.and("groupbillentry.type", QCP.equals, currentType);
        // 根据优先级初始化业务成组配置
        DynamicObject[] settings = BusinessDataServiceHelper.load("im_bizgroupsetting",
            "id,number,name,type,formid.id,filterjson_tag,cfilterjson_tag,relfield,selfield,text2long",
            filter.toArray(), "priority");

        for (DynamicObject setting : settings) {
            long settingId = setting.getLong("id");
            bizGroupSettingIdList.add(settingId);
            DynamicObjectCollection groupBillEntrys =
                setting.getDynamicObjectCollection("groupbillentry");
            for (DynamicObject groupBillEntry : groupBillEntrys) {
                String type = groupBillEntry.getString("type");
                DynamicObject formid = groupBillEntry.getDynamicObject("formid");
                if (formid == null) {
                    continue;
                }
                // An entry on the current side whose form is another entity is ignored. Every
                // find-side entry is kept whatever its form, and one setting may have several.
                if (currentType.equals(type) && entity.equals(formid.getString("id"))) {
                    Set<DynamicObject> currentBizGroupSettingEntry =
                        currentBizGroupSettingEntryMap.computeIfAbsent(settingId, k -> new HashSet<>(4));
                    currentBizGroupSettingEntry.add(groupBillEntry);
                } else if (findType.equals(type)) {
                    Set<DynamicObject> findBizGroupSettingEntry =
                        findBizGroupSettingEntrysMap.computeIfAbsent(settingId, k -> new HashSet<>(4));
                    findBizGroupSettingEntry.add(groupBillEntry);
                }
            }
        }

    }

    /**
     * 生成业务单据据以-目的关系的成组明细
     *
     * @return 已生成成组记录的业务单据id，无业务单据时返回null
     */
    public Set<Long> createRecord() {
        // A null or empty id set returns null rather than an empty set.
        log.info("开始执行生成业务成组关系记录");
        if (bizbillids == null || bizbillids.isEmpty()) {
            return null;
        }
        // 成组扩展，如果有成组扩展，按成组扩展写入数据
        PluginProxy<IInvGroupBillExpand> extPluginProxy =
            PluginProxy.create(IInvGroupBillExpand.class, "SCMC_IM_INV_GROUPBILL");
        Map<Long, IInvGroupBillExpand> pluginMap = getPluginMap(extPluginProxy);

        // Each slice of up to 1000 ids runs in its own AlgoContext, which closes when the slice is
        // done.
        Lists.partition(new ArrayList<>(bizbillids), 1000).forEach(partList -> {
            try (AlgoContext algoContext = Algo.newContext()) {
                // 每1000个业务单生成一次数据集待检查
                Set<Long> curPartBizBillIds = new HashSet<>(1000);
                curPartBizBillIds.addAll(partList);
                // 循环配置
                for (Long bizGroupSettingId : bizGroupSettingIdList) {
                    if (showLog()) {
                        log.info("开始执行业务成组关系配置：" + bizGroupSettingId);
                    }
                    // 此单据实体和单据类型对应成组配置下的单据体
                    Set<DynamicObject> currentBills = currentBizGroupSettingEntryMap.get(bizGroupSettingId);
                    for (DynamicObject currentBill : currentBills) {
                        // Once every id in the slice has a record, the remaining entries of this
                        // setting are skipped. The next setting still starts, but it breaks here
                        // at once.
                        if (curPartBizBillIds.isEmpty()) {
                            // 如果业务单据已生成，跳出循环
                            break;
                        }
                        // The setting id is handed to the holder before any record for this entry
                        // is added.
                        holder.setBizGroupSetting(bizGroupSettingId);
                        IInvGroupBillExpand plugin = pluginMap.get(bizGroupSettingId);
                        if (plugin != null) {
                            //只获取这次循环存在的业务的单据ID
                            Set<Long> curValidBizBillids = getCurValidBizBillIds(curPartBizBillIds, currentBill);
                            // The plugin is only called with ids that pass this entry's own bill
                            // filters; if none pass, the entry is skipped.
                            if (curValidBizBillids.isEmpty()) {
                                continue;
                            }
                            DynamicObject findBill =
                                    findBizGroupSettingEntrysMap.get(bizGroupSettingId).iterator().next();
                            List<QFilter> billFilterlist = getFilterCFilters(findBill);
                            //由扩展插件创建成组记录
                            Set<DynamicObject> groupRecord =
                                    plugin.createGroupRecord(curValidBizBillids, billFilterlist, isByDestBill);
                            holder.addGroupRecord(groupRecord);
                        } else {
                            // 标准情况
                            createRecordByStandard(curPartBizBillIds, bizGroupSettingId, currentBill);
                        }
                        // 过滤已生成的下一条
                        curPartBizBillIds.removeAll(holder.getHasRecordBizBillIds());
                    }
                    if (showLog()) {
                        log.info("结束执行业务成组关系配置：" + bizGroupSettingId);
                    }
                }
            }
        });

        // 保存
        try (AlgoContext algoContext = Algo.newContext()) {
            // Saving happens once, after all slices, in its own AlgoContext.
            holder.saveRecord();
        }
        log.info("结束保存业务成组关系记录");
        // 清除调试参数缓存
        ThreadCache.remove(CACHE_KEY);
        return holder.getHasRecordBizBillIds();
    }

    /**
     * 过滤出当前单据存在的业务数据，防止保存时再次校验进行大量字段计算
     */
    private Set<Long> getCurValidBizBillIds(Set<Long> curPartBizBillIds, DynamicObject currentBill) {
        // Runs the entry's bill filter and custom filter, plus the slice's ids, against this
        // entity and returns only the ids that match.
        List<QFilter> billFilterlist = getFilterCFilters(currentBill);
        QFilter filter = new QFilter("id", "in", curPartBizBillIds);
        billFilterlist.add(filter);
        Set<Long> ids = new HashSet<>(16);
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), entity, "id",
                billFilterlist.toArray(new QFilter[0]), null)) {
            for (Row row : dataSet) {
                ids.add(row.getLong("id"));
            }
        }
        return ids;
    }

    /**
     * 获取对应的扩展
     *
     * @param extPluginProxy 成组扩展插件代理
     * @return 配置id与扩展插件的映射
     */
    private Map<Long, IInvGroupBillExpand> getPluginMap(final PluginProxy<IInvGroupBillExpand> extPluginProxy) {
        // Plugins are keyed by the setting id each one reports; if two report the same id, the
        // later one replaces the earlier.
        Map<Long, IInvGroupBillExpand> map = new HashMap<>(4);
        List<IInvGroupBillExpand> plugins = extPluginProxy.getPlugins();
        if (plugins == null || plugins.isEmpty()) {
            return map;
        }
        for (IInvGroupBillExpand plugin : plugins) {
            map.put(plugin.getSettingId(), plugin);
        }
        return map;
    }

    /**
     * 产生标准的记录
     *
     * @param curPartBizBillIds 本批业务单据id
     * @param bizGroupSettingId 成组配置id
     * @param currentBill 当前单据对应的配置分录
     */
    private void createRecordByStandard(Set<Long> curPartBizBillIds, Long bizGroupSettingId, DynamicObject currentBill) {
        // Queries this slice's rows of the current entity with the entry's filters and select
        // fields.
        DataSet currentBillDS = getCurrentBillDS(currentBill, curPartBizBillIds);

        String relfieldStr = currentBill.getString("relfield");
        // Without relation fields no join is possible, so the setting is logged as an error and
        // this entry produces no records.
        if (StringUtils.isEmpty(relfieldStr)) {
            log.error("成组关系配置：" + bizGroupSettingId + "未设置关联关系");
            return;
        }
        String[] relfields = relfieldStr.split(",");
        holder.setRelfields(relfields);

        // One value set per relation field, by position. Value set i later filters find field i,
        // so both relfield lists must be in the same order.
        List<Set<Object>> list = new ArrayList<>(4);
        for (int i = 0; i < relfields.length; i++) {
            list.add(new HashSet<>(16));
        }

        boolean isEmpty = true;
        // The distinct values are read from a copy, so currentBillDS itself is still available for
        // the join below.
        DataSet currentBillCopy = currentBillDS.copy();
        // 筛出关联标识对应的数据集
        for (Row row : currentBillCopy) {
            isEmpty = false;
            for (int i = 0; i < relfields.length; i++) {
                String relfield = relfields[i];
                Set<Object> values = list.get(i);
                values.add(row.get(relfield));
            }
        }
        // No current rows in this slice means nothing can be matched, so the find side is not
        // queried.
        if (isEmpty) {
            return;
        }
        Set<DynamicObject> findBizGroupSettingEntrys = findBizGroupSettingEntrysMap.get(bizGroupSettingId);
        // A copy per join is only needed when more than one find entry joins against the same
        // current data set.
        boolean needCopy = (findBizGroupSettingEntrys.size() > 1);
        for (DynamicObject findBill : findBizGroupSettingEntrys) {

            List<QFilter> billFilterlist = getFilterCFilters(findBill);

            // 筛选相关单
            String[] findFields = findBill.getString("relfield").split(",");
            // For fields listed in text2long, the collected values are turned into Long ids before
            // filtering. Null or empty values are skipped, and text that is not a number makes
            // Long.valueOf throw.
            List<String> text2longs = Arrays.asList(findBill.getString("text2long").split(","));
            for (int i = 0; i < findFields.length; i++) {
                String findField = findFields[i];
                Set<Object> values = list.get(i);
                if (text2longs.contains(findField)) {
                    Set<Long> longIds = new HashSet<>(16);
                    for (Object object : values) {
                        if (object == null || StringUtils.isEmpty(object.toString())) {
                            continue;
                        } else {
                            longIds.add(Long.valueOf(object.toString()));
                        }
                    }
                    billFilterlist.add(new QFilter(findField, "in", longIds));
                } else {
                    billFilterlist.add(new QFilter(findField, "in", values));
                }
            }

            String findBillEntity = findBill.getString("formid.id");
            String selectFields = findBill.getString("selfield");
            DataSet findBillDS = QueryServiceHelper.queryDataSet(this.getClass().getName(), findBillEntity,
                selectFields, billFilterlist.toArray(new QFilter[0]), null);
            // With a single find entry the original data set is joined directly.
            currentBillCopy = currentBillDS;
            // 如果有多个相关配置，临时复制一份
            if (needCopy) {
                currentBillCopy = currentBillDS.copy();
            }

            // An inner join keeps only current rows that have a matching found row on every
            // relation field pair, pairing relfields[i] with findFields[i].
            JoinDataSet join = currentBillCopy.join(findBillDS, JoinType.INNER);
            for (int i = 0; i < relfields.length; i++) {
                join.on(relfields[i], findFields[i]);
            }

            boolean isExistsProfitcenter = false;
            // The profit-center columns are selected only when the find entry's select fields name
            // one of them; the same flag tells the holder which layout the row has.
            if (!StringUtils.isEmpty(selectFields) && (selectFields.contains("src_profitcenter") || selectFields.contains("dest_profitcenter"))) {
                isExistsProfitcenter = true;
            }
            String finalSelectFields = NOPROFITFINALSELECTFIELDS;
            if (isExistsProfitcenter) {
                finalSelectFields = FINALSELECTFIELDS;
            }
            // The fixed field list ends with a comma, so the relation fields are appended as extra
            // columns. For example, relfield "billno,material" adds billno and material after
            // dest_formid.
            DataSet finish = join.select((finalSelectFields + String.join(",", relfields)).split(",")).finish();
            for (Row row : finish) {
                holder.addGroupRecord(row, isExistsProfitcenter);
            }
        }
    }

    /**
     * 获取当前单据的业务数据
     *
     * @param currentBill 当前单据对应的配置分录
     * @param curPartBizBillIds 本批业务单据id
     * @return 当前单据的业务数据集
     */
    private DataSet getCurrentBillDS(DynamicObject currentBill, Set<Long> curPartBizBillIds) {

        // The current side uses the same two configured filters as the find side, plus the slice's
        // ids.
        List<QFilter> billFilterlist = getFilterCFilters(currentBill);

        QFilter filter = new QFilter("id", "in", curPartBizBillIds);
        billFilterlist.add(filter);

        String selectFields = currentBill.getString("selfield");
        return QueryServiceHelper.queryDataSet(this.getClass().getName(), this.entity, selectFields,
            billFilterlist.toArray(new QFilter[0]), null);
    }

    /**
     * Always returns a mutable list of exactly two filters, bill filter then custom filter, so
     * callers can append more. Each filter is built against the entry's own form, not the
     * creator's entity.
     */
    private List<QFilter> getFilterCFilters(final DynamicObject currentBill) {
        String filterjson_tag = currentBill.getString("filterjson_tag");
        String cfilterjson_tag = currentBill.getString("cfilterjson_tag");

        String entity = currentBill.getString("formid.id");
        List<QFilter> allFilters = new ArrayList<>(4);

        QFilter billFilter = getBillFilter(filterjson_tag, entity);
        QFilter cbillFilter = getBillFilter(cfilterjson_tag, entity);

        allFilters.add(billFilter);
        allFilters.add(cbillFilter);
        return allFilters;
    }

    private QFilter getBillFilter(final String filterjson_tag, final String entity) {
        if (StringUtils.isEmpty(filterjson_tag)) {
            // An empty filter text yields an always-true filter, so both list positions always
            // hold a filter.
            return QFilter.of("1=1");
        }

        // Deserializes the stored filter JSON into a FilterCondition and builds a QFilter from it
        // against the entity's metadata.
        FilterCondition filterCondition = SerializationUtils.fromJsonString(filterjson_tag, FilterCondition.class);

        MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entity);
        FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
        filterBuilder.buildFilter();
        return filterBuilder.getQFilter();
    }

    /**
     * Reads the cal_debug_model flag through CalDebugModelHelper once per thread and caches it,
     * caching false as well when the parameter row is missing. Any error only logs and returns false.
     */
    private boolean showLog() {
        try {
            // The cached map lives only for the current thread and is removed at the end of
            // createRecord.
            Map<String, Boolean> cache = (Map<String, Boolean>)ThreadCache.get(CACHE_KEY);
            if (cache == null || cache.get("cal_debug_model") == null) {
                if (cache == null) {
                    cache = new HashMap<>();
                }
                // 防止多次取值
                cache.put("cal_debug_model", CalDebugModelHelper.isDebugModel());
                ThreadCache.put(CACHE_KEY, cache);
            }
            Boolean param = cache.get("cal_debug_model");
            return param == null ? false : param;
        } catch (Exception e) {
            log.info("kd.scmc.im.cal.business.bizgroup.BizGroupRecordCreater.createRecord show log error==>", e);
        }
        return false;
    }

}
