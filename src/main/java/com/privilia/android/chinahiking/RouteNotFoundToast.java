/*
 * Runnable that shows a long toast saying the route cannot be found and asking the user to delete
 * it.
 */
package com.privilia.android.chinahiking;

import android.widget.Toast;

class RouteNotFoundToast implements Runnable
{
	final ShareRouteTask task;
	RouteNotFoundToast (ShareRouteTask task)
	{
		this.task = task;
	}
	@Override
	public void run() {
		// The Context is reached through the task's activity field and then that object's activity
		// field.
		ToastUtil.showToast(task.activity.activity, "找不到这条路线，请删除。", Toast.LENGTH_LONG);
	}
}
