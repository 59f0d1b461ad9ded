/*
 * Supplies navigation directions for the memo list screen through one static factory method.
 */
package com.gartavia.rnd_and.ui.home.memo;

import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

import gartavia.com.randomchat.R;

public class MemoListFragmentDirections {
  private MemoListFragmentDirections() {
  }

  /**
   * Each call returns a new instance that carries only the action id, with no arguments.
   */
  public static NavDirections actionNavMemoListToNavMemoDetailList() {
    return new ActionOnlyNavDirections(R.id.action_nav_memo_list_to_nav_memo_detail_list);
  }
}
