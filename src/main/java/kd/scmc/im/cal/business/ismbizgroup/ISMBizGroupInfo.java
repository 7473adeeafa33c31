/*
 * Holds one bill entry in a business group: its entity, bill id and entry id, plus the price types
 * and price-row lookup keys gathered for it. Both sets start empty, are filled through the add
 * methods, and the getters return the live sets rather than copies.
 */
package kd.scmc.im.cal.business.ismbizgroup;

import java.util.HashSet;
import java.util.Set;

public class ISMBizGroupInfo {

	// 实体
	private String entity;
	// 单据Id
	private long billId;
	// 分录Id
	private long entryId;

	// 应收或应付 0 应收 1 应付
	private Set<String> priceType = new HashSet<>();

	// 价格来源信息
	private Set<String> groupInfos = new HashSet<>();

	public ISMBizGroupInfo(String entity, long billId, long entryId) {
		this.entity = entity;
		this.billId = billId;
		this.entryId = entryId;
	}

	/**
	 * @return the billId
	 */
	public long getBillId() {
		return billId;
	}

	/**
	 * @return the entryId
	 */
	public long getEntryId() {
		return entryId;
	}

	public void addGroupInfo(String groupInfo) {
		this.groupInfos.add(groupInfo);
	}

	/**
	 * @return the groupInfos
	 */
	public Set<String> getGroupInfos() {
		return groupInfos;
	}

	/**
	 * @return the entity
	 */
	public String getEntity() {
		return entity;
	}
	
	public void addPriceType(String priceType) {
		this.priceType.add(priceType);
	}
	
	public Set<String> getPriceType() {
		return priceType;
	}

}
