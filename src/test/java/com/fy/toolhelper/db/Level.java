package com.fy.toolhelper.db;

/**
 * A test enum read by number through valueOf(Integer) and bound through value().
 */
public enum Level {
	LOW(1), HIGH(2);

	private final int value;

	Level(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}

	public static Level valueOf(Integer value) {
		for (Level level : values()) {
			if (level.value == value) {
				return level;
			}
		}
		return null;
	}
}
