/*
 * Plain holder for one row of the Daily table, with its id, a date in epoch milliseconds, a score
 * and four per-skill counts, which SQLiteHelper fills through the setters when reading and reads
 * back when inserting.
 */
package com.CymeRix.DB;

public class Daily {
	private int id, score, read, time, understand, listen;
	private long date; 
 
    /**
     * Used by SQLiteHelper when reading rows, which fill every field through the setters
     * afterwards.
     */
    public Daily() {
 
    }

	/**
	 * id is not taken here and stays 0; createDaily inserts without it, so the table assigns its
	 * own AUTOINCREMENT id and does not copy it back.
	 */
	public Daily(long date, int score, int read, int time, int understand, int listen) {
		this.date = date;
		this.score = score;
		this.setRead(read);
		this.setTime(time);
		this.setUnderstand(understand);
		this.setListen(listen);
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public long getDate() {
		return date;
	}

	public void setDate(long date) {
		this.date = date;
	}

	public int getScore() {
		return score;
	}

	public void setScore(int score) {
		this.score = score;
	}
	
	/**
	 * Prints only id, date, score and read under a "Key" label; time, understand and listen are
	 * left out.
	 */
	@Override
	public String toString() {
	return "Key [id=" + id + ", Date=" + date + ", Score=" + score
			+ ", Reading=" + read + "]";
}

	public int getListen() {
		return listen;
	}

	public void setListen(int listen) {
		this.listen = listen;
	}

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}

	public int getUnderstand() {
		return understand;
	}

	public void setUnderstand(int understand) {
		this.understand = understand;
	}

	public int getRead() {
		return read;
	}

	public void setRead(int read) {
		this.read = read;
	}
	
}
