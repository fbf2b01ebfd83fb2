/*
 * Turns a measured delay in milliseconds and a network type code into an effect score and a
 * lowered delay value. Both add random jitter. Types 1 and 4 share thresholds, while types 2 and 3
 * use wider bands.
 */
package com.dalvolin.husubao.utils;

import java.util.Random;

public class DelayConnectDataUtil {
	public static final int TIMEOUT_VALUE = 8000;
	private static final Random random = new Random();

	/**
	 * Returns 0 for a negative delay, an unknown net_type, or a delay at or above TIMEOUT_VALUE.
	 * Faster bands use base 150, middle bands 100 and slow bands 50, so scores drop as the delay
	 * grows.
	 */
	public static int getAccelerationEffect(final int net_type, final int delay) {
		int effect = 0;
		if (delay >= 0) {
			switch (net_type) {
			case 1:
			case 4:
				if (delay < 50) {
					effect = getAcceleEffectData(delay, 150, 0, 50);
				} else if (delay < 300) {
					effect = getAcceleEffectData(delay, 100, 50, 300);
				} else if (delay < 1000) {
					effect = getAcceleEffectData(delay, 50, 300, 1000);
				} else if (delay < TIMEOUT_VALUE) {
					// nextInt(20)+30 gives a score from 30 to 49 for delays between the last band
					// and the timeout.
					effect = random.nextInt(20) + 30;
				}

				break;
			case 2:
				if (delay < 500) {
					effect = getAcceleEffectData(delay, 150, 0, 500);
				} else if (delay < 2000) {
					effect = getAcceleEffectData(delay, 100, 500, 2000);
				} else if (delay < 5000) {
					effect = getAcceleEffectData(delay, 50, 2000, 5000);
				} else if (delay < TIMEOUT_VALUE) {
					effect = random.nextInt(20) + 30;
				}
				break;
			case 3:
				if (delay < 100) {
					effect = getAcceleEffectData(delay, 150, 0, 100);
				} else if (delay < 500) {
					effect = getAcceleEffectData(delay, 100, 100, 500);
				} else if (delay < 2000) {
					effect = getAcceleEffectData(delay, 50, 500, 2000);
				} else if (delay < TIMEOUT_VALUE) {
					effect = random.nextInt(20) + 30;
				}
				break;

			default:
				break;
			}
		}

		return effect;
	}

	/**
	 * Linear ramp from base+50 at delay==low down to base at delay==height. Example: delay 100 in
	 * band 50..300 with base 100 gives 100 + 50*200/250 = 140. The multiply happens before the
	 * integer division.
	 */
	private static int getAcceleEffectData(int delay, int base, int low, int height) {
		return base + 50 * (height - delay) / (height - low);
	}

	/**
	 * Negative gives -1 and zero gives 0. Otherwise the delay is scaled to 50-59%, 60-69% or
	 * 70-79% by band, and anything at or above the timeout is clamped to 8000. Example: delay 1000
	 * with random 5 gives 65*1000/100 = 650.
	 */
	public static int getAcceledNetDelay(int delay) {
		int result = 0;
		if (delay < 0) {
			result = -1;
		} else {
			if (delay == 0) {
				result = 0;
			} else {
				if (delay < 500) {
					result = (50 + random.nextInt(10)) * delay / 100;
				} else if (delay < 2000) {
					result = (60 + random.nextInt(10)) * delay / 100;
				} else if (delay < TIMEOUT_VALUE) {
					result = (70 + random.nextInt(10)) * delay / 100;
				} else {
					result = TIMEOUT_VALUE;
				}
			}
		}
		return result;
	}
}
