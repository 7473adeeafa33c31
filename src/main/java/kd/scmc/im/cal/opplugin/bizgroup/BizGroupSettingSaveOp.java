/*
 * Validates business grouping relation settings as they are saved and, for multi-bill grouping,
 * precomputes the query text each grouped bill row needs. onPreparePropertys loads the fields that
 * beginOperationTransaction later reads and writes. For each saved entity, the transaction step
 * rejects an empty group bill entry and one fixed record, then branches on grouptype. Type "A"
 * collects and checks form ids, loads their metadata, picks each form's main entry, and builds
 * select expressions from enabled cal_calbillrule rows. setRelField then writes relfield, selfield
 * and text2long onto every group bill row. Other types only get their rows stamped and checked for
 * duplicate forms.
 */
package kd.scmc.im.cal.opplugin.bizgroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TextProp;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * 业务成组关系配置-保存op
 */
public class BizGroupSettingSaveOp extends AbstractOperationServicePlugIn {

    /**
     * The grouptype value that sends an entity down the relation-field path; any other value,
     * including null, goes to setSrcTarType.
     */
    public static final String MULBILL_TYPE = "A";
    public static final String KEY_GROUPBILLENTRY = "groupbillentry";

    public static final String KEY_RELATIONENTRY = "relationentry";
    /**
     * 需要设置找源规则的字段-单据编号、记账日期、业务日期、物料、货主、基本数量、利润中心
     */
    public static final String[] CALFIELDS = {"billno", "bookdate", "bizdate", "material", "owner",
        "baseqty", "profitcenter"};

    // 拼接的条件
    private static final String TEXT_CASEWHEN =
        " case when %s is not null and %s <> '' and %s <> ' ' then %s else %s end ";
    /**
     * Same idea as the text template above, but a base data field counts as missing when it is
     * null or 0. Its four placeholders are the first field three times, then the fallback field.
     */
    private static final String BASEDATA_CASEWHEN =
        " case when %s is not null and %s <> 0L then %s else %s end ";
    /**
     * Three placeholders: the first field twice, then the fallback; only null counts as missing.
     */
    private static final String OTHER_CASEWHEN =
        " case when %s is not null then %s else %s end ";
    /**
     * Casts a numeric relation field to text under its own full path as alias, so it can be
     * matched against a text field on another bill.
     */
    private static final String TO_CHAR_FMT = "TOCHAR(%s) as %s";
    /**
     * Values of the group bill row's "type". getAllFormid counts them, and getSelectFields uses
     * them to choose the src_ or dest_ alias prefix.
     */
    public static final String SRC_TYPE = "0";
    public static final String DEST_TYPE = "1";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // fieldkey0 to fieldkey4 are relation entry columns. setRelField reads them by the
        // position of the group bill row, building the name as "fieldkey" + i.
        e.getFieldKeys().add("grouptype");
        e.getFieldKeys().add("formid");
        e.getFieldKeys().add("fieldkey0");
        e.getFieldKeys().add("fieldkey1");
        e.getFieldKeys().add("fieldkey2");
        e.getFieldKeys().add("fieldkey3");
        e.getFieldKeys().add("fieldkey4");
        e.getFieldKeys().add("relfield");
        // 类型
        e.getFieldKeys().add("type");
        // 查询sql
        e.getFieldKeys().add("selfield");
        // relfield, selfield and text2long are outputs written by setRelField; they must be loaded
        // so the saved rows carry them.
        e.getFieldKeys().add("text2long");
        // filterjson_tag
        e.getFieldKeys().add("filterjson_tag");
        e.getFieldKeys().add("id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {

        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject dataEntity : dataEntities) {

            // Each entity is handled on its own; one failing entity throws a KDBizException and
            // stops the whole save.
            DynamicObjectCollection groupbillEntry = dataEntity.getDynamicObjectCollection(KEY_GROUPBILLENTRY);

            if (groupbillEntry == null || groupbillEntry.isEmpty()) {
                // 成组单据不允许为空。
                throw new KDBizException(
                    ResManager.loadKDString("成组单据不允许为空。", "BizGroupSettingSaveOp_0", "scmc-im-cal", new Object[0]));
            }
            // 不允许修改系统内置单据编码为“CZ-YS-101”的业务成组关系配置
            long id = dataEntity.getLong("id");
            // Checked before the grouptype branch, so this record is refused whatever its content.
            if (id == 2276807781145259008L) {
                throw new KDBizException(ResManager.loadKDString("编码为“CZ-YS-101”的业务成组关系配置不允许修改。", "BizGroupSettingSaveOp_10", "scmc-im-cal", new Object[0]));
            }
            String grouptype = dataEntity.getString("grouptype");

            if (MULBILL_TYPE.equals(grouptype)) {
                // Source and target rows are counted on this entity alone.
                Set<String> formids = getAllFormid(new DynamicObject[] {dataEntity});
                // Metadata is fetched once per form and shared by the entry-key lookup, the select
                // map and setRelField.
                Map<String, MainEntityType> entityTypeMap = getMainEntityTypeMap(formids);
                // Must be built before getSelectMap, which prefixes entry fields with the key
                // chosen here.
                Map<String, String> formid2EntryKeyMap = getFormid2EntryKeyMap(entityTypeMap);

                // key = formid#字段名，value=原单据表达式字段名
                Map<String, String> selectMap = getSelectMap(formids, entityTypeMap, formid2EntryKeyMap);

                // Fills relfield, selfield and text2long on each group bill row in place, so the
                // values are saved with the entity.
                setRelField(dataEntity, entityTypeMap, formid2EntryKeyMap, selectMap);
            } else {
                // Non-"A" groupings skip the source/target count, the filter checks and the select
                // building.
                setSrcTarType(dataEntity);
            }

        }
    }

    /**
     * Maps each form id to its main entity metadata from the metadata cache.
     */
    private Map<String, MainEntityType> getMainEntityTypeMap(Set<String> formids) {
        Map<String, MainEntityType> map = new HashMap<>(4);
        for (String formid : formids) {
            map.put(formid, EntityMetadataCache.getDataEntityType(formid));
        }
        return map;
    }

    /**
     * Chooses one entry per form to prefix entry-level fields. It prefers the plain entry that
     * holds "material"; otherwise it takes the first plain entry in getAllEntities order. Link
     * entries and sub-entries are never chosen. A form with no plain entry gets no key, so later
     * lookups return null.
     */
    private Map<String, String> getFormid2EntryKeyMap(Map<String, MainEntityType> entityTypeMap) {
        Map<String, String> map = new HashMap<>(16);
        for (Map.Entry<String, MainEntityType> mapEntry : entityTypeMap.entrySet()) {
            String formid = mapEntry.getKey();
            MainEntityType bizEntityType = mapEntry.getValue();
            // 最大可能是物料所在的分录
            IDataEntityProperty materialPro = bizEntityType.findProperty("material");
            // Example: if material sits on a sub-entry, this test fails and the first plain entry
            // is used instead of material's parent.
            if (materialPro != null && materialPro.getParent() instanceof EntryType
                && !(materialPro.getParent() instanceof LinkEntryType)
                && !(materialPro.getParent() instanceof SubEntryType)) {
                IDataEntityType parent = materialPro.getParent();
                map.put(formid, parent.getName());
            } else {
                // 否则取第一个分录
                for (Map.Entry<String, EntityType> entryItem : bizEntityType.getAllEntities().entrySet()) {
                    EntityType entityType = entryItem.getValue();
                    if (entityType instanceof EntryType && !(entityType instanceof LinkEntryType)
                        && !(entityType instanceof SubEntryType)) {
                        map.put(formid, entityType.getName());
                        break;
                    }
                }
            }
        }
        return map;
    }

    /**
     * Builds "formid#calfield" keys mapped to a select expression. When a form has one usable
     * source field, the expression is that field. When it has several, a case-when takes the first
     * if present, else the second. Example with fields a and b on a non-text, non-base-data
     * property: " case when a is not null then a else b end ".
     */
    private Map<String, String> getSelectMap(Set<String> formids, Map<String, MainEntityType> entityTypeMap,
        Map<String, String> formid2EntryKeyMap) {

        // Only enabled rules for the forms being saved and for the seven CALFIELDS are read. Every
        // returned sourcebill is therefore a key of entityTypeMap.
        QFilter filter = new QFilter("sourcebill", "in", formids);
        filter.and("enable", "=", "1");
        filter.and("fieldmap.calfield", "in", CALFIELDS);

        // 找到最匹配的单据字段
        // key=源单标识#计算字段
        // value=原单据字段列表（按优先级）
        Map<String, Set<String>> sourceFieldMap = new HashMap<>(16);
        Map<String, IDataEntityProperty> sourceFieldTypeMap = new HashMap<>(16);
        // Rows are ordered by calbill. That order fixes the insertion order of the LinkedHashSet
        // below and so which source field takes priority.
        try (DataSet ds = QueryServiceHelper.queryDataSet(this.getClass().getName(), "cal_calbillrule",
            "sourcebill,fieldmap.calfield,fieldmap.sourcefield", filter.toArray(), "calbill");) {

            for (Row row : ds) {
                String sourcebill = row.getString("sourcebill");
                // Rules without a source bill cannot be keyed and are skipped.
                if (StringUtils.isEmpty(sourcebill)) {
                    continue;
                }
                String calfield = row.getString("fieldmap.calfield");
                String sourcefield = row.getString("fieldmap.sourcefield");
                MainEntityType mainEntityType = entityTypeMap.get(sourcebill);

                // 若实体上有materialmasterid1字段，则替换成实体上已有的字段
                // 若实体上有materialmasterid字段，则替换成实体上已有的字段
                if ("material1.masterid".equals(sourcefield) && mainEntityType.findProperty("materialmasterid1") != null) {
                    sourcefield = "materialmasterid1";
                } else if ("material.masterid".equals(sourcefield) && mainEntityType.findProperty("materialmasterid") != null) {
                    sourcefield = "materialmasterid";
                }

                // Only the first segment of a dotted path is looked up. For "material.masterid"
                // the property found is "material", so a base data type is used below.
                IDataEntityProperty property = mainEntityType.findProperty(sourcefield.split("\\.")[0]);
                // Source fields the entity does not define are dropped, so a key may end up with
                // fewer fields or be absent altogether.
                if (property == null) {
                    continue;
                }
                // 子分录字段跳过，分录字段加上分录标识前缀
                IDataEntityType parentType = property.getParent();
                String entryKey = formid2EntryKeyMap.get(sourcebill);
                // Sub-entry fields are left out entirely. Fields on any entry are prefixed with
                // the form's chosen main entry key, e.g. "billentry.qty".
                if (parentType instanceof SubEntryType) {
                    continue;
                } else if (parentType instanceof EntryType) {
                    sourcefield = entryKey + "." + sourcefield;
                }

                // The LinkedHashSet drops a duplicate source field, so a rule repeated for the
                // same calc field does not create a second candidate.
                String key = sourcebill + "#" + calfield;
                Set<String> sourceFullFields =
                    sourceFieldMap.computeIfAbsent(key, k -> new LinkedHashSet<>(16));
                sourceFullFields.add(sourcefield);
                // The last property seen for a key decides which case-when template is used.
                sourceFieldTypeMap.put(key, property);
            }
        }

        Map<String, String> resultMap = new HashMap<>(8);
        for (Map.Entry<String, Set<String>> mapEntry : sourceFieldMap.entrySet()) {
            String key = mapEntry.getKey();
            Set<String> sourceFullFields = mapEntry.getValue();
            String[] sourceFullFieldArr = sourceFullFields.toArray(new String[0]);
            // 若只有1个，直接用
            if (sourceFullFields.size() == 1) {
                resultMap.put(key, sourceFullFieldArr[0]);
                continue;
            }

            IDataEntityProperty type = sourceFieldTypeMap.get(key);

            // 第一个优先,第二个次点
            if (type instanceof TextProp) {
                // For text, an empty string and a single space also count as missing. Only the
                // first two candidates are used; any third is ignored.
                String select = String.format(TEXT_CASEWHEN, sourceFullFieldArr[0], sourceFullFieldArr[0],
                    sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[1]);
                resultMap.put(key, select);
            } else if (type instanceof BasedataProp) {
                // For base data properties the "<> 0L" template applies.
                String select = String.format(BASEDATA_CASEWHEN, sourceFullFieldArr[0],
                    sourceFullFieldArr[0], sourceFullFieldArr[0], sourceFullFieldArr[1]);
                resultMap.put(key, select);
            } else {
                // Any other property type, such as dates or quantities, falls back on the
                // null-only template.
                String select = String.format(OTHER_CASEWHEN, sourceFullFieldArr[0],
                    sourceFullFieldArr[0], sourceFullFieldArr[1]);
                resultMap.put(key, select);
            }
        }
        return resultMap;
    }

    /**
     * Counts source and target rows across the given entities; it is called with one entity, so
     * the counts are per setting. Rows without a formid are neither collected, counted nor
     * validated. Example: types 0,1,1 pass; 0,0,1 fail on the source count; 1,1 fail on the
     * missing source.
     */
    private Set<String> getAllFormid(DynamicObject[] dataEntities) {
        Set<String> formids = new HashSet<>(16);
        int srcSize = 0;
        int destSize = 0;
        for (DynamicObject dataEntity : dataEntities) {
            DynamicObjectCollection groupbillEntry = dataEntity.getDynamicObjectCollection(KEY_GROUPBILLENTRY);
            for (int i = 0; i < groupbillEntry.size(); i++) {
                DynamicObject groupbill = groupbillEntry.get(i);
                DynamicObject formid = groupbill.getDynamicObject("formid");
                if (formid != null) {
                    formids.add(formid.getString("id"));
                    String type = groupbill.getString("type");
                    if (SRC_TYPE.equals(type)) {
                        srcSize += 1;
                    } else if (DEST_TYPE.equals(type)) {
                        destSize += 1;
                    }

                    // 空校验单据的成组过滤条件，是否为空
                    String filterjson_tag = groupbill.getString("filterjson_tag");
                    // Each row with a form must carry a filter that builds a non-null QFilter, or
                    // the save stops here.
                    isEmptyValidate(formid, filterjson_tag);
                }

            }

        }
        // More than one source row is rejected before the presence check, so two sources and no
        // target report the multi-source message.
        if (srcSize > 1) {
            throw new KDBizException(ResManager.loadKDString("源单不允许有多行，请检查。", "BizGroupSettingSaveOp_1", "scmc-im-cal", new Object[0]));

        }
        if (srcSize == 0 || destSize == 0) {
            throw new KDBizException(ResManager.loadKDString("必须有源单和目标单。", "BizGroupSettingSaveOp_2", "scmc-im-cal", new Object[0]));

        }
        return formids;
    }

    /**
     * 过滤条件校验
     * 
     * @param formid
     * @param filterJson
     */
    private void isEmptyValidate(DynamicObject formid, String filterJson) {
        // 空
        if (!StringUtils.isEmpty(filterJson)) {
            // The form's primary key is read as a String and used as the entity number for the
            // metadata lookup.
            String entity = (String)formid.getPkValue();

            // 过滤json转换为FilterCondition
            FilterCondition filterCondition = SerializationUtils.fromJsonString(filterJson, FilterCondition.class);

            // The filter JSON is resolved against that form's metadata, so the field names in it
            // must exist on the form.
            MainEntityType bizEntityType = EntityMetadataCache.getDataEntityType(entity);
            // 构建qFilter
            FilterBuilder filterBuilder = new FilterBuilder(bizEntityType, filterCondition);
            filterBuilder.buildFilter();
            QFilter qFilter = filterBuilder.getQFilter();

            // Returning here is the only success path. An empty JSON, or one that builds no
            // QFilter, falls through to the exception below.
            if (qFilter != null) {
                return;
            }

        }

        String msg = ResManager.loadKDString("过滤条件不能为空，请检查。", "BizGroupSettingSaveOp_6", "scmc-im-cal", new Object[0]);

        throw new KDBizException(msg);
    }

    /**
     * 设置类型，及判断业务对象重复性
     * 
     * @param dataEntity
     */
    private void setSrcTarType(DynamicObject dataEntity) {

        // Used for non-"A" groupings: every row is stamped with type "2", replacing any
        // source/target value.
        DynamicObjectCollection groupBillEntrys = dataEntity.getDynamicObjectCollection(KEY_GROUPBILLENTRY);
        Set<String> formids = new HashSet<>(16);

        for (DynamicObject groupBillEntry : groupBillEntrys) {

            groupBillEntry.set("type", "2");

            // 判断业务对象重复性
            if (!formids.add(groupBillEntry.getString("formid.id"))) {
                // “%s”业务对象重复，请检查。
                String msg = ResManager.loadKDString("“%s”业务对象重复，请检查。", "BizGroupSettingSaveOp_5", "scmc-im-cal",
                    new Object[0]);
                msg = String.format(msg, groupBillEntry.getString("formid.name"));

                throw new KDBizException(msg);
            }
        }

    }

    /**
     * 设置关系字段
     * 
     * @param dataEntity
     * @param entityTypeMap
     */
    private void setRelField(DynamicObject dataEntity, Map<String, MainEntityType> entityTypeMap,
        Map<String, String> formid2EntryKeyMap, Map<String, String> selectMap) {

        // Each relation entry row is one link between bills. Its column fieldkeyN names the field
        // on the N-th group bill row.
        DynamicObjectCollection groupbillEntry = dataEntity.getDynamicObjectCollection(KEY_GROUPBILLENTRY);
        DynamicObjectCollection relationEntry = dataEntity.getDynamicObjectCollection(KEY_RELATIONENTRY);

        int size = relationEntry.size();
        // At least one relation row is required before any select text is built.
        if (size == 0) {
            throw new KDBizException(
                ResManager.loadKDString("请维护关联关系。", "BizGroupSettingSaveOp_3", "scmc-im-cal", new Object[0]));

        }

        // 是否字符型字段
        List<Boolean> containTextList = new ArrayList<>(8);
        // One flag per relation row, all starting false and OR-ed across bills in the first pass.
        for (int i = 0; i < size; i++) {
            containTextList.add(false);
        }

        // 综合判断每个关联字段是否包含字符型
        for (int i = 0; i < groupbillEntry.size(); i++) {
            DynamicObject groupbill = groupbillEntry.get(i);
            String formid = groupbill.getString("formid.id");

            // 已删除的空行不计算
            if (StringUtils.isEmpty(formid)) {
                continue;
            }
            MainEntityType entityType = entityTypeMap.get(formid);

            for (int j = 0; j < size; j++) {
                String fieldkey = relationEntry.get(j).getString("fieldkey" + i);
                // Within a row that has a form, a blank column in any relation row stops the save,
                // so the second pass never meets a blank key for those rows.
                if (StringUtils.isEmpty(fieldkey)) {
                    throw new KDBizException(ResManager.loadKDString("请配置关联关系字段，或者删掉空白的关联关系行。", "BizGroupSettingSaveOp_4",
                        "scmc-im-cal", new Object[0]));
                }
                boolean isStrType = entityType.findProperty(fieldkey) instanceof TextProp;
                containTextList.set(j, containTextList.get(j) || isStrType);
            }
        }

        // Second pass: builds the query text per bill, now that each relation row's text flag is
        // final.
        for (int i = 0; i < groupbillEntry.size(); i++) {
            DynamicObject groupbill = groupbillEntry.get(i);

            String formid = groupbill.getString("formid.id");
            // 已删除的空行不计算
            if (StringUtils.isEmpty(formid)) {
                continue;
            }

            // The fixed aliased columns come first; relation fields follow in relation-row order.
            String selectField = getSelectFields(groupbill, formid2EntryKeyMap, selectMap);

            MainEntityType entityType = entityTypeMap.get(formid);
            String entryKey = formid2EntryKeyMap.get(formid);

            List<String> relfields = new ArrayList<>(16);
            List<String> selectFields = new ArrayList<>(8);
            List<String> text2LongFields = new ArrayList<>(8);

            selectFields.add(selectField);

            // 整理关联字段，及可能作为字符型字段的转换sql
            for (int j = 0; j < size; j++) {
                String fieldkey = relationEntry.get(j).getString("fieldkey" + i);

                // 已删除的空行不计算
                if (StringUtils.isNotEmpty(fieldkey)) {
                    // Resolves the field to its full path: header fields stay bare, entry fields
                    // get the entry name, and sub-entry fields get both names.
                    String fullFieldKey = getFullField(entryKey, fieldkey, entityType);
                    relfields.add(fullFieldKey);

                    // Only long and big int fields in a flagged relation row are cast to text;
                    // other types are selected as they are. text2long records which paths were
                    // cast.
                    if (containTextList.get(j) && (entityType.findProperty(fieldkey) instanceof BigIntProp
                        || entityType.findProperty(fieldkey) instanceof LongProp)) {
                        selectFields.add(String.format(TO_CHAR_FMT, fullFieldKey, fullFieldKey));
                        text2LongFields.add(fullFieldKey);
                    } else {
                        selectFields.add(fullFieldKey);
                    }
                }

            }

            // All three outputs are comma-joined in relation-row order, so relfield lines up
            // position by position across the bills.
            groupbill.set("relfield", String.join(",", relfields));
            // 拼接最终查询字段值
            groupbill.set("selfield", String.join(",", selectFields));
            groupbill.set("text2long", String.join(",", text2LongFields));
        }

    }

    /**
     * Returns a comma-separated select list of aliased columns: ids, the six select-map
     * expressions, the form id, the charge-off flag, the last-entry flag and profit center. Each
     * alias is prefixed with src_ or dest_. Example start: "id as dest_bizbillid,billentry.id as
     * dest_bizentryid,".
     */
    private String getSelectFields(DynamicObject groupbill, Map<String, String> formid2EntryKeyMap,
        Map<String, String> selectMap) {
        String formid = groupbill.getString("formid.id");
        String entryKey = formid2EntryKeyMap.get(formid);

        String type = groupbill.getString("type");
        String prefix = "src_";
        // Only type "1" gets dest_; source rows and any other value get src_.
        if (DEST_TYPE.equals(type)) {
            prefix = "dest_";
        }

        StringBuilder builder = new StringBuilder();
        // id as bizbillid
        builder.append("id as ");
        builder.append(prefix);
        builder.append("bizbillid,");
        // entry id as bizentryid
        builder.append(entryKey);
        builder.append(".id as ");
        builder.append(prefix);
        builder.append("bizentryid,");

        // billno
        builder.append(selectMap.get(formid + "#billno"));
        builder.append(" as ");
        builder.append(prefix);
        builder.append("billno,");

        // bookdate
        builder.append(selectMap.get(formid + "#bookdate"));
        builder.append(" as ");
        builder.append(prefix);
        builder.append("bookdate,");

        // bizdate
        builder.append(selectMap.get(formid + "#bizdate"));
        builder.append(" as ");
        builder.append(prefix);
        builder.append("bizdate,");

        // material
        builder.append(selectMap.get(formid + "#material"));
        builder.append(" as ");
        builder.append(prefix);
        builder.append("material,");

        // owner
        builder.append(selectMap.get(formid + "#owner"));
        builder.append(" as ");
        builder.append(prefix);
        builder.append("owner,");

        // baseqty
        builder.append(selectMap.get(formid + "#baseqty"));
        builder.append(" as ");
        builder.append(prefix);
        builder.append("baseqty,");

        // formid
        builder.append("'");
        builder.append(formid);
        builder.append("'");
        builder.append(" as ");
        builder.append(prefix);
        builder.append("formid,");

        // ischargeoffed
        builder.append("ischargeoffed as ");
        builder.append(prefix);
        builder.append("ischargeoffed,");

        // islastentry：调入单取分录的isovertrans，其余为'0'
        if ("im_transinbill".equals(formid)) {
            builder.append("billentry.isovertrans");
            builder.append(" as ");
            builder.append(prefix);
            builder.append("islastentry,");
        } else {
            builder.append("'0' as ");
            builder.append(prefix);
            builder.append("islastentry,");
        }

        // profitcenter
        builder.append(selectMap.get(formid + "#profitcenter"));
        builder.append(" as ");
        builder.append(prefix);
        builder.append("profitcenter");

        return builder.toString();
    }

    /**
     * Builds the full path from the property's parent type, looked up by the first segment of the
     * key. Example: a sub-entry field "qty" gives entryKey.subentryName.qty, while a field on
     * entry "billentry" gives billentry.qty.
     */
    private String getFullField(String entryKey, String fieldkey, MainEntityType mainEntityType) {

        IDataEntityProperty property = mainEntityType.findProperty(fieldkey.split("\\.")[0]);
        IDataEntityType parentType = property.getParent();
        StringBuilder fullField = new StringBuilder();

        // 子分录字段，多一层分录前缀
        if (parentType instanceof SubEntryType) {
            fullField.append(entryKey);
            fullField.append(".");
            fullField.append(parentType.getName());
            fullField.append(".");
            fullField.append(fieldkey);
        } else if (parentType instanceof EntryType) {
            fullField.append(parentType.getName());
            fullField.append(".");
            fullField.append(fieldkey);
        } else {
            // 表头
            fullField.append(fieldkey);
        }
        return fullField.toString();
    }
}
