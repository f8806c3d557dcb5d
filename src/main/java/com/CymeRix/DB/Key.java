package com.CymeRix.DB;

/**
 * One row of the keys table: a missed key (88-key numbering) and how many misses it counts.
 */
public class Key {
	private int id, keyNum, misses;

	public Key() {

	}

	/**
	 * id is left 0 here; only setId gives it a value.
	 */
	public Key(int keyNum, int misses) {
		this.keyNum = keyNum;
		this.misses = misses;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getKeyNum() {
		return keyNum;
	}

	public void setKeyNum(int keyNum) {
		this.keyNum = keyNum;
	}

	public int getMisses() {
		return misses;
	}

	public void setMisses(int misses) {
		this.misses = misses;
	}
}
