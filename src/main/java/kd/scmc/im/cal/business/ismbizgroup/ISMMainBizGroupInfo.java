/*
 * Extends a group entry with its counterpart entries, keyed by entry id so that a repeated
 * counterpart replaces the earlier one.
 */
package kd.scmc.im.cal.business.ismbizgroup;

import java.util.HashMap;
import java.util.Map;

/**
 * 业务分组主信息
 *
 */
public class ISMMainBizGroupInfo extends ISMBizGroupInfo {

	// 关联组信息
	private Map<Long, ISMBizGroupInfo> cpInfos = new HashMap<>();

	public ISMMainBizGroupInfo(String entity, long billId, long entryId) {
		super(entity, billId, entryId);
	}

	public void addCpInfo(ISMBizGroupInfo cpInfo) {
		cpInfos.put(cpInfo.getEntryId(), cpInfo);
	}

	public void addCpInfo(String entity, long targetBillId, long targetEntryId) {
		addCpInfo(new ISMBizGroupInfo(entity, targetBillId, targetEntryId));
	}

	/**
	 * @return the cpInfos
	 */
	public Map<Long, ISMBizGroupInfo> getCpInfos() {
		return cpInfos;
	}

	/**
	 * True once any counterpart was added; buildGroupInfos keeps a pending entry only when this
	 * holds.
	 */
	public boolean isGrouped() {
		return cpInfos.size() > 0;
	}

}
