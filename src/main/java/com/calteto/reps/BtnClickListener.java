/*
 * Single-method callback that hands an int position to its implementer.
 */
package com.calteto.reps;

public interface BtnClickListener {
	public void onBtnClick(int position);
}
