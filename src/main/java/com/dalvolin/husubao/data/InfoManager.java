/*
 * Keeps a single, in-memory map of information entries keyed by UUID, mirrored to a protobuf file
 * and watched through Observable. Every change goes through notifyChanged, which marks the data
 * dirty, saves to file at once and notifies observers. The async methods post messages to a
 * Handler, so the same add or remove runs later on the thread whose Looper that Handler is bound
 * to.
 */
package com.dalvolin.husubao.data;

import android.os.Handler;
import android.os.Message;

import com.google.protobuf.InvalidProtocolBufferException;
import com.dalvolin.husubao.pb.Data;
import com.dalvolin.husubao.utils.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.UUID;

/**
 * 资讯管理器
 */
public class InfoManager extends Observable {

	/**
	 * Routes posted messages back to the owner's synchronous methods; the boolean results of those
	 * methods are dropped.
	 */
	private static class MessageHandler extends Handler {
		public static final int MSG_ADD_INFO = 1;
		public static final int MSG_ADD_INFOS = 2;
		public static final int MSG_REMOVE_INFO = 3;

		private final InfoManager owner;

		public MessageHandler(InfoManager owner) {
			this.owner = owner;
		}

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case MSG_ADD_INFO:
					this.owner.addInfo((InformationData) msg.obj);
					break;
				case MSG_ADD_INFOS:
					this.owner.addInfos(((InfoListHolder) msg.obj).infos);
					break;
				case MSG_REMOVE_INFO:
					this.owner.removeInfo((UUID) msg.obj);
					break;
			}
		}
	}

	private static class InfoListHolder {
		public final Iterable<InformationData> infos;

		public InfoListHolder(Iterable<InformationData> infos) {
			this.infos = infos;
		}
	}

	/**
	 * Name of the file inside the app's data directory that holds the serialized InformationList.
	 */
	private static final String infoFileName = ".info.data";
	/**
	 * Created during class initialization, so its Handler binds to the Looper of the thread that
	 * first touches InfoManager.
	 */
	public static final InfoManager INSTANCE = new InfoManager();
	private final HashMap<UUID, InformationData> infoMap;
	private final Handler handler;
	private boolean loaded;

	private InfoManager() {
		this.infoMap = new HashMap<UUID, InformationData>();
		this.handler = new MessageHandler(this);
	}

	/**
	 * Calling this on the main thread makes that thread the one that creates INSTANCE and so the
	 * one that owns the Handler.
	 */
	public static void init() {
		// 只用于调用静态构造函数，实际工作无
	}

	public boolean isEmpty() {
		return infoMap.isEmpty();
	}

	public int size() {
		return infoMap.size();
	}

	/**
	 * Returns null, not an empty list, when there are no entries; otherwise a new list, so the
	 * caller may change it without affecting the map.
	 */
	public List<InformationData> getInfos() {
		return infoMap.isEmpty() ? null : new ArrayList<InformationData>(
				infoMap.values());
	}

	public InformationData getInfo(UUID uuid) {
		return infoMap.get(uuid);
	}

	public void load() {
		if (!loaded) {
			// Set before reading, so a missing or unparsable file is not read again later.
			loaded = true;
			byte[] allData = FileUtils.read(FileUtils
					.buildFullpathWithDataFile(infoFileName));
			if (allData != null) {
				try {
					Data.InformationList pb = Data.InformationList
							.parseFrom(allData);
					loadFromList(pb);
					// Passing false leaves dirty unset, so the save inside notifyChanged writes
					// nothing and only observers hear of the loaded entries.
					notifyChanged(false);
				} catch (InvalidProtocolBufferException e) {
				}
			}
		}
	}

	/**
	 * Loading first merges the file's entries into the map, so saving before any load cannot
	 * overwrite the file with only the in-memory entries.
	 */
	public void save() {
		if (!loaded) {
			load();
		}
		if (this.dirty) {
			try {
				byte[] buff = toProto().toByteArray();
				FileUtils.write(
						FileUtils.buildFullpathWithDataFile(infoFileName), buff);
				// Reached only after a successful serialize and write call; if an exception is
				// thrown, dirty stays true and the next change tries again.
				this.dirty = false;
			} catch (Exception e) {
			}
		}
	}

	private void loadFromList(Data.InformationList list) {
		for (int i = 0; i < list.getInfoCount(); ++i) {
			InformationData data = InformationData.fromInformation(list.getInfo(i));
			infoMap.put(data.uuid, data);
		}

	}

	private Data.InformationList toProto() {
		Data.InformationList.Builder builder = Data.InformationList
				.newBuilder();
		for (InformationData item : infoMap.values()) {
			item.fillBuilder(builder.addInfoBuilder());
		}
		return builder.build();
	}

	/**
	 * Set by notifyChanged(true) and cleared by a save that does not throw.
	 */
	private boolean dirty;

	/**
	 * Despite its name, passing true for clean marks the data dirty; each call then saves
	 * synchronously before notifying.
	 */
	private void notifyChanged(boolean clean) {
		if (clean) {
			dirty = true;
		}
		this.save();
		setChanged();
		notifyObservers();
	}

	/**
	 * Rejects the entry when any stored item isSameKind with it, scanning the whole map each time.
	 */
	public boolean addInfo(InformationData data) {

		for (InformationData item : infoMap.values()) {
			if (item.isSameKind(data)) {
				return false;
			}
		}

		// If the UUID is already present, put still replaces the old entry, but the method returns
		// false and neither notifies nor reports an event.
		if (infoMap.put(data.uuid, data) == null) {
			notifyChanged(true);
			data.reportEvent("message_id_received");
			return true;
		}
		return false;
	}

	/**
	 * Each successful addInfo already saves and notifies, so two new entries give three
	 * notifications: one each plus this final one.
	 */
	public void addInfos(Iterable<InformationData> infos) {
		boolean changed = false;
		for (InformationData item : infos) {
			if (addInfo(item)) {
				changed = true;
			}
		}
		if (changed) {
			notifyChanged(true);
		}
	}

	public void removeInfo(UUID uuid) {
		if (infoMap.remove(uuid) != null) {
			notifyChanged(true);
		}
	}

	public void clear() {
		if (!infoMap.isEmpty()) {
			infoMap.clear();
			notifyChanged(true);
		}
	}

	public int getUnreadCount() {
		int result = 0;
		for (InformationData info : infoMap.values()) {
			if (!info.isRead()) {
				++result;
			}
		}
		return result;
	}

	/**
	 * Returns false both for an unknown UUID and when setRead reports false; only a true result
	 * saves and notifies.
	 */
	public boolean updateInfo(UUID uuid, boolean read) {
		InformationData info = infoMap.get(uuid);
		if (info == null || !info.setRead(read)) {
			return false;
		}
		notifyChanged(true);
		return true;
	}

	/**
	 * Returns at once; the entry is added later on the Handler's thread, and whether it was
	 * accepted is not reported back.
	 */
	public void addInfoAsync(InformationData data) {
		Message msg = handler.obtainMessage(MessageHandler.MSG_ADD_INFO, 0, 0,
				data);
		handler.sendMessage(msg);
	}

	public void addInfosAsync(Iterable<InformationData> data) {
		InfoListHolder holder = new InfoListHolder(data);
		Message msg = handler.obtainMessage(MessageHandler.MSG_ADD_INFOS, 0, 0,
				holder);
		handler.sendMessage(msg);
	}

	public void removeInfoAsync(UUID uuid) {
		handler.sendMessage(handler.obtainMessage(
				MessageHandler.MSG_REMOVE_INFO, 0, 0, uuid));
	}

}
