/*
 * Supplies fresh SupportRuleList.DataItem instances: each factory builds one concrete item type
 * and returns a new object on every call.
 */
package com.dalvolin.husubao.data;

/**
 * Item工厂接口
 *
 */
public interface ItemFactory
{

	/**
	 * 新建一个Item
	 * @return Item
	 */
	public SupportRuleList.DataItem createItem();

	public static class NetworkDataItemFactory implements ItemFactory
	{

		@Override
		public SupportRuleList.DataItem createItem()
		{
			return new NodeInfo();
		}

	}

	/**
	 * Produces SupportAppEntry, not SupportGameEntry; SupportGameEntry comes from
	 * SupportGameEntryFactory.
	 */
	public static class GameDataItemFactory implements ItemFactory
	{

		@Override
		public SupportRuleList.DataItem createItem()
		{
			return new SupportAppEntry();
		}

	}

	public static class SupportGameEntryFactory implements ItemFactory
	{

		@Override
		public SupportRuleList.DataItem createItem()
		{
			return new SupportGameEntry();
		}

	}

}
