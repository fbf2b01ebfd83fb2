/*
 * Holds three rule lists (app, game and node entries) and one version number per list, all read
 * from and written back to a Data.InitData protobuf message. load() tries loadFromFile, then
 * loadFromBytes on the asset copy, and each path ends in loadFromProto, which fills the lists and
 * versions. toProto walks the lists' rule maps back into a message, and saveToFile writes that
 * message's bytes, so the two directions must stay symmetric.
 */
package com.dalvolin.husubao.data;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.FileUtils;

/**
 * 默认加载数据.
 * 
 * 先从数据文件 config.res 加载, 失败时从同名资源文件加载并保存到数据文件
 * 
 */
public class DefaultData {
	SupportRuleList gameInfos = new SupportRuleList(
			new ItemFactory.SupportGameEntryFactory());
	SupportRuleList appInfos = new SupportRuleList(
			new ItemFactory.GameDataItemFactory());
	SupportRuleList nodeInfos = new SupportRuleList(
			new ItemFactory.NetworkDataItemFactory());
	/**
	 * Version numbers of the three lists; loadFromProto overwrites them and toProto writes them
	 * back.
	 */
	long gamever;
	long appver;
	long nodever;

	public static DefaultData load() {
		DefaultData defaultData = new DefaultData();
		String fullpath = FileUtils.buildFullpathWithDataFile("config.res");
		// A missing file and a corrupt file both end up as false here, because loadFromBytes
		// rejects a null buffer as well as bytes that do not parse.
		boolean loaded = defaultData.loadFromFile(fullpath);
		if (!loaded) {
			byte[] assetData = FileUtils.getAssetContext(AppContext
					.getInstance().getContext(), "config.res");
			loaded = defaultData.loadFromBytes(assetData);
			if (loaded) {
				// The boolean result is not checked; if the file is not written, the next load()
				// falls back to the asset again.
				defaultData.saveToFile(fullpath);
			} else {
				// Callers get null, not an empty instance, when neither source parses.
				defaultData = null;
			}
		}
		return defaultData;
	}

	/**
	 * Private, so instances come only from load() and always start with empty lists before
	 * parsing.
	 */
	private DefaultData() {
	}

	/**
	 * @return the gameinfo
	 */
	public SupportRuleList getGameInfos() {
		return gameInfos;
	}

	/**
	 * @param gameInfos
	 *            the gameinfo to set
	 */
	public void setGameInfos(SupportRuleList gameInfos) {
		this.gameInfos = gameInfos;
	}

	/**
	 * @return the appinfo
	 */
	public SupportRuleList getAppInfos() {
		return appInfos;
	}

	/**
	 * @param appInfos
	 *            the appinfo to set
	 */
	public void setAppInfos(SupportRuleList appInfos) {
		this.appInfos = appInfos;
	}

	/**
	 * @return the nodeinfo
	 */
	public SupportRuleList getNodeInfos() {
		return nodeInfos;
	}

	/**
	 * @param nodeInfos
	 *            the nodeinfo to set
	 */
	public void setNodeInfos(SupportRuleList nodeInfos) {
		this.nodeInfos = nodeInfos;
	}

	/**
	 * @return the gamever
	 */
	public long getGamever() {
		return gamever;
	}

	/**
	 * @param gamever
	 *            the gamever to set
	 */
	public void setGamever(long gamever) {
		this.gamever = gamever;
	}

	/**
	 * @return the appver
	 */
	public long getAppver() {
		return appver;
	}

	/**
	 * @param appver
	 *            the appver to set
	 */
	public void setAppver(long appver) {
		this.appver = appver;
	}

	/**
	 * @return the nodever
	 */
	public long getNodever() {
		return nodever;
	}

	/**
	 * @param nodever
	 *            the nodever to set
	 */
	public void setNodever(long nodever) {
		this.nodever = nodever;
	}

	/**
	 * Returns false for a null buffer or bytes that are not a valid InitData; the parse error is
	 * printed, not thrown, and no list is touched in that case.
	 */
	public boolean loadFromBytes(byte[] buff) {
		if (buff != null) {
			try {
				Data.InitData data = Data.InitData.parseFrom(buff);
				loadFromProto(data);
				return true;
			} catch (InvalidProtocolBufferException e) {
				e.printStackTrace();
			}
		}
		return false;
	}

	public boolean loadFromFile(String filepath) {
		byte[] buff = FileUtils.read(filepath);
		return loadFromBytes(buff);
	}

	public boolean saveToFile(String fullpath) {
		return FileUtils.write(fullpath, toProto().toByteArray());
	}

	/**
	 * Adds into the current lists rather than replacing them, so calling it on an already filled
	 * instance merges both sets through addRule, while the three versions are simply overwritten.
	 */
	public void loadFromProto(Data.InitData data) {
		for (int i = 0; i < data.getAppinfoCount(); ++i) {
			SupportAppEntry entry = new SupportAppEntry();
			entry.fromProto(data.getAppinfo(i));
			appInfos.addRule(entry);
		}
		for (int i = 0; i < data.getGameinfoCount(); ++i) {
			SupportGameEntry entry = new SupportGameEntry();
			entry.fromProto(data.getGameinfo(i));

			gameInfos.addRule(entry);
		}

		for (int i = 0; i < data.getNodeinfoCount(); ++i) {
			Data.NodeInfo item = data.getNodeinfo(i);
			NodeInfo entry = new NodeInfo();
			entry.fromProto(item);

			nodeInfos.addRule(entry);
		}

		// Versions are copied last; a message without them leaves each at the protobuf default of
		// zero.
		nodever = data.getNodever();
		gamever = data.getGamever();
		appver = data.getAppver();

	}

	/**
	 * Casts each rule to its concrete entry type, so a list holding any other DataItem type
	 * throws ClassCastException.
	 */
	public Data.InitData toProto() {
		Data.InitData.Builder builder = Data.InitData.newBuilder();
		for (SupportRuleList.DataItem item : this.appInfos.getRuleMap().values()) {
			SupportAppEntry entry = (SupportAppEntry) item;
			builder.addAppinfo(entry.toProto());
		}

		for (SupportRuleList.DataItem item : this.gameInfos.getRuleMap().values()) {
			SupportGameEntry entry = (SupportGameEntry) item;
			builder.addGameinfo(entry.toProto());
		}

		for (SupportRuleList.DataItem item : this.nodeInfos.getRuleMap().values()) {
			NodeInfo entry = (NodeInfo) item;
			builder.addNodeinfo(entry.toProto());
		}
		// The cast keeps only the low 32 bits of each version, so for example 4294967297 is
		// written as 1.
		builder.setNodever((int) nodever);
		builder.setGamever((int) gamever);
		builder.setAppver((int) appver);
		return builder.build();
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("DefaultData [gameinfo=");
		builder.append(this.gameInfos);
		builder.append(", appinfo=");
		builder.append(this.appInfos);
		builder.append(", nodeinfo=");
		builder.append(this.nodeInfos);
		builder.append(", gamever=");
		builder.append(this.gamever);
		builder.append(", appver=");
		builder.append(this.appver);
		builder.append(", nodever=");
		builder.append(this.nodever);
		builder.append("]");
		return builder.toString();
	}

}
