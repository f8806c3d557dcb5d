package com.CymeRix.DB;

/**
 * One row of the Custom table: a bought customisation item. type is the part slot, itemPos the
 * item's index in that part's Constants.player* list, state 0 = owned.
 */
public class Custom {
	/**
	 * id stays 0 until setId is called; neither constructor sets it.
	 */
	private int id, type, state, itemPos;

	public Custom() {

	}

	/**
	 * itemPos must be a valid index into the Constants list of the slot named by type.
	 */
	public Custom(int type, int state, int itemPos) {
		this.type = type;
		this.state = state;
		this.itemPos = itemPos;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getItemPos() {
		return itemPos;
	}

	public void setItemPos(int itemPos) {
		this.itemPos = itemPos;
	}
}
