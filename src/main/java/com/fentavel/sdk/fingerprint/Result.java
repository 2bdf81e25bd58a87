/*
 * A plain holder filled by whichever constructor fits the reply. Its fields are public and
 * mutable; arg1 and arg2 start at -1, so a reply that doesn't set them reads -1.
 */
package com.fentavel.sdk.fingerprint;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of one exchange with the fingerprint module: the status (0 for success, or a negative
 * receive code), two command-specific values (the finger id and score, or the template count in
 * arg1), reply data and the enrolled ids.
 */
public class Result {
	public int error;
	public int arg1 = -1;
	public int arg2 = -1;
	public byte[] data;
	/**
	 * Starts as an empty list, so a Result built without ids can be iterated as it is; the list
	 * constructor stores the list it is given.
	 */
	public List<Integer> list = new ArrayList<Integer>();

	public Result(int error) {
		this.error = error;
	}

	public Result(int error, byte[] data) {
		this.error = error;
		this.data = data;
	}

	public Result(int error, int arg1, int arg2, byte[] data) {
		this.error = error;
		this.arg1 = arg1;
		this.arg2 = arg2;
		this.data = data;
	}

	public Result(int error, List<Integer> list) {
		this.error = error;
		this.list = list;
	}
}
