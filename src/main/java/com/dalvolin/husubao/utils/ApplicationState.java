/*
 * A single shared observable that boils network connectivity, whether the service is running,
 * airplane mode, hotspot state and a 3G/WAP check down to one State value. It registers itself on
 * the EventBus when created. Each listed bus event recomputes the State and pushes it to observers
 * as the notify argument. The state field stays null until initState runs or the first such event
 * arrives.
 */
package com.dalvolin.husubao.utils;

import com.dalvolin.husubao.OnOffState;
import com.dalvolin.husubao.data.EventBus;
import com.dalvolin.husubao.manager.AppContext;
import com.dalvolin.husubao.repair.AirplaneMode;
import com.dalvolin.husubao.service.HuDalvoLinService;
import com.dalvolin.husubao.thread.NetManager;

import java.util.Observable;
import java.util.Observer;

public class ApplicationState extends Observable {

	public enum State {

		AIRPHONE_OFF_ONE,
		AIRPHONE_ON_TWO,
		VPN_ON_THREE,
		WIFIAP_OFF_FOUR,
		WAP_OFF_FIVE,
		WAP_ON_SIX,
		VPN_OFF_SEVEN;

	};

	/**
	 * Created when the class loads, so the EventBus observer is registered as soon as anything
	 * touches ApplicationState.
	 */
	public static final ApplicationState instance = new ApplicationState();

	private final TriggerEvent event = new TriggerEvent();

	private State state;

	private ApplicationState() {
		EventBus.addObserver(event);
	}

	/**
	 * Must run before getNetStateDesc, because switching on a null state throws
	 * NullPointerException.
	 */
	public void initState() {
		state = getState();
	}

	public State getCurrentState() {
		return state;
	}

	/**
	 * setChanged is required before notifyObservers: without it, Observable skips the notification
	 * and observers never get the new State.
	 */
	private void changeState() {
		initState();
		setChanged();
		notifyObservers(state);
	}

	private State getState() {
		boolean netIsConnect = NetManager.instance.isNetworkConnected();
		boolean isRunning = HuDalvoLinService.isRunning();
		AppContext context = AppContext.getInstance();
		// Decision table: disconnected and running gives VPN_ON_THREE; disconnected and not
		// running gives AIRPHONE_ON_TWO or AIRPHONE_OFF_ONE by airplane mode. Connected with the
		// hotspot enabled or enabling gives WIFIAP_OFF_FOUR. Otherwise running with 3G on WAP
		// gives WAP_OFF_FIVE, other running cases give WAP_ON_SIX, and not running gives
		// VPN_OFF_SEVEN.
		return netIsConnect ? netConnectState(isRunning, context) : netDisconnectState(isRunning, context);
	}

	private State netDisconnectState(boolean isRunning, AppContext context) {
		State state = null;
		if (isRunning) {
			state = State.VPN_ON_THREE;
		} else {
			state = OnOffState.On == AirplaneMode.getState(context) ? State.AIRPHONE_ON_TWO : State.AIRPHONE_OFF_ONE;
		}
		return state;
	}

	private State netConnectState(boolean isRunning, AppContext context) {
		State state = NetManager.instance.isWifiAPEnabledOrEnabling() ? State.WIFIAP_OFF_FOUR : wifiAPEnabling(
				isRunning, context);
		return state;
	}

	private State wifiAPEnabling(boolean isRunning, AppContext context) {
		State state = null;
		if (isRunning) {
			state = NetManager.instance.is3G() && NetManager.isWapCurrent(context) ? State.WAP_OFF_FIVE
					: State.WAP_ON_SIX;
		} else {
			state = State.VPN_OFF_SEVEN;
		}
		return state;
	}

	public String getNetStateDesc() {
		String desc = "";
		// Only five states have a description; WAP_ON_SIX and VPN_OFF_SEVEN fall to default and
		// return the empty string.
		switch (state) {
		case AIRPHONE_OFF_ONE:
		case VPN_ON_THREE:
			desc = "网络已断开";
			break;
		case AIRPHONE_ON_TWO:
			desc = "飞行模式";
			break;
		case WIFIAP_OFF_FOUR:
			desc = "热点开启，暂停加速";
			break;
		case WAP_OFF_FIVE:
			desc = "WAP接入点暂停省流量";
			break;
		default:
			break;
		}
		return desc;
	}

	private final class TriggerEvent implements Observer {

		@Override
		public void update(Observable observable, Object data) {
			if (EventBus.isBus(observable)) {
				onTriggerEvent((EventBus.EventType) data);
			}
		}

		/**
		 * Every other event type is ignored, so observers hear only about these six triggers.
		 */
		private void onTriggerEvent(final EventBus.EventType type) {
			switch (type) {
			case ServiceCreate:
			case VpnConnected:
			case VpnDisconnected:
			case NetChange:
			case APStateChange:
			case AirplaneModeChanged:
				changeState();
				break;
			default:
				break;
			}

		}
	}
}
