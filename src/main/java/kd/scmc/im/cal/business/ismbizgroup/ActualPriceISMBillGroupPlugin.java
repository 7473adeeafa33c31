/*
 * Builds business-group records (im_bgrecord) that pair sales outbound entries with purchase
 * inbound entries through settlement price detail rows. createGroupRecord picks the source side
 * from isByDestBill. buildGroupInfos maps each source entry to its counterpart entries, and
 * handleSingleGen resolves rows that lack a counterpart through settlement logs. buildDataInfos
 * then loads entry data for both sides, and createEntryInfos and createEntry turn each group into
 * record entries. A group is dropped unless its source row and every counterpart row were loaded,
 * and the records are returned without being saved here.
 */
package kd.scmc.im.cal.business.ismbizgroup;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.sdk.scmc.im.extpoint.IInvGroupBillExpand;

import org.apache.commons.lang.StringUtils;

/**
 *
 * 通过结算价格明细生成业务分组记录
 *
 */
public class ActualPriceISMBillGroupPlugin implements IInvGroupBillExpand {

	public static final Log log = LogFactory.getLog(ActualPriceISMBillGroupPlugin.class);

	/**
	 * Columns read from ism_settlepricedetail; groupnumber, groupseq, supply and demand also form
	 * the lookup key built by buildPriceTableKey.
	 */
	private static final String PRICE_TABLE_SELECT_FIELD = "id,"
			+ " srcid,"// 源单id
			+ " settlepricesrc,"// 结算价格来源
			+ "supplierentryid,"// 供货方分录
			+ " demandentryid,"// 需求方分录
			+ " supplybillid,"// 供货方单
			+ " demandbillid,"// 需求方单
			+ " supplytype,"
			+ " demandtype,"
			+ "supply,"
			+ " demand,"
			+ "groupnumber,"// 组号
			+ " groupseq,"// 组内序号
			+ " pricetype";// 价格类型 0应收 1应付

	/**
	 * Columns read from ism_settlelog in handleSingleGen, where sourceid gives the counterpart's
	 * source bill ids.
	 */
	private static final String SETTLE_LOG_SELECT_FIELDS = "id," + " sourceid,"
			+ " sourcetype,entryentity.settlebillid as settlebillid,entryentity.groupnumber as groupnumber";

	/**
	 * Both bill queries select the same aliases so createEntry can read either kind of row by one
	 * set of names; billentry.id keys each row in the entry map.
	 */
	private static final String PURINBILL_SELECT_FIELDS = "id," + " billno," + " bookdate," + " biztime,"
			+ " ischargeoffed," + "billentry.id," + " billentry.materialmasterid as material,"
			+ " billentry.owner as owner," + "billentry.outowner as outowner,"
			+ "billentry.baseqty as baseqty," + "billentry.profitcenter as profitcenter";// 利润中心

	/**
	 * createEntry reads owner from purchase rows but outowner from sales rows, so both fields must
	 * stay selected here.
	 */
	private static final String SALOUTBILL_SELECT_FIELDS = "id," + " billno," + " bookdate," + " biztime,"
			+ " ischargeoffed," + "billentry.id," + " billentry.materialmasterid as material,"
			+ " billentry.owner as owner," + "billentry.outowner as outowner,"
			+ "billentry.baseqty as baseqty," + "billentry.profitcenter as profitcenter";

	/**
	 * Returns one im_bgrecord per source entry that has at least one counterpart and whose rows
	 * were all loaded; returns an empty set when no settlement data links the given bills.
	 */
	@Override
	public Set<DynamicObject> createGroupRecord(Set<Long> bizBillIds, List<QFilter> findQFilters, boolean isByDestBill) {
		String sourceEntity = "im_saloutbill";
		String targetEntity = "im_purinbill";
		// By default sales outbound is the source and purchase inbound the target; isByDestBill
		// swaps them, so bizBillIds must hold ids of the source entity.
		if (isByDestBill) {
			sourceEntity = "im_purinbill";
			targetEntity = "im_saloutbill";
		}
		Map<Long, ISMMainBizGroupInfo> mapInfo = buildGroupInfos(bizBillIds, sourceEntity, targetEntity);
		if (mapInfo.isEmpty()) {
			return Collections.emptySet();
		}
		// An empty map here, from either bill query returning nothing, makes every group fail in
		// createEntryInfos, so no records are returned.
		Map<Long, DynamicObject> entryIdToBill = buildDataInfos(mapInfo, findQFilters, isByDestBill);
		Set<DynamicObject> groupRecords = new HashSet<>(16);
		for (ISMMainBizGroupInfo info : mapInfo.values()) {
			DynamicObject groupRecord = BusinessDataServiceHelper.newDynamicObject("im_bgrecord");
			DynamicObjectCollection entryentity = groupRecord.getDynamicObjectCollection("entryentity");
			// The account type comes from the price types gathered for this source entry; for
			// example, rows with pricetype 0 and 1 give ",A,C,".
			groupRecord.set("mulaccounttype", transAcctType(info.getPriceType()));
			// Settings and timestamps are set only for complete groups; an incomplete record is
			// discarded, though entries may already have been added to it.
			if (createEntryInfos(entryIdToBill, info, entryentity)) {
				groupRecord.set("bgsetting", getSettingId());
				groupRecord.set("createtime", TimeServiceHelper.now());
				groupRecord.set("updatetime", TimeServiceHelper.now());
				groupRecords.add(groupRecord);
			}
		}
		return groupRecords;
	}

	/**
	 * 0 应收 1 应付
	 * 应收为A 应付为C
	 * @param priceType
	 * @return
	 */
	private String transAcctType(Set<String> priceType) {
		// Works on the distinct price types: {"0"} gives ",A,", {"1"} gives ",C,", any two values
		// give ",A,C,", and an empty set or another single value gives an empty string.
		if (priceType.size() == 1) {
			if (priceType.contains("0")) {
				return ",A,";
			}else if (priceType.contains("1")) {
				return ",C,";
			}
		}else if (priceType.size() == 2) {// 应收、应付都有
			return ",A,C,";
		}
		return "";
	}

	/**
	 * 创建分录信息
	 *
	 * @param entryIdToBill
	 * @param info
	 * @param entryentity
	 * @return 是否构建完整
	 */
	private boolean createEntryInfos(Map<Long, DynamicObject> entryIdToBill, ISMMainBizGroupInfo info,
			DynamicObjectCollection entryentity) {
		// The source entry is written first, then one entry per counterpart; a missing row
		// anywhere returns false, leaving the entries already added in the collection.
		DynamicObject mainEntryObj = entryIdToBill.get(info.getEntryId());
		if (mainEntryObj == null) {
			return false;
		}
		// 创建主分录信息
		createEntry(entryentity, info, mainEntryObj);
		Map<Long, ISMBizGroupInfo> cpInfos = info.getCpInfos();
		for (ISMBizGroupInfo groupInfo : cpInfos.values()) {
			DynamicObject cpEntryObj = entryIdToBill.get(groupInfo.getEntryId());
			if (cpEntryObj == null) {
				return false;
			}
			createEntry(entryentity, groupInfo, cpEntryObj);
		}
		return true;
	}

	/**
	 * 填充字段信息
	 *
	 * @param entryentity
	 * @param info
	 * @param mainEntryObj
	 */
	private void createEntry(DynamicObjectCollection entryentity, ISMBizGroupInfo info, DynamicObject mainEntryObj) {
		// Type is "1" for purchase inbound and "0" for sales outbound; an entity of neither kind
		// gets no type or owner but still gets the common fields below.
		DynamicObject entry = entryentity.addNew();
		// 组内关联的上下游一定是采购与销售
		// 关联组装形式总是为上游为销售，下游为采购
		String entity = info.getEntity();
		if ("im_purinbill".equals(entity)) {
			// 采购入库单为基础
			entry.set("type", "1");
			entry.set("owner", mainEntryObj.get("owner"));
		} else if ("im_saloutbill".equals(entity)) {
			// 销售出库单为基础
			((DynamicObject) entry.getParent()).set("groupvalue", mainEntryObj.get("billentry.id"));
			entry.set("type", "0");
			entry.set("owner", mainEntryObj.get("outowner"));
		}
		entry.set("formid", entity);
		entry.set("bizbillid", mainEntryObj.get("id"));
		entry.set("billno", mainEntryObj.get("billno"));
		entry.set("bizentryid", mainEntryObj.get("billentry.id"));
		entry.set("bookdate", mainEntryObj.get("bookdate"));
		entry.set("bizdate", mainEntryObj.get("biztime"));
		entry.set("material", mainEntryObj.get("material"));
		entry.set("baseqty", mainEntryObj.get("baseqty"));
		entry.set("profitcenter", mainEntryObj.get("profitcenter"));
		entry.set("islastentry", Boolean.FALSE);
		entry.set("ischargeoffed", mainEntryObj.get("ischargeoffed"));
		entry.set("isdel", Boolean.FALSE);
	}

	/**
	 * 构造分录ID查询信息,按照单据分组区分
	 *
	 * @param mapInfo
	 * @return
	 */
	private Map<Long, DynamicObject> buildDataInfos(Map<Long, ISMMainBizGroupInfo> mapInfo,
			List<QFilter> findQFilters, boolean isByDestBill) {
		// Collects bill ids per entity for both sides of every group; the entry-id sets are
		// filled, but only their bill-id keys are used in the queries below.
		Map<String, Map<Long, Set<Long>>> billInfos = new HashMap<>(16);
		billInfos.put("im_purinbill", new HashMap<>(16));
		billInfos.put("im_saloutbill", new HashMap<>(16));
		for (ISMMainBizGroupInfo groupInfo : mapInfo.values()) {
			Map<Long, Set<Long>> idToEntryId = billInfos.get(groupInfo.getEntity());
			if (idToEntryId != null) {
				mapGetSetValue(idToEntryId, groupInfo.getBillId()).add(groupInfo.getEntryId());
			}
			Map<Long, ISMBizGroupInfo> cpInfos = groupInfo.getCpInfos();
			for (ISMBizGroupInfo cpGroupInfo : cpInfos.values()) {
				Map<Long, Set<Long>> cpIdToEntryId = billInfos.get(cpGroupInfo.getEntity());
				if (idToEntryId != null) {
					mapGetSetValue(cpIdToEntryId, cpGroupInfo.getBillId()).add(cpGroupInfo.getEntryId());
				}
			}
		}
		Map<Long, DynamicObject> result = new HashMap<>();
		Map<Long, Set<Long>> purInBillParams = billInfos.get("im_purinbill");
		QFilter purInBillFilter = new QFilter("id", "in", purInBillParams.keySet());
		// findQFilters narrow only the target side: purchase inbound when sales outbound is the
		// source, and sales outbound otherwise.
		if (!isByDestBill && findQFilters != null) {
			// 因为生成分组信息的时候，没有采购入库或者销售出库的分录信息，所以此处做二次过滤
			for (QFilter filter : findQFilters) {
				purInBillFilter.and(filter);
			}
		}
		// Rows come back per bill entry, so each is stored under billentry.id; both entities share
		// this map, which relies on entry ids not colliding across them.
		DynamicObjectCollection allPurInDatas = QueryServiceHelper.query("im_purinbill",
				PURINBILL_SELECT_FIELDS, purInBillFilter.toArray());
		if (!allPurInDatas.isEmpty()) {
			for (DynamicObject allData : allPurInDatas) {
				long entryId = allData.getLong("billentry.id");
				result.put(entryId, allData);
			}
		}else {
			// If either side returns no rows, the whole result is discarded, not only that side.
			log.info("未查询到采购入库单据信息：" + purInBillFilter);
			return Collections.emptyMap();
		}
		Map<Long, Set<Long>> salOutBillParams = billInfos.get("im_saloutbill");
		QFilter salOutBillFilter = new QFilter("id", "in", salOutBillParams.keySet());
		if (isByDestBill && findQFilters != null) {
			for (QFilter filter : findQFilters) {
				salOutBillFilter.and(filter);
			}
		}
		DynamicObjectCollection allSalOutDatas = QueryServiceHelper.query("im_saloutbill",
				SALOUTBILL_SELECT_FIELDS, salOutBillFilter.toArray());
		if (!allSalOutDatas.isEmpty()) {
			for (DynamicObject allData : allSalOutDatas) {
				long entryId = allData.getLong("billentry.id");
				result.put(entryId, allData);
			}
		}else {
			log.info("未查询到销售出库单据信息：" + salOutBillFilter);
			return Collections.emptyMap();
		}
		return result;
	}

	/**
	 * 将结算价格表按照需求单保存，构建价格表与组内信息对应
	 * （组号-组内序号-供货方-需求方）
	 *
	 * @param bizBillIds
	 * @param sourceEntity
	 * @param targetEntity
	 * @return
	 */
	private Map<Long, ISMMainBizGroupInfo> buildGroupInfos(Set<Long> bizBillIds, String sourceEntity,
			String targetEntity) {
		Set<Long> srcBillIds = new HashSet<>(16);
		Set<Long> srcEntryIds = new HashSet<>(16);
		// Reads each passed entry's link to its source bill; entries with a zero source bill id or
		// source entry id are ignored.
		QFilter[] filter = new QFilter("id", "in", bizBillIds).toArray();
		DynamicObjectCollection queryResults = QueryServiceHelper.query(sourceEntity,
				"id, billentry.id, billentry.srcbillentity, billentry.srcbillid, billentry.srcbillentryid",
				filter);
		for (DynamicObject row : queryResults) {
			long srcId = row.getLong("billentry.srcbillid");
			long srcEntryId = row.getLong("billentry.srcbillentryid");
			if (srcEntryId == 0 || srcId == 0) {
				continue;
			}
			srcBillIds.add(srcId);
			srcEntryIds.add(srcEntryId);
		}
		if (srcBillIds.isEmpty() || srcEntryIds.isEmpty()) {
			return Collections.emptyMap();
		}
		Map<Long, ISMMainBizGroupInfo> groupedMap = new HashMap<>(16);
		Map<Long, ISMMainBizGroupInfo> unGroupedMap = new HashMap<>(16);
		// 结算价格表只取实际价来源的数据
		DynamicObjectCollection priceTables = QueryServiceHelper.query("ism_settlepricedetail",
				PRICE_TABLE_SELECT_FIELD,
				new QFilter("srcid", "in", srcBillIds).and("srcentryid", "in", srcEntryIds)
						.and("settlepricesrc", "=", "acp").toArray());
		Set<String> groupNums = new HashSet<>(16);
		for (DynamicObject priceTable : priceTables) {
			// 价格类型，0应收、1应付
			String priceType = priceTable.getString("pricetype");
			long supplierEntryId = priceTable.getLong("supplierentryid");
			long demandEntryId = priceTable.getLong("demandentryid");
			long supplierBillId = priceTable.getLong("supplybillid");
			long demandBillId = priceTable.getLong("demandbillid");
			String supplierEntity = priceTable.getString("supplytype");
			String demandEntity = priceTable.getString("demandtype");
			if (supplierEntryId == 0 && demandEntryId == 0) {
				// 需求方与供给方都没有，不予处理
				continue;
			}
			long billId = 0;
			long entryId = 0;
			long targetBillId = 0;
			long targetEntryId = 0;
			// For a purchase source, the entry is on the demand side and the counterpart on the
			// supply side, and a blank supplytype is still accepted; a sales source uses the
			// opposite sides.
			if ("im_purinbill".equals(sourceEntity)) {
				if (StringUtils.isNotEmpty(supplierEntity) && !"im_saloutbill".equals(supplierEntity)) {
					// 只处理上游为销售出库单的
					continue;
				}
				entryId = demandEntryId;
				billId = demandBillId;
				targetBillId = supplierBillId;
				targetEntryId = supplierEntryId;
			}else if ("im_saloutbill".equals(sourceEntity)) {
				if (StringUtils.isNotEmpty(demandEntity) && !"im_purinbill".equals(demandEntity)) {
					// 只处理下游为采购入库单的
					continue;
				}
				entryId = supplierEntryId;
				billId = supplierBillId;
				targetBillId = demandBillId;
				targetEntryId = demandEntryId;
			}
			// Rows whose own side is empty or belongs to a bill not passed in are skipped.
			if (entryId == 0 || !bizBillIds.contains(billId)) {
				// 只处理本次传入的单据
				continue;
			}
			// A row with no counterpart entry keeps its group number and lookup key so
			// handleSingleGen can find the counterpart later; for example, groupnumber G1,
			// groupseq 2, supply 100 and demand 200 give the key G1_2_100_200.
			if (targetEntryId == 0) {
				// 无对方分录，暂存后按组号查找关联
				// 获取分组号
				String groupnumber = priceTable.getString("groupnumber");
				groupNums.add(groupnumber);
				ISMMainBizGroupInfo bizGroupInfo = unGroupedMap.get(entryId);
				if (bizGroupInfo == null) {
					bizGroupInfo = new ISMMainBizGroupInfo(sourceEntity, billId, entryId);
					unGroupedMap.put(entryId, bizGroupInfo);
				}
				bizGroupInfo.addPriceType(priceType);
				bizGroupInfo.addGroupInfo(buildPriceTableKey(priceTable));
			} else {
				// Every row for an entry adds its counterpart and its price type.
				ISMMainBizGroupInfo main = groupedMap.get(entryId);
				if (main == null) {
					main = new ISMMainBizGroupInfo(sourceEntity, billId, entryId);
					groupedMap.put(entryId, main);
				}
				main.addCpInfo(targetEntity, targetBillId, targetEntryId);
				main.addPriceType(priceType);
			}
		}
		// Only pending entries that gained at least one counterpart join the result; the rest are
		// dropped.
		if (!unGroupedMap.isEmpty()) {
			handleSingleGen(sourceEntity, unGroupedMap, groupNums);
			for (ISMMainBizGroupInfo groupInfo : unGroupedMap.values()) {
				if (groupInfo.isGrouped()) {
					groupedMap.put(groupInfo.getEntryId(), groupInfo);
				}
			}
		}
		return groupedMap;
	}

	/**
	 * 处理待关联的单子，查找结算价格关联表
	 *
	 * @param sourceEntity
	 * @param infos
	 * @param groupNums
	 */
	public void handleSingleGen(String sourceEntity, Map<Long, ISMMainBizGroupInfo> infos, Set<String> groupNums) {
		if (infos.isEmpty()) {
			return;
		}
		String settleBillType = null;
		String relationType = null;
		// The counterpart settles with the opposite bill type, and relationType picks the log
		// entries of that side: demand for a sales source, supplier for a purchase source.
		if ("im_saloutbill".equals(sourceEntity)) {
			settleBillType = "im_purinbill";
			relationType = "demand";
		} else if ("im_purinbill".equals(sourceEntity)) {
			settleBillType = "im_saloutbill";
			relationType = "supplier";
		} else {
			return;
		}
		// Finds settlement logs with createstatus E or A whose entries carry any of the pending
		// group numbers.
		DynamicObjectCollection coupleSettleLogs = QueryServiceHelper.query("ism_settlelog", SETTLE_LOG_SELECT_FIELDS,
				new QFilter("entryentity.groupnumber", "in", groupNums)
						.and("entryentity.relationtype", "=", relationType)
						.and("entryentity.settlebilltype", "=", settleBillType)
						.and("createstatus", "in", new String[] { "E", "A" }).toArray());
		if (coupleSettleLogs.isEmpty()) {
			return;
		}
		Set<Long> cpSrcIds = new HashSet<>(16);
		// Each log's sourceid is used as a source bill id when reading the counterpart's price
		// rows.
		for (DynamicObject coupleSettleLog : coupleSettleLogs) {
			// 获取另一方的原始单据ID
			cpSrcIds.add(coupleSettleLog.getLong("sourceid"));
		}
		// This lookup has no settlepricesrc filter; rows are indexed by the same key stored on the
		// pending infos, and a later row overwrites an earlier one with the same key.
		DynamicObjectCollection priceTables = QueryServiceHelper.query("ism_settlepricedetail",
				PRICE_TABLE_SELECT_FIELD, new QFilter("srcid", "in", cpSrcIds).toArray());
		Map<String, DynamicObject> groupKeyToEntry = new HashMap<>(16);
		for (DynamicObject priceTable : priceTables) {
			String key = buildPriceTableKey(priceTable);
			groupKeyToEntry.put(key, priceTable);
		}

		for (Map.Entry<Long, ISMMainBizGroupInfo> entryIdInfoEntry : infos.entrySet()) {
			ISMMainBizGroupInfo info = entryIdInfoEntry.getValue();
			Set<String> groupInfos = info.getGroupInfos();
			for (String groupInfo : groupInfos) {
				DynamicObject priceTable = groupKeyToEntry.get(groupInfo);
				if (priceTable == null) {
					continue;
				}
				String entity = null;
				long billId = 0;
				long entryId = 0;
				// The counterpart is taken from the matched row's opposite side, and only when
				// that side names the expected bill type.
				if ("im_saloutbill".equals(sourceEntity)) {
					// 源单为销售出库单时，查各个采购入库单
					entity = priceTable.getString("demandtype");
					if ("im_purinbill".equals(entity)) {
						billId = priceTable.getLong("demandbillid");
						entryId = priceTable.getLong("demandentryid");
					}
				} else if ("im_purinbill".equals(sourceEntity)) {
					// 源单为采购入库单时,查销售出库单
					entity = priceTable.getString("supplytype");
					if ("im_saloutbill".equals(entity)) {
						billId = priceTable.getLong("supplybillid");
						entryId = priceTable.getLong("supplierentryid");
					}
				}
				if (billId == 0 || entryId == 0) {
					continue;// 分录未找到或者未能判断另一方单据实体的,不考虑导入
				}
				info.addCpInfo(entity, billId, entryId);
			}
		}
	}

	/**
	 * Joins groupnumber, groupseq, supply and demand with underscores; a null groupnumber is
	 * appended as the text "null".
	 */
	private String buildPriceTableKey(DynamicObject priceTable) {
		StringBuilder keyBuilder = new StringBuilder();
		keyBuilder.append(priceTable.getString("groupnumber")).append("_")
				.append(priceTable.getLong("groupseq")).append("_").append(priceTable.getLong("supply"))
				.append("_").append(priceTable.getLong("demand"));
		return keyBuilder.toString();
	}

	/**
	 * Returns a fixed id that createGroupRecord writes into the bgsetting field of every record.
	 */
	@Override
	public Long getSettingId() {
		return 2276807781145259008L;
	}

	/**
	 * Returns the set stored under key, first inserting an empty one when it is absent, so callers
	 * can add to the result directly.
	 */
	private static <K, V> Set<V> mapGetSetValue(Map<K, Set<V>> map, K key) {
		Set<V> value = map.get(key);
		if (value == null) {
			value = new HashSet<>(16);
			map.put(key, value);
		}
		return value;
	}

}
