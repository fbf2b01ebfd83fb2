package com.dalvolin.husubao.data;

import com.dalvolin.husubao.pb.Data;

/**
 * 月度报告
 */
public class MonthlyReport {


	public static final int MAX_SPARED_APPS = 3;


	/**
	 * 时间(年的部分)
	 */
	public final int year;

	/**
	 * 时间(月的部分)
	 */
	public final int month;

	/**
	 * 节省流量(字节)
	 */
	public final long spared;

	/**
	 * 各应用节省流量(列表的元素是SparedAppList.SparedApp对象)
	 */
	private final SparedAppList appSparedList;

	/**
	 * 取得各应用节省流量(列表的元素是SparedAppList.SparedApp对象)
	 * @return SparedAppList 对象
	 */
	public SparedAppList getAppSparedList() {
		return appSparedList;
	}


	/**
	 * 构造函数
	 *
	 * @param year 时间(年的部分)
	 * @param month 时间(月的部分)
	 * @param spared 节省流量(字节)
	 * @param appSparedList 各应用节省流量
	 */
	public MonthlyReport(int year, int month, long spared, SparedAppList appSparedList) {
		// The field is never null and holds at most MAX_SPARED_APPS entries. The caller's list is
		// sorted in place. Copying stops at the first entry with spared <= 0, so that check relies
		// on the sorted order and later entries are not examined.
		this.appSparedList = new SparedAppList(MAX_SPARED_APPS);
		this.year = year;
		this.month = month;
		this.spared = spared;
		if (appSparedList != null) {
			appSparedList.sort();
			int index = 0;
			for (SparedAppList.SparedApp spareApp : appSparedList) {
				if (spareApp.spared <= 0) {
					break;
				}
				this.appSparedList.add(spareApp);
				if (++index >= MAX_SPARED_APPS) {
					break;
				}
			}
		}
	}


	/**
	 * 获取月度报告摘要的文字表述
	 *
	 * @return 字符串
	 */
	public String getSummaryText() {
		return String.format("网速大师%d 月份共为您节省流量%s, 新的一月让网速大师继续保护您的流量。", this.month, formatFlow(spared));
	}


	/**
	 * 返回用于界面展示的流量值
	 *
	 * @param flow 流量，单位是字节
	 * @return 字符串
	 */
	public static String formatFlow(long flow) {
		// Uses binary units. For example, 1023 gives "1023b", 1536 gives "1.50K" and 3145728 gives
		// "3.00M". There is no unit above M.
		final long K = 1024;
		if (flow < K) {
			return String.format("%db", flow);
		}
		final long M = K * K;
		if (flow < M) {
			return String.format("%.02fK", flow / (float)K);
		}
		return String.format("%.02fM", flow / (float)M);
	}


	/**
	 * 由 ProtoBuffer 生成 MonthlyReport 对象
	 *
	 * @param s 由 ProtoBuffer 所表达的数据
	 * @return MonthlyReport 对象，或者 null
	 */
	public static MonthlyReport fromProto(Data.LastMonthReport s) {
		// A null input gives null. If the app list is missing, the report gets an empty list.
		if (s != null) {
			final int y = s.getYear();
			final int m = s.getMonth();
			final long sp = s.getSpared();
			SparedAppList appList = null;
			if (s.hasAppSparedList()) {
				appList = SparedAppList.fromProto(s.getAppSparedList());
			}
			return new MonthlyReport(y, m, sp, appList);
		}
		return null;
	}


	/**
	 * 把自身填写到 Builder 中
	 *
	 * @param builder 目标 Builder
	 */
	public void writeToBuilder(Data.LastMonthReport.Builder builder) {
		builder.setYear(year);
		builder.setMonth(month);
		builder.setSpared(spared);
		// The field is never null. An empty list leaves the sub-message unset.
		if (this.appSparedList != null && !this.appSparedList.isEmpty()) {
			this.appSparedList.writeToBuilder(builder.getAppSparedListBuilder());
		}
	}

}
